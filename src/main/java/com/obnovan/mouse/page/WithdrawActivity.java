/*
 * Withdrawal screen that checks whether the user follows an account before letting them continue.
 * initView reads a unionid from the launching intent and wires the two clickable views. One click
 * sends an asynchronous GET carrying that unionid. A result of 1 posts an event with the returned
 * openid and closes the screen; any other result shows a toast. The other click opens customer
 * service through IMUserManager.
 */
package com.obnovan.mouse.page;

import android.os.Bundle;
import android.view.View;

import com.google.gson.JsonSyntaxException;
import com.obnovan.mouse.MouseApplication;
import com.obnovan.mouse.R;
import com.obnovan.mouse.base.BaseActivity;
import com.obnovan.mouse.bean.WechatOpenid;
import com.obnovan.mouse.capi.CommunityUser;
import com.obnovan.mouse.capi.event.EventBusManager;
import com.obnovan.mouse.capi.event.UserEvent;
import com.obnovan.mouse.im.controller.IMUserManager;
import com.obnovan.utils.ToastUtil;
import com.obnovan.utils.CommonUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

/**
 * 提现
 */
public class WithdrawActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set once in initView from the intent extra "unionid". It is null if the extra is absent, and
     * it is then sent as the query parameter on each check.
     */
    private String unionId;

    private final String TAG = "WithdrawActivity";


    /**
     * setContentView must run before initView, because initView looks up views by id and would get
     * null without the layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_withdraw);
        initView(savedInstanceState);
        setCommenStatusBar();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void initView(Bundle savedInstanceState) {

        setFinish();
        setTopBarTitle("提现");
        findViewById(R.id.act_withdraw_tv_attentioned).setOnClickListener(this);
        findViewById(R.id.act_withdraw_tv_contact_customer_service).setOnClickListener(this);

        // Read after the listeners are set. A click can only arrive once onCreate has returned, so
        // the field is filled by then.
        unionId = getIntent().getStringExtra("unionid");

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.act_withdraw_tv_attentioned:
                // The fixed endpoint goes through getRealUrl with the current user handle, so the
                // request carries whatever per-user form that method builds.
                String urlGet = CommunityUser.getInstance().getRealUrl(MouseApplication.userHandle, "https://api.sample-host.example/user/openid");
                // The request runs asynchronously. The callbacks below act on the activity later,
                // after onClick has already returned.
                OkHttpUtils
                        .get()
                        .url(urlGet)
                        .addParams("unionid", unionId)
                        .build()
                        .execute(new StringCallback() {
                            // A failed request hides progress and shows a network-error toast. The
                            // screen stays open so the user can tap again.
                            @Override
                            public void onError(Call call, Exception e, int id) {
                                hideProgress();
                                ToastUtil.showLongToast(WithdrawActivity.this, "网络异常");
                            }

                            @Override
                            public void onResponse(String response, int id) {
                                handleResponse(response, id);
                            }

                            public void handleResponse(String response, int id) {
                                // Progress is hidden before parsing, so it is dismissed whatever
                                // the body holds.
                                hideProgress();
                                // Gson yields null for an empty body, and then nothing further
                                // happens. A body that is not JSON is shown as a network error.
                                WechatOpenid wechatOpenid;
                                try {
                                    wechatOpenid = CommonUtils.getGson().fromJson(response, WechatOpenid.class);
                                } catch (JsonSyntaxException e) {
                                    ToastUtil.showLongToast(WithdrawActivity.this, "网络异常");
                                    return;
                                }
                                if (wechatOpenid != null) {
                                    // Only a result of exactly 1 counts as followed. Subscribers
                                    // to UserWechatAttentioned receive the openid, and finish
                                    // returns to the previous screen.
                                    if (wechatOpenid.getResult() == 1) {
                                        EventBusManager.getInstance().post(new UserEvent.UserWechatAttentioned(wechatOpenid.getOpenid()));
                                        finish();
                                    } else {
                                        ToastUtil.showLongToast(WithdrawActivity.this, "您还未关注公众号！");
                                    }
                                }
                            }
                        });
                break;
            // This path needs no unionid and makes no request here.
            case R.id.act_withdraw_tv_contact_customer_service:
                IMUserManager.getInstance(this).openCustomerService(this);
                break;
        }
    }
}
