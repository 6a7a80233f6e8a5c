/*
 * Shows one page of a gift picker. It inflates a layout that holds a RecyclerView and fills it
 * with GiftAdapter as a four-column vertical grid. Item clicks go to a
 * GiftDialog.GiftSelectListener. setData must run before setItemSelect can do anything, because
 * the adapter stays null until then. setItemSelect restyles one visible cell as selected or
 * unselected, and goods with quality 0 get extra changes.
 */
package com.obnovan.mouse.gift;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.obnovan.mouse.R;
import com.obnovan.mouse.bean.CategoryGoodsInfo;
import com.obnovan.mouse.imageloader.ImageLoaderManager;
import com.obnovan.utils.Logger;

import java.util.List;

public class GiftPageLayout extends FrameLayout {
    private final String TAG = "GiftPageLayout";
    private Context context;
    private List<CategoryGoodsInfo> goods;
    private RecyclerView recyclerView;
    private GiftAdapter adapter;

    /**
     * Used only in log output.
     */
    private int pageIndex;

    GiftDialog.GiftSelectListener selectListener;
    public GiftPageLayout(Context context) {
        super(context);
        init(context);
    }

    public GiftPageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        View contentView = LayoutInflater.from(context).inflate(R.layout.li_layout_gift_page, this);
        recyclerView = (RecyclerView) contentView.findViewById(R.id.rv_gift_page);
    }



    /**
     * Each call gives the page a new adapter over the goods passed. The click handler reads
     * selectListener when a click happens, so a new listener passed here replaces the old one.
     */
    public void setData(List<CategoryGoodsInfo> goods, int pageIndex, GiftDialog.GiftSelectListener l) {
        this.pageIndex = pageIndex;
        this.goods = goods;
        adapter = new GiftAdapter(context, this.goods);
        selectListener = l;

        adapter.setClickListener(new GiftAdapter.GiftItemClickListener() {
            @Override
            public void onGiftClick(CategoryGoodsInfo info, View view) {
                Log.d("GiftPageLayout","CLASS GiftPageLayout,FUNC onGiftClick(),mGiftSelectListener:"+selectListener);
                if (selectListener != null) {
                    selectListener.onGiftSelected(info);

                }

            }
        });

        recyclerView.setAdapter(adapter);
        // Each setData also installs a new layout manager.
        GridLayoutManager manager = new GridLayoutManager(getContext(), 4, GridLayoutManager.VERTICAL , false);
        recyclerView.setLayoutManager(manager);
    }

    public void setItemSelect(int pos, boolean isOn) {
        Logger.log(TAG, "setItemSelect() page index " + pageIndex + ", pos = " + pos + ", isSelect = " + isOn);
        // A page without data and any position out of range are ignored; with 8 items, pos 8
        // returns here.
        if (adapter == null || pos < 0 || pos > adapter.getItemCount() - 1) {
            return;
        }

        CategoryGoodsInfo goods = adapter.getGift(pos);

        GiftAdapter.GiftViewHolder holder =
                (GiftAdapter.GiftViewHolder)
                        recyclerView.findViewHolderForAdapterPosition(pos);

        if (holder == null) {
            return;
        }
        // Quality-0 goods also switch the lianji icon and the picture: selected shows the animated
        // gif, unselected the static bitmap with rounded corners.
        if (goods.getGoods_quality() == 0) {
            if (isOn) {
                holder.layout.setBackgroundColor(getResources().getColor(R.color.P30_BLACK));
                holder.lianjiIcon.setImageResource(R.drawable.li_gift_dialog_icon_lianji_checked);
                holder.priceText.setTextColor(getResources().getColor(R.color.color_grey_ce));
                holder.typeText.setTextColor(getResources().getColor(R.color.color_grey_ce));
                ImageLoaderManager.getInstance().displayGif(adapter.getGift(pos).getGif_32pix(), holder.giftImage);
            } else {
                // A transparent background removes the highlight.
                holder.layout.setBackgroundColor(Color.TRANSPARENT);
                holder.lianjiIcon.setImageResource(R.drawable.li_gift_dialog_icon_lianji_unchecked);
                holder.priceText.setTextColor(getResources().getColor(R.color.white));
                holder.typeText.setTextColor(getResources().getColor(R.color.white));
                ImageLoaderManager.getInstance().displayRounded(getContext(), adapter.getGift(pos).getBmp_32pix(), 0, 4, holder.giftImage);
            }
        } else {
            // Other goods change only the background and text colours; their icon and picture stay
            // untouched.
            if (isOn) {
                holder.layout.setBackgroundColor(getResources().getColor(R.color.P30_BLACK));
                holder.priceText.setTextColor(getResources().getColor(R.color.color_grey_ce));
                holder.typeText.setTextColor(getResources().getColor(R.color.color_grey_ce));
            } else {
                holder.layout.setBackgroundColor(Color.TRANSPARENT);
                holder.priceText.setTextColor(getResources().getColor(R.color.white));
                holder.typeText.setTextColor(getResources().getColor(R.color.white));
            }
        }
    }

}
