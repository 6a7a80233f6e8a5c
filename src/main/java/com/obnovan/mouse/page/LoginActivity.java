/*
 * Signs a user in with a phone number and either an SMS code or a password. The get-code button
 * checks the number through the user engine. The login button shows a progress dialog and passes
 * phone and code to the engine. The answer arrives later as a LoginResult on the event bus, which
 * onCreate registers for. On success the session goes into preferences and the main screen opens.
 */
package com.obnovan.mouse.page;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.obnovan.mouse.MouseApplication;
import com.obnovan.mouse.R;
import com.obnovan.mouse.base.BaseActivity;
import com.obnovan.mouse.bean.LoginResult;
import com.obnovan.mouse.capi.CommunityUser;
import com.obnovan.mouse.capi.event.EventBusManager;
import com.obnovan.utils.CommonUtils;
import com.obnovan.utils.SharedPrefsUtil;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 登录: the phone number with its SMS code or the account's password.
 */
public class LoginActivity extends BaseActivity {

    private EditText phoneEdit;
    private EditText codeEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_login);
        EventBusManager.getInstance().register(this);
        initView(savedInstanceState);
    }

    @Override
    public void initView(Bundle bundle) {
        setTopBarTitle("登录");
        phoneEdit = (EditText) findViewById(R.id.act_login_et_phone);
        codeEdit = (EditText) findViewById(R.id.act_login_et_code);
        findViewById(R.id.act_login_tv_get_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = phoneEdit.getText().toString().trim();
                // An empty number is refused first. After that, verifyCode's return decides:
                // nonzero shows the format error and 0 reports the code as sent.
                if (CommonUtils.isEmpty(phone)) {
                    showToast("请输入手机号");
                } else if (CommunityUser.getInstance().verifyCode(MouseApplication.userHandle, phone) != 0) {
                    showToast("手机号格式不正确");
                } else {
                    showToast("验证码已发送");
                }
            }
        });
        findViewById(R.id.act_login_btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = phoneEdit.getText().toString().trim();
                String code = codeEdit.getText().toString().trim();
                // Both fields are checked before any engine call. The second field accepts either
                // an SMS code or a password.
                if (CommonUtils.isEmpty(phone)) {
                    showToast("请输入手机号");
                } else if (CommonUtils.isEmpty(code)) {
                    showToast("请输入验证码或密码");
                } else {
                    // The progress dialog stays up until onEventUserLogin hides it, whatever the
                    // result.
                    showProgress(false, "登录中...");
                    CommunityUser.getInstance().loginByPhone(MouseApplication.userHandle, phone, code);
                }
            }
        });
    }

    /**
     * Delivered on the main thread, so views and preferences can be touched directly. Result 1 is
     * success; anything else shows the returned error, or a generic failure when the error is
     * empty.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventUserLogin(LoginResult result) {
        hideProgress();
        if (result.getResult() == 1) {
            // user_id is stored as a Long; MoneyTreeActivity and RoomActivity read it back by
            // casting to Long with a 0L default.
            SharedPrefsUtil.putPreference(this, "user_id", Long.valueOf(result.getId()));
            SharedPrefsUtil.putPreference(this, "user_token", result.getToken());
            // The IM account is bound later, when the Topic or Friend tab first needs it.
            SharedPrefsUtil.putPreference(this, "arrownock_bind", false);
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("mLoginResult", result);
            startActivity(intent);
            // finish removes the login screen, so Back from the main screen does not return to it.
            finish();
        } else {
            showToast(CommonUtils.isEmpty(result.getError()) ? "登录失败" : result.getError());
        }
    }
}
