/*
 * Shows a list of images full screen, one page each, and keeps a "current/total" label in step
 * with the page. initView reads the URI list and start index from the intent extras, fills the
 * images field, and then sets up the pager and label. The inner adapter and showIndex both read
 * that same images field, so it must be set before the adapter is attached. Tapping any image
 * closes the activity.
 */
package com.obnovan.mouse.page;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnovan.mouse.R;
import com.obnovan.mouse.base.BaseActivity;
import com.obnovan.mouse.imageloader.ImageLoaderManager;
import com.obnovan.mouse.widget.HackyViewPager;

import java.util.ArrayList;

/**
 * 查看大图: a pager over the post's images. Extras: "imageuri" the list, "code" the image shown
 * first, "selet" 2 for network images (the only kind the callers pass). A tap closes it.
 */
public class ViewBigImageActivity extends BaseActivity {

    private ArrayList<String> images;
    private TextView indexText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView(savedInstanceState);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        setContentView(R.layout.act_view_big_image);
        Bundle extras = getIntent().getExtras();
        // A missing extras bundle or a missing list falls back to an empty list, so getCount and
        // showIndex never see null.
        images = extras == null ? null : extras.getStringArrayList("imageuri");
        if (images == null) {
            images = new ArrayList<>();
        }
        int code = extras == null ? 0 : extras.getInt("code", 0);
        indexText = (TextView) findViewById(R.id.act_view_big_image_tv_index);
        HackyViewPager pager = (HackyViewPager) findViewById(R.id.act_view_big_image_pager);
        pager.setAdapter(new ImagePagerAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndex(position);
            }
        });
        // Clamps the start index into range. With 3 images and code 5, min(5, 2) gives 2 and the
        // label reads "3/3". With no images, min(code, -1) gives -1 and max(0, -1) gives 0.
        code = Math.max(0, Math.min(code, images.size() - 1));
        pager.setCurrentItem(code, false);
        // The label for the start page is set here directly rather than left to the page listener.
        showIndex(code);
    }

    private void showIndex(int position) {
        // The position is 0-based, so position 0 of 3 shows "1/3". An empty list shows an empty
        // label.
        indexText.setText(images.isEmpty() ? "" : (position + 1) + "/" + images.size());
    }

    private class ImagePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the ImageView itself as the page key, so an identity check
            // is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The default square image is the placeholder passed to the loader along with the URI.
            ImageLoaderManager.getInstance().displayImage(images.get(position), R.mipmap.image_default_square, imageView);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view that instantiateItem added for this position.
            container.removeView((View) object);
        }
    }
}
