/*
 * Backs a RecyclerView grid of picked images that may end with an add tile. setImages copies the
 * list and appends an empty ImageItem as that tile while the count is below maxCount. getImages
 * strips the tile off again. Each holder reports to the click listener either the tapped image's
 * position or -1 for the add tile.
 */
package com.obnovan.mouse.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.obnovan.mouse.R;

import java.util.ArrayList;
import java.util.List;

public class ImageGridAdapter extends RecyclerView.Adapter {

    private boolean hasAddButton;
    private Context context;
    private int maxCount;
    private List<ImageItem> images;
    private LayoutInflater inflater;
    private OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ImageViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public void setImages(List<ImageItem> images) {
        this.images = new ArrayList<>(images);
        // getItemCount here is still the copied image count, before any tile is added. With
        // maxCount 9, three images become four items, the last one being the add tile. Nine images
        // get no tile.
        if (getItemCount() < maxCount) {
            this.images.add(new ImageItem());
            hasAddButton = true;
        } else {
            hasAddButton = false;
        }
        notifyDataSetChanged();
    }


    public List<ImageItem> getImages() {
        // With the tile present, a new list without the last item is returned. Without the tile,
        // the internal list itself is returned, so a caller that changes it changes the adapter's
        // data.
        return hasAddButton ? new ArrayList<>(images.subList(0, images.size() - 1)) : images;
    }

    public ImageGridAdapter(Context context, List<ImageItem> images, int maxCount) {
        this.context = context;
        this.maxCount = maxCount;
        this.inflater = LayoutInflater.from(context);
        setImages(images);
    }

    public ImageViewHolder createHolder(ViewGroup parent, int viewType) {
        return new ImageViewHolder(inflater.inflate(R.layout.list_item_image, parent, false));
    }

    public void bindHolder(ImageViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    public class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView imageView;
        private int position;

        public ImageViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.iv_img);

        }

        public void bind(int position) {
            itemView.setOnClickListener(this);
            ImageItem item = images.get(position);
            // Only the last item is the add tile, and only while hasAddButton is set. Its stored
            // position of -1 tells the listener that the tap means adding, not an existing image.
            if (hasAddButton && position == getItemCount() - 1) {
                imageView.setImageResource(R.drawable.selector_image_add);
                this.position = -1;
            } else {
                // The context is cast to Activity here, so the adapter must be constructed with an
                // Activity context.
                ImagePicker.getInstance().getImageLoader().displayImage((Activity) context, item.path, imageView, 0, 0);
                this.position = position;
            }
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onItemClick(v, position);
            }
        }
    }
}
