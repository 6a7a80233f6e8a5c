/*
 * Shows the user's coins and how many harvests are left today, and asks the server for a harvest
 * when the tree is tapped. Every request carries today's share count, read from the local
 * MoneyTreeShare record, so the server can allow one extra harvest per share. "info" refreshes the
 * count left on start and on every return to the screen; "pick" harvests. The picking flag blocks
 * overlapping picks and is cleared by either callback. Coin totals arrive as UserMoneyChange bus
 * events, and onDestroy unregisters from the bus and cancels pending requests by their tag.
 */
package com.obnovan.mouse.page;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.obnovan.mouse.MouseApplication;
import com.obnovan.mouse.R;
import com.obnovan.mouse.base.BaseActivity;
import com.obnovan.mouse.bean.MoneyTreeShare;
import com.obnovan.mouse.capi.CommunityUser;
import com.obnovan.mouse.capi.event.EventBusManager;
import com.obnovan.mouse.capi.event.UserEvent;
import com.obnovan.utils.DateUtils;
import com.obnovan.utils.SharedPrefsUtil;
import com.obnovan.utils.ToastUtil;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;

/**
 * 摇钱树: the tree bears one harvest a day plus one for each share made that day (the day's count
 * in MoneyTreeShare); a tap on the tree harvests coins. The server keeps the harvests and pays.
 */
public class MoneyTreeActivity extends BaseActivity implements View.OnClickListener {

    private TextView coinText;
    private TextView leftText;
    /**
     * True from a tap on the tree until that pick's reply or error arrives.
     */
    private boolean picking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_money_tree);
        setCommenStatusBar();
        EventBusManager.getInstance().register(this);
        initView(savedInstanceState);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        setTopBarTitle("摇钱树");
        setFinish();
        coinText = (TextView) findViewById(R.id.act_money_tree_tv_coin);
        leftText = (TextView) findViewById(R.id.act_money_tree_tv_left);
        findViewById(R.id.act_money_tree_iv_tree).setOnClickListener(this);
        findViewById(R.id.act_money_tree_tv_share).setOnClickListener(this);
        showCoins();
        request("info");
    }

    private void showCoins() {
        // The first coin count is read straight from the user engine; later changes come through
        // onEventMoneyChange.
        coinText.setText("我的金币：" + CommunityUser.getInstance().getCoinCount(MouseApplication.userHandle));
    }

    /** Shares completed today, from the record DistributeActivity keeps. */
    private int todayShares() {
        // The record is looked up by the stored user id, which is 0 when none is stored.
        long userId = (Long) SharedPrefsUtil.getPreference(this, "user_id", 0L);
        MoneyTreeShare record = new Select().from(MoneyTreeShare.class).where("userId = ? ", userId).executeSingle();
        // A record from an earlier day counts as no shares: 3 shares logged yesterday send 0
        // today.
        if (record == null || !DateUtils.isSameDay(record.time, System.currentTimeMillis())) {
            return 0;
        }
        return record.count;
    }

    /** action "info" reads the harvests left today, "pick" harvests one. */
    private void request(final String action) {
        String url = CommunityUser.getInstance().getRealUrl(MouseApplication.userHandle, "https://api.service.example/moneytree/" + action);
        // The tag lets onDestroy cancel this call. The share count is computed fresh for each
        // request and sent as a decimal string.
        OkHttpUtils.get().url(url).tag(this).addParams("shares", todayShares() + "").build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                // Cleared on both paths, so a failed request never leaves the tree locked.
                picking = false;
                ToastUtil.showToast(MoneyTreeActivity.this, "网络异常");
            }

            @Override
            public void onResponse(String response, int id) {
                // Cleared before parsing, so a malformed reply does not leave the tree locked
                // either.
                picking = false;
                try {
                    JSONObject json = new JSONObject(response);
                    // "left" is optional in the reply, and when it is missing the old text stays.
                    // A value of 0 or less shows the hint that a share earns one more harvest.
                    if (json.has("left")) {
                        int left = json.getInt("left");
                        leftText.setText(left > 0 ? "今天还可以摇" + left + "次" : "今天的金币已经摇完了，分享一次可以多摇一次");
                    }
                    // Only a pick reports its outcome: result 1 shows the coins won, anything else
                    // shows the reply's msg.
                    if (action.equals("pick")) {
                        ToastUtil.showToast(MoneyTreeActivity.this, json.optInt("result") == 1
                                ? "摇到" + json.optInt("coin") + "金币" : json.optString("msg"));
                    }
                } catch (JSONException e) {
                    // An unparsable body is reported the same way as a network error.
                    ToastUtil.showToast(MoneyTreeActivity.this, "网络异常");
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.act_money_tree_iv_tree:
                // One harvest at a time: a second tap before the reply is ignored.
                if (!picking) {
                    picking = true;
                    request("pick");
                }
                break;
            case R.id.act_money_tree_tv_share:
                // Back to the share screen when it opened this one, else a new one.
                Intent intent = new Intent(this, DistributeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A share made meanwhile adds a harvest.
        request("info");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMoneyChange(UserEvent.UserMoneyChange change) {
        // Replaces the figure showCoins read from the engine with the pushed total.
        coinText.setText("我的金币：" + change.userMoney.coin);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusManager.getInstance().unregister(this);
        OkHttpUtils.getInstance().cancelTag(this);
    }
}
