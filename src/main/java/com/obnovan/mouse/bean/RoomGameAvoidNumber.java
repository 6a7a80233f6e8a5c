/*
 * Public-field data for one round of this room game: presenter, winner, loser and user entries,
 * text fields, an adventure value, and like and unlike counts.
 */
package com.obnovan.mouse.bean;

/**
 * 逃避数字游戏实体
 */

public class RoomGameAvoidNumber {
    public int presenter_id;
    public String title;//游戏标题
    public int adventure;//冒险值
    public RoomUsers.Users presenter;
    public RoomUsers.Users winner;//胜利者
    public RoomUsers.Users loser;//失败者
    public String options;//游戏选择列表
    public String game;//游戏描述
    public String detail;//游戏详细描述
    public RoomUsers.Users user;
    public int like;
    public int unlike;
}
