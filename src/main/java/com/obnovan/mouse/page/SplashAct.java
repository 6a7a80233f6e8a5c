/*
 * Launch screen that decides where the app starts. On the very first launch it clears the
 * first-open flag and opens the guidance screen after one second. Later launches try a login with
 * the token stored in preferences, or go to LoginActivity when none is stored. onEventUserLogin
 * handles a LoginResult posted to the event bus: it saves the id and token, asks the server to
 * bind the profile, logs the IM user in on success, and opens MainActivity whether or not the
 * binding worked. The bus registration made in onCreate is removed in onDestroy.
 */
package com.obnovan.mouse.page;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.obnovan.mouse.MouseApplication;
import com.obnovan.mouse.R;
import com.obnovan.mouse.bean.ArrowNockLogin;
import com.obnovan.mouse.bean.LoginResult;
import com.obnovan.mouse.capi.CommunityUser;
import com.obnovan.mouse.capi.event.EventBusManager;
import com.obnovan.mouse.im.controller.IMUserManager;
import com.obnovan.mouse.im.model.User;
import com.obnovan.utils.CommonUtils;
import com.obnovan.utils.Logger;
import com.obnovan.utils.SharedPrefsUtil;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SplashAct extends Activity {
    private final String tag = "SplashAct";
    /**
     * IM user, created in onEventUserLogin and completed in the bind callback before being passed
     * to IMUserManager.
     */
    User user;

    private long userId;
    private String userToken;

    private boolean isFirstOpen;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_splash);
        EventBusManager.getInstance().register(this);

        isFirstOpen = (Boolean) SharedPrefsUtil.getPreference(this, "isFirstOpenApp", true);
        if (isFirstOpen) {
            // The flag is written before the delay, so the next launch goes to autoLogin even if
            // the guidance screen is left early.
            SharedPrefsUtil.putPreference(SplashAct.this, "isFirstOpenApp", false);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(SplashAct.this,GuidanceActivity.class));
                    finish();
                }
            },1000);
        } else {
            autoLogin();
        }

    }

    /**
     * 开始登陆
     */
    private void autoLogin() {
        userToken = (String) SharedPrefsUtil.getPreference(SplashAct.this, "user_token", "");
        // The cast needs user_id to be stored as a Long, which onEventUserLogin ensures with
        // Long.valueOf. Only the token decides whether a token login is tried, so an id of 0 still
        // goes through.
        userId = (Long) SharedPrefsUtil.getPreference(SplashAct.this,"user_id",0L);
        Logger.debug(tag,"user_id="+userId);

        //若本地保存了登陆信息；
        if (userToken != null && !"".equals(userToken)) {
            // No navigation happens here; the app stays on the splash screen until a LoginResult
            // event arrives.
            CommunityUser.getInstance().loginByToken(MouseApplication.userHandle, userId, userToken);

        } else {
            //跳转登陆页
            goToLogin();
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventUserLogin(final LoginResult result) {
        Logger.debug(tag, "onEventUserLogin");
        // Any result other than 1 is treated as a failed login and sends the user to the login
        // page.
        if (result.getResult() == 1) {
            SharedPrefsUtil.putPreference(SplashAct.this, "user_id", Long.valueOf(result.getId()));
            SharedPrefsUtil.putPreference(SplashAct.this, "user_token", result.getToken());

            user = new User();
            user.userPhotoUrl = result.getImage();
            user.signature = result.getSignature();
            String url = CommunityUser.getInstance().getRealUrl(MouseApplication.userHandle, "https://api.service.example/arrownock/login");
            OkHttpUtils.get()
                    .url(url)
                    .addParams("name", result.getName())
                    .addParams("gender", "" + result.getGender())
                    .addParams("image", result.getImage())
                    .addParams("signature", result.getSignature())
                    .build().execute(new StringCallback() {
                @Override
                public void onResponse(String response, int id) {
                    handleResponse(response, id);
                }

                @Override
                public void onError(Call call, Exception e, int i) {
                    Logger.debug(tag,"绑定箭扣信息失败");
                    SharedPrefsUtil.putPreference(SplashAct.this, "arrownock_bind", false);
                    goToMain(result);
                }

                public void handleResponse(String response, int id) {
                    Logger.debug(tag,"login=="+response);
                    ArrowNockLogin arrowNockLogin = CommonUtils.getGson().fromJson(response, ArrowNockLogin.class);
                    // Gson returns null for an empty body. That case, like any result other than
                    // 1, records the bind flag as false and skips the IM login.
                    if (arrowNockLogin == null || arrowNockLogin.getResult() != 1) {
                        Logger.debug(tag,"绑定箭扣失败");
                        SharedPrefsUtil.putPreference(SplashAct.this, "arrownock_bind", false);
                    } else {
                        SharedPrefsUtil.putPreference(SplashAct.this, "arrownock_bind", true);
                        user.userName = arrowNockLogin.getData().getUser_id();
                        user.userId = arrowNockLogin.getData().getArrownock_user_id();
                        user.clientId = arrowNockLogin.getData().getArrownock_client_id();
                        user.nickname = result.getName();
                        IMUserManager.getInstance(SplashAct.this.getApplicationContext()).login(user, "");
                    }
                    // Runs after both branches, so a failed bind still reaches the main screen.
                    goToMain(result);
                }
            });


        } else {
            goToLogin();
        }
    }


    private void goToLogin() {
        startActivity(new Intent(SplashAct.this, LoginActivity.class));
        finish();
    }
    private void  goToMain(LoginResult result){
        //跳转到首页
        Intent intent = new Intent(SplashAct.this, MainActivity.class);
        // MainActivity receives the whole LoginResult under the mLoginResult key.
        intent.putExtra("mLoginResult",result);
        startActivity(intent);
        finish();

    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate, so no login event is delivered to a destroyed
        // activity.
        EventBusManager.getInstance().unregister(this);
    }
}
