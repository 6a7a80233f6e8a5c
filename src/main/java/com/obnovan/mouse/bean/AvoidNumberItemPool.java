/*
 * A read-only holder for one option. id tells options apart; title and detail are kept as plain
 * strings.
 */
package com.obnovan.mouse.bean;

/**
 * One option of the avoid-number game (the options json string): {id,title,detail}.
 */
public class AvoidNumberItemPool {
    private int id;
    private String title;
    private String detail;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }
}
