/*
 * Crash screen that reads the CaocConfig from the intent that launched it and shows a fixed
 * layout. After a one-second delay it restarts the app with that config, and when no config is
 * found it just finishes.
 */
package com.obnovan.mouse.crash;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;

import com.obnovan.mouse.R;
import com.obnovan.mouse.base.BaseActivity;

public class CustomErrorActivity extends BaseActivity {
    /**
     * Left empty; all setup happens in onCreate.
     */
    @Override
    public void initView(Bundle savedInstanceState) {

    }
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_error);
        //Get the CustomActivityOnCrash configuration from the intent
        final CaocConfig config = CustomActivityOnCrash.getConfigFromIntent(getIntent());
        //验证配置。如果无效则完成当前活动
        if (config == null) {
            finish();
        } else{
            //延迟1秒后重启应用
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs on a Handler created in onCreate, one second after posting, and reuses
                    // the config already checked as non-null.
                    CustomActivityOnCrash.restartApplication(CustomErrorActivity.this, config);
                }
            },1000);
        }

    }
}
