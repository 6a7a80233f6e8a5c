/*
 * Activity for earning coins: it links to MoneyTreeActivity, offers a share button, and keeps a
 * per-user daily share count in the local database. On creation it reads the user id from
 * preferences, loads or creates that user's MoneyTreeShare record, and inflates a share card
 * showing the user's avatar and name. Sharing captures that card as an image, saves it, and opens
 * the one-key share sheet. Only a successful share updates the count and saves the record.
 */
package com.obnovan.mouse.page;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.activeandroid.query.Select;
import com.obnovan.mouse.R;
import com.obnovan.mouse.base.BaseActivity;
import com.obnovan.mouse.bean.MoneyTreeShare;
import com.obnovan.mouse.imageloader.ImageLoaderManager;
import com.obnovan.utils.CommonUtils;
import com.obnovan.utils.DateUtils;
import com.obnovan.utils.Logger;
import com.obnovan.utils.SharedPrefsUtil;
import com.obnovan.utils.ToastUtil;

import java.util.HashMap;
import java.util.List;

public class DistributeActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = "DistributeActivity";
    private MoneyTreeShare shareRecord;
    private ViewStub shareViewStub;
    private RelativeLayout shareLayout;

    private long userId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_distribute);
        setCommenStatusBar();
        initView(savedInstanceState);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        setTopBarTitle("获得金币");
        setFinish();

        findViewById(R.id.act_distribute_gold).setOnClickListener(this);
        findViewById(R.id.act_distribute_share).setOnClickListener(this);

        // If no user id is stored, the default is 0L, and the record lookup then uses 0.
        userId = (Long) SharedPrefsUtil.getPreference(this, "user_id", 0L);
        loadShareRecord();

        //初始化分享布局
        shareViewStub = (ViewStub)findViewById(R.id.act_distribute_viewstub_share);
        // This call must come after the stub lookup above, because initShareView inflates that
        // stub.
        initShareView();
    }

    private void initShareView() {
        // A ViewStub leaves its parent once it is inflated, so this check stops a repeat call from
        // inflating it again.
        if(shareViewStub.getParent() != null) {
            shareViewStub.inflate();
        }
        ImageView head = (ImageView)findViewById(R.id.layout_share_iv_head);
        TextView nickname = (TextView)findViewById(R.id.layout_share_tv_name);

        // Both values default to empty strings when nothing is saved. A placeholder image is
        // passed along for the avatar.
        String imageUrl = (String) SharedPrefsUtil.getPreference(this, "user_image", "");
        String userName = (String)SharedPrefsUtil.getPreference(this, "user_name", "");
        ImageLoaderManager.getInstance().displayWithPlaceholder(imageUrl, R.mipmap.xiaohuashu_head, head);
        nickname.setText(userName);

        // The share card is kept in a field so shareToPlatform can capture it.
        shareLayout = (RelativeLayout)findViewById(R.id.layout_share_rl_main);
    }

    private void loadShareRecord() {
        // Only the first matching row is used.
        List<MoneyTreeShare> result = new Select()
                .from(MoneyTreeShare.class)
                .where("userId = ? ", userId)
                .execute();
        if(result.size() > 0) {
            shareRecord = result.get(0);
            if(shareRecord.exist()) {
                Logger.d("DistributeActivity", shareRecord.toString());
                // If the stored record is from another day, the count is reset to 0 in memory
                // only. It is written back after the next successful share.
                if(!DateUtils.isSameDay(shareRecord.time, System.currentTimeMillis())) {
                    shareRecord.count = 0;
                }
            } else {
                // The new record starts with count 0 and is not saved until a share succeeds.
                shareRecord = new MoneyTreeShare(userId, System.currentTimeMillis(), 0);
            }
        } else {
            shareRecord = new MoneyTreeShare(userId, System.currentTimeMillis(), 0);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case (R.id.act_distribute_gold):
                startActivity(new Intent(this, MoneyTreeActivity.class));
                break;
            case (R.id.act_distribute_share):
                shareToPlatform();
                break;
        }
    }

    private void updateShareRecord() {
        // A share on the same day as the last one increments the count; the first share of a new
        // day sets it to 1. Example: a count of 3 from yesterday becomes 1 today. The time then
        // moves to now and the record is saved.
        if(DateUtils.isSameDay(shareRecord.time, System.currentTimeMillis())) {
            shareRecord.count = shareRecord.count + 1;
        } else {
            shareRecord.count = 1;
        }
        shareRecord.time = System.currentTimeMillis();
        shareRecord.save();
    }

    private void shareToPlatform() {
        // The card is captured and saved before the share sheet opens, because the sheet is given
        // the saved image by its path.
        CommonUtils.saveShareImage(this, CommonUtils.captureView(shareLayout), CommonUtils.getImageDirectory(this));
        OnekeyShare oks = new OnekeyShare();
        oks.disableSSOWhenAuthorize();
        // The image path is the directory from getImageDirectory with share.jpg appended.
        oks.setImagePath(CommonUtils.getImageDirectory(this) + "share.jpg");
        oks.setCallback(new ShareCallback());
        oks.show(DistributeActivity.this);
    }


    /**
     * Share results come back to this callback. Error and cancel only show a toast and leave the
     * record unchanged.
     */
    public class ShareCallback implements PlatformActionListener {

        @Override
        public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
            ToastUtil.showToast(DistributeActivity.this, "分享成功");
            //分享成功，更新分享记录
            updateShareRecord();
        }

        @Override
        public void onError(Platform platform, int i, Throwable throwable) {
            ToastUtil.showToast(DistributeActivity.this, "分享失败");
        }

        @Override
        public void onCancel(Platform platform, int i) {
            ToastUtil.showToast(DistributeActivity.this, "取消分享");
        }
    }

}
