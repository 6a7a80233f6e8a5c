/*
 * The engine call writes these public fields in place, and nothing here checks them.
 */
package com.obnovan.mouse.bean;

/**
 * One goods category, filled by CommunityEquip.getCategoryInfo(equip, idx, info); count is the
 * number of goods to read with getCategoryGoodsInfo.
 */
public class CategoryInfo {
    public int id;
    public String name;
    public int count;
}
