/*
 * Native bindings for an equip handle: alloc hands one out, create attaches a user and an
 * EquipEventCallBack to it, the getters read state, categories, goods and goods files, and destroy
 * and free take the same handle.
 */
package com.obnovan.mouse.capi;

import com.obnovan.mouse.bean.CategoryGoodsInfo;
import com.obnovan.mouse.bean.CategoryInfo;
import com.obnovan.mouse.bean.GoodsInfo;
import com.obnovan.mouse.capi.CallBack.EquipEventCallBack;

public class CommunityEquip {
    private static CommunityEquip communityEquip;

    public static CommunityEquip getInstance() {
        if (communityEquip == null) {
            communityEquip = new CommunityEquip();
        }
        return communityEquip;
    }

    /**
     * alloc returns an int while every other method takes a long equipId, so the value widens when
     * passed back.
     */
    public native int alloc();

    public native int free(long equipId);

    public native int create(long userId, long equipId, EquipEventCallBack callBack);

    public native int getState(long equipId);

    /**
     * The three info getters take a caller-created bean plus an index or goods id; the int return
     * is the status.
     */
    public native int getCategoryInfo(long equipId, int idx, CategoryInfo categoryInfo);

    public native int getCategoryGoodsInfo(long equipId, int idx, CategoryGoodsInfo categoryGoodsInfo);

    public native int getGoodsInfo(long equipId, int goodsId, GoodsInfo goodsInfo);

    public native String getGoodsFile(long equipId, int goodsId, int fileType);

    public native int destroy(long equipId);

}
