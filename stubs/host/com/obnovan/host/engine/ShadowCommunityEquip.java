// Stand-in for the native methods of com.obnovan.mouse.capi.CommunityEquip (library "community"): the gift catalogue (categories, goods, their pictures).
package com.obnovan.host.engine;

import com.obnovan.host.engine.EngineWorld.Goods;
import com.obnovan.host.engine.EngineWorld.Handle;
import com.obnovan.mouse.bean.CategoryGoodsInfo;
import com.obnovan.mouse.bean.CategoryInfo;
import com.obnovan.mouse.bean.GoodsInfo;
import com.obnovan.mouse.capi.CallBack.EquipEventCallBack;
import com.obnovan.mouse.capi.CommunityEquip;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

import static com.obnovan.host.engine.EngineWorld.EQUIP;
import static com.obnovan.host.engine.EngineWorld.LOCK;
import static com.obnovan.host.engine.EngineWorld.emit;
import static com.obnovan.host.engine.EngineWorld.handle;
import static com.obnovan.host.engine.EngineWorld.json;
import static com.obnovan.host.engine.EngineWorld.obj;

/**
 * create loads the catalogue and answers 10 EQUIP_STATE {state:1,count:<categories>}; the get*
 * calls then fill the caller's objects. Category idx is the 0-based position in the catalogue.
 * Status: 0 ok, -1 unknown or not created handle, -2 bad index or id.
 */
@Implements(CommunityEquip.class)
public class ShadowCommunityEquip {

    @Implementation
    protected int alloc() {
        synchronized (LOCK) {
            return (int) EngineWorld.alloc(EQUIP);
        }
    }

    @Implementation
    protected int free(long equipId) {
        synchronized (LOCK) {
            return EngineWorld.handles.remove(equipId) != null ? 0 : -1;
        }
    }

    @Implementation
    protected int create(long userId, long equipId, EquipEventCallBack callBack) {
        synchronized (LOCK) {
            Handle h = handle(equipId, EQUIP);
            if (h == null) {
                return -1;
            }
            h.owner = userId;
            h.callback = callBack;
            h.open = true;
            emit(equipId, 10, json(obj("state", 1, "count", EngineWorld.goodsCategories.size())));
            return 0;
        }
    }

    /** 1 when the catalogue is loaded, 0 otherwise. */
    @Implementation
    protected int getState(long equipId) {
        synchronized (LOCK) {
            Handle h = handle(equipId, EQUIP);
            return h != null && h.open ? 1 : 0;
        }
    }

    @Implementation
    protected int getCategoryInfo(long equipId, int idx, CategoryInfo categoryInfo) {
        synchronized (LOCK) {
            if (getState(equipId) != 1) {
                return -1;
            }
            List<Integer> ids = new ArrayList<>(EngineWorld.goodsCategories.keySet());
            if (idx < 0 || idx >= ids.size() || categoryInfo == null) {
                return -2;
            }
            int id = ids.get(idx);
            EngineWorld.put(categoryInfo, "id", id);
            EngineWorld.put(categoryInfo, "name", EngineWorld.goodsCategories.get(id));
            EngineWorld.put(categoryInfo, "count", goodsOf(id).size());
            return 0;
        }
    }

    /** Hands each goods of category idx to categoryGoodsInfo.setCategoryGoodsInfo, in order. */
    @Implementation
    protected int getCategoryGoodsInfo(long equipId, int idx, CategoryGoodsInfo categoryGoodsInfo) {
        synchronized (LOCK) {
            if (getState(equipId) != 1) {
                return -1;
            }
            List<Integer> ids = new ArrayList<>(EngineWorld.goodsCategories.keySet());
            if (idx < 0 || idx >= ids.size() || categoryGoodsInfo == null) {
                return -2;
            }
            for (Goods g : goodsOf(ids.get(idx))) {
                categoryGoodsInfo.setCategoryGoodsInfo(g.category, g.index, g.id, g.quality, g.currency, g.price,
                        g.name, g.desc, g.unit);
            }
            return 0;
        }
    }

    @Implementation
    protected int getGoodsInfo(long equipId, int goodsId, GoodsInfo goodsInfo) {
        synchronized (LOCK) {
            if (getState(equipId) != 1) {
                return -1;
            }
            Goods g = EngineWorld.goods.get(goodsId);
            if (g == null || goodsInfo == null) {
                return -2;
            }
            EngineWorld.put(goodsInfo, "id", g.id);
            EngineWorld.put(goodsInfo, "quality", g.quality);
            EngineWorld.put(goodsInfo, "currency", g.currency);
            EngineWorld.put(goodsInfo, "price", g.price);
            EngineWorld.put(goodsInfo, "name", g.name);
            EngineWorld.put(goodsInfo, "desc", g.desc);
            EngineWorld.put(goodsInfo, "unit", g.unit);
            return 0;
        }
    }

    /** URL of the goods' picture: fileType 0 png icon, 1 32px gif, 2 best gif, 3 better gif; null if unknown. */
    @Implementation
    protected String getGoodsFile(long equipId, int goodsId, int fileType) {
        synchronized (LOCK) {
            if (getState(equipId) != 1 || !EngineWorld.goods.containsKey(goodsId)) {
                return null;
            }
            return ShadowCommunityRoom.goodsFile(goodsId, fileType);
        }
    }

    @Implementation
    protected int destroy(long equipId) {
        synchronized (LOCK) {
            Handle h = handle(equipId, EQUIP);
            if (h == null || !h.open) {
                return -1;
            }
            h.open = false;
            h.callback = null;
            return 0;
        }
    }

    private static List<Goods> goodsOf(int category) {
        List<Goods> list = new ArrayList<>();
        for (Goods g : EngineWorld.goods.values()) {
            if (g.category == category) {
                list.add(g);
            }
        }
        return list;
    }
}
