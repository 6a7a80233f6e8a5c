/*
 * Runs the settings screen, which can show and clear the image cache size, log the user out, check
 * for an app update and open the about page. initView fills the cache label once and makes this
 * activity the click listener for four views. onClick then dispatches on the clicked view's id.
 * Logout clears local preferences, application user state, the session and the IM login before
 * sending the user to LoginActivity and closing the activity stack.
 */
package com.obnovan.mouse.page;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnovan.mouse.MouseApplication;
import com.obnovan.mouse.R;
import com.obnovan.mouse.common.ActivityStack;
import com.obnovan.mouse.base.BaseActivity;
import com.obnovan.mouse.im.controller.IMUserManager;
import com.obnovan.mouse.imageloader.ImageLoaderManager;
import com.obnovan.mouse.webview.WebViewActivity;
import com.obnovan.utils.CommonUtils;
import com.obnovan.utils.SharedPrefsUtil;
import com.obnovan.utils.ToastUtil;
import com.obnovan.utils.permission.UpdateChecker;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
    private final String tag = "SettingActivity";
    private RelativeLayout cacheLayout;
    private TextView logoutView;
    private TextView cacheText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_setting);
        setCommenStatusBar();
        initView(savedInstanceState);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        setTopBarTitle("设置");
        setFinish();
        cacheLayout = (RelativeLayout) findViewById(R.id.act_setting_cache_rl);
        cacheLayout.setOnClickListener(this);
        logoutView = (TextView) findViewById(R.id.act_setting_tv_logout);
        logoutView.setOnClickListener(this);
        cacheText = (TextView) findViewById(R.id.act_setting_tv_cache);

        // The size is read once when the view is built, so growth of the cache while this screen
        // stays open is not shown until the screen is recreated.
        String cacheSize = ImageLoaderManager.getInstance().getCacheSize(this);
        cacheText.setText(cacheSize);

        findViewById(R.id.act_setting_update).setOnClickListener(this);

        findViewById(R.id.act_setting_aboutus).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.act_setting_cache_rl:
                ImageLoaderManager.getInstance().clearAllCache(this);
                // Shows a fixed "0M" after clearing rather than asking the loader for the new
                // size.
                cacheText.setText("0M");

                break;
            case R.id.act_setting_tv_logout:
                // All local state is cleared before any navigation so the login screen starts
                // without the previous user's data.
                SharedPrefsUtil.clearPreferences(this);
                MouseApplication.getInstance().clearUserData();
                MouseApplication.getInstance().clearLoginState();
                MouseApplication.getInstance().resetSession();
                IMUserManager.getInstance(view.getContext()).logout();
                // LoginActivity is started before finishAll so that a screen remains once the
                // stacked activities are closed.
                startActivity(new Intent(SettingActivity.this, LoginActivity.class));
                ActivityStack.getInstance().finishAll();
                break;

            case R.id.act_setting_update:
                // With no update info loaded, nothing happens and no message is shown. Otherwise
                // the server's cur version is compared with the installed version code. A cur of
                // 12 against an installed 11 starts the update check, while an installed 12 or 13
                // shows the already-latest toast.
                if(MouseApplication.updateInfo!=null){
                    if(MouseApplication.updateInfo.getUpdate().getCur()>CommonUtils.getVersionCode(this)){
                        UpdateChecker.checkForUpdate(this,true);

                    }else{
                        ToastUtil.showToast(this,"当前已是最新版本");
                    }
                }
                break;
            case R.id.act_setting_aboutus:
                WebViewActivity.start(SettingActivity.this,"https://app.service.example/aboutus",null,"关于我们");
                break;
        }
    }

}
