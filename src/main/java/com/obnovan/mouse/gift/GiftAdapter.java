/*
 * Shows a list of CategoryGoodsInfo gifts in a RecyclerView, with one inflated li_gift_item row
 * per entry. Each GiftViewHolder fills its image, lianjiIcon, name and price from its item and
 * stores the item as the tag of its clickable layout. A tap reads that tag back and passes the
 * item to the listener set through setClickListener.
 */
package com.obnovan.mouse.gift;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnovan.mouse.R;
import com.obnovan.mouse.bean.CategoryGoodsInfo;
import com.obnovan.mouse.imageloader.ImageLoaderManager;
import com.obnovan.utils.Logger;

import java.util.List;

public class GiftAdapter extends RecyclerView.Adapter<GiftAdapter.GiftViewHolder> {

    /**
     * The constructor keeps the caller's list by reference. onBindViewHolder and getItemCount
     * index it without a null check, so it must be non-null before the view binds.
     */
    private List<CategoryGoodsInfo> gifts;

    private Context context;

    public GiftAdapter(Context context, List<CategoryGoodsInfo> datas) {
        this.context = context;
        this.gifts = datas;
    }

    /**
     * Returns null instead of throwing when the list is null or the position is outside 0..size-1;
     * for example, position 3 in a list of 3 gives null.
     */
    public CategoryGoodsInfo getGift(int position) {
        return gifts != null
                && position >= 0
                && position <= gifts.size() -1 ? gifts.get(position) : null;
    }

    @Override
    public GiftViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_gift_item, parent, false);
        return new GiftViewHolder(view);
    }

    @Override
    public void onBindViewHolder(GiftViewHolder holder, int position) {
        CategoryGoodsInfo gift = gifts.get(position);
        holder.bind(gift);
    }

    @Override
    public int getItemCount() {
        return gifts.size();
    }

    public class GiftViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView giftImage;
        public ImageView lianjiIcon;
        public TextView priceText;
        public TextView typeText;
        public View layout;

        public GiftViewHolder(View itemView) {
            super(itemView);
            giftImage = (ImageView) itemView.findViewById(R.id.iv_gift_image);
            lianjiIcon = (ImageView) itemView.findViewById(R.id.iv_lianji_icon);
            priceText = (TextView) itemView.findViewById(R.id.tv_price);
            typeText = (TextView) itemView.findViewById(R.id.tv_type);
            layout = itemView.findViewById(R.id.rl_gift_layout);
            // The holder is the listener for rl_gift_layout alone, and it finds the row's item
            // through the tag that bind sets.
            layout.setOnClickListener(this);
        }

        /**
         * Runs again for recycled holders, so every view it sets is overwritten with the new
         * item's data.
         */
        public void bind(CategoryGoodsInfo gift) {
            Logger.log("GiftAdapter", "GiftAdapter.ViewHolder.bindData()"+gift.toString());
            // The tag lets onClick fetch this row's item directly rather than through a position.
            layout.setTag(gift);

            // Qualities 0, 1 and 2 all load bmp_32pix into the image; only 0 shows lianjiIcon. Any
            // other quality leaves the image and icon as the holder last had them.
            if (gift.getGoods_quality()==0){

                ImageLoaderManager.getInstance().displayFromUrl(gift.getBmp_32pix(),giftImage);
                lianjiIcon.setVisibility(View.VISIBLE);
            }else if (gift.getGoods_quality()==2){
                lianjiIcon.setVisibility(View.INVISIBLE);

                ImageLoaderManager.getInstance().displayFromUrl(gift.getBmp_32pix(),giftImage);
            }else if (gift.getGoods_quality()==1){
                lianjiIcon.setVisibility(View.INVISIBLE);
                ImageLoaderManager.getInstance().displayFromUrl(gift.getBmp_32pix(),giftImage);
            }

            typeText.setText(gift.getGoods_name());
            // Currency codes 1 and 10 choose different suffixes after the price. For other codes
            // the price text keeps its previous value.
            if (gift.getGoods_currency()==1){
                priceText.setText(gift.getPrice()+"金币");
            }else if(gift.getGoods_currency()==10){
                priceText.setText(gift.getPrice()+"钻石");
            }
        }

        @Override
        public void onClick(View v) {
            CategoryGoodsInfo gift = (CategoryGoodsInfo) v.getTag();
            // No callback is made when the row was never bound or no listener is set.
            if (gift != null && clickListener != null) {
                clickListener.onGiftClick(gift, v);
            }
        }

    }

    private GiftItemClickListener clickListener;

    public void setClickListener(GiftItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface GiftItemClickListener {
        void onGiftClick(CategoryGoodsInfo gift, View v);
    }

}
