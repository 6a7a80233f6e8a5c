/*
 * Shows the signed-in user's profile and balances and routes the entry taps. showUser rebuilds
 * everything from the engine and preferences and runs on first build, on resume, when the fragment
 * is shown again, after a saved profile and after a followed public account; money events rewrite
 * only the two balance lines. Taps go through one click listener, and withdraw chooses between a
 * toast, the cached unionid and a fresh WeChat authorization before opening WithdrawActivity.
 */
package com.obnovan.mouse.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnovan.mouse.MouseApplication;
import com.obnovan.mouse.R;
import com.obnovan.mouse.base.BaseFragment;
import com.obnovan.mouse.capi.CommunityUser;
import com.obnovan.mouse.capi.bean.UserInfo;
import com.obnovan.mouse.capi.event.UserEvent;
import com.obnovan.mouse.imageloader.ImageLoaderManager;
import com.obnovan.mouse.page.DistributeActivity;
import com.obnovan.mouse.page.MyFamilyActivity;
import com.obnovan.mouse.page.MyTopicActivity;
import com.obnovan.mouse.page.RankingListActivity;
import com.obnovan.mouse.page.RechargeActivity;
import com.obnovan.mouse.page.SettingActivity;
import com.obnovan.mouse.page.SettingFeedbackActivity;
import com.obnovan.mouse.page.UserInfoActivity;
import com.obnovan.mouse.page.WithdrawActivity;
import com.obnovan.utils.CommonUtils;
import com.obnovan.utils.SafeClickListener;
import com.obnovan.utils.SharedPrefsUtil;
import com.obnovan.utils.ToastUtil;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.wechat.friends.Wechat;

/**
 * 我的: the signed-in user's photo, name, id and balances, and the entries to the profile,
 * families, topics, recharge, coins, withdraw, ranking, feedback and settings.
 */
public class MeFragment extends BaseFragment {

    private ImageView headImage;
    private TextView nameText, idText, coinText, diamondText, withdrawText;

    public static MeFragment newInstance() {
        return new MeFragment();
    }

    @Override
    public int getLayoutId() {
        return R.layout.frag_me;
    }

    @Override
    protected void initArguments() {
    }

    @Override
    public void initView() {
        headImage = (ImageView) rootView.findViewById(R.id.frag_me_iv_head);
        nameText = (TextView) rootView.findViewById(R.id.frag_me_tv_name);
        idText = (TextView) rootView.findViewById(R.id.frag_me_tv_id);
        coinText = (TextView) rootView.findViewById(R.id.frag_me_tv_coin);
        diamondText = (TextView) rootView.findViewById(R.id.frag_me_tv_diamond);
        withdrawText = (TextView) rootView.findViewById(R.id.frag_me_tv_withdraw);
        // All entries share one listener that switches on the view id, so a new entry needs its id
        // both here and in onSafeClick.
        int[] entries = {R.id.frag_me_rl_user, R.id.frag_me_tv_family, R.id.frag_me_tv_topic, R.id.frag_me_tv_recharge,
                R.id.frag_me_tv_distribute, R.id.frag_me_tv_withdraw, R.id.frag_me_tv_ranking, R.id.frag_me_tv_feedback, R.id.frag_me_tv_setting};
        for (int id : entries) {
            rootView.findViewById(id).setOnClickListener(clickListener);
        }
        showUser();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from the profile, recharge or money tree: show what changed there.
        showUser();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            showUser();
        }
    }

    /** Photo, name and id from the engine's profile of the signed-in user, balances from the engine. */
    private void showUser() {
        // Skips when the view is not built yet, because resume, visibility changes and bus events
        // can all arrive then.
        if (rootView == null) {
            return;
        }
        // A fresh object each time, so a failed read leaves the name and photo already on screen
        // instead of blanking them.
        UserInfo info = new UserInfo();
        // getUserInfo returns 0 on success; any other value skips the name, photo and the copies
        // kept for the share card.
        if (CommunityUser.getInstance().getUserInfo(MouseApplication.userHandle, info) == 0) {
            nameText.setText(info.getName());
            ImageLoaderManager.getInstance().displayImage(info.getImage(), R.mipmap.xiaohuashu_head, headImage);
            // The share card (DistributeActivity) draws these.
            SharedPrefsUtil.putPreference(getContext(), "user_name", info.getName());
            // Saved on every refresh, so the share card always sees the latest name and photo
            // shown here.
            SharedPrefsUtil.putPreference(getContext(), "user_image", info.getImage());
        }
        // The id comes from preferences, not the engine profile; before it is stored the line
        // reads "ID：0".
        idText.setText("ID：" + SharedPrefsUtil.getPreference(getContext(), "user_id", 0L));
        // Balances are read from the engine on every refresh, so they also correct any stale value
        // left by a missed money event.
        showMoney(CommunityUser.getInstance().getCoinCount(MouseApplication.userHandle),
                CommunityUser.getInstance().getDiamondCount(MouseApplication.userHandle));
        // A stored openid means the user already follows the public account, which changes the
        // withdraw label.
        String openid = (String) SharedPrefsUtil.getPreference(getContext(), "wechat_openid", "");
        withdrawText.setText(CommonUtils.isEmpty(openid) ? "提现" : "提现（已关注公众号）");
    }

    /**
     * Shared by showUser and the money event so both write the same text format.
     */
    private void showMoney(long coin, long diamond) {
        coinText.setText("金币：" + coin);
        diamondText.setText("钻石：" + diamond);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMoneyChange(UserEvent.UserMoneyChange change) {
        if (rootView != null) {
            // Only coin and diamond are shown; the other balances of the event are ignored here.
            showMoney(change.userMoney.coin, change.userMoney.diamond);
        }
    }

    /** The profile was saved (UserInfoActivity). */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventUserInfo(UserInfo userInfo) {
        // A failed save (result not 1) leaves the screen as it is.
        if (userInfo.getResult() == 1) {
            showUser();
        }
    }

    /** WithdrawActivity found the user among the public account's followers. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventWechatAttentioned(UserEvent.UserWechatAttentioned event) {
        // Stored first, so the showUser call right after already shows the followed label and
        // later withdraw taps stop at the toast.
        SharedPrefsUtil.putPreference(getContext(), "wechat_openid", event.openId);
        showUser();
        ToastUtil.showLongToast(getContext(), "已关注公众号，请在公众号中提现");
    }

    /** Withdrawing needs the user's WeChat identity (unionid), asked once from WeChat. */
    private void withdraw() {
        // Once the account is followed, withdrawing happens there, so the tap only repeats the
        // toast.
        if (!CommonUtils.isEmpty((String) SharedPrefsUtil.getPreference(getContext(), "wechat_openid", ""))) {
            ToastUtil.showLongToast(getContext(), "已关注公众号，请在公众号中提现");
            return;
        }
        // A cached unionid skips asking WeChat again.
        String unionid = (String) SharedPrefsUtil.getPreference(getContext(), "wechat_unionid", "");
        if (!CommonUtils.isEmpty(unionid)) {
            openWithdraw(unionid);
            return;
        }
        // Otherwise the ShareSDK WeChat platform is asked for the user's data; the listener keeps
        // the unionid for later taps and then opens the withdraw screen.
        Platform wechat = new Wechat(getContext());
        wechat.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
                // The unionid is read from the returned user data map and cached before use.
                String id = String.valueOf(res.get("unionid"));
                SharedPrefsUtil.putPreference(getContext(), "wechat_unionid", id);
                openWithdraw(id);
            }

            @Override
            public void onError(Platform platform, int action, Throwable throwable) {
                ToastUtil.showToast(getContext(), "微信授权失败");
            }

            @Override
            public void onCancel(Platform platform, int action) {
                ToastUtil.showToast(getContext(), "已取消微信授权");
            }
        });
        // showUser(null) asks the platform for the current user's own data, which triggers
        // authorization when needed.
        wechat.showUser(null);
    }

    private void openWithdraw(String unionid) {
        Intent intent = new Intent(getContext(), WithdrawActivity.class);
        // WithdrawActivity receives the unionid under the key "unionid".
        intent.putExtra("unionid", unionid);
        startActivity(intent);
    }

    /**
     * All entry taps come through this listener; each case maps one view id to its screen or
     * action.
     */
    private final SafeClickListener clickListener = new SafeClickListener() {
        @Override
        protected void onSafeClick(View v) {
            switch (v.getId()) {
                case R.id.frag_me_rl_user:
                    // The profile is read fresh at tap time and passed as a Serializable extra; if
                    // the engine read fails, nothing opens.
                    UserInfo info = new UserInfo();
                    if (CommunityUser.getInstance().getUserInfo(MouseApplication.userHandle, info) == 0) {
                        Intent intent = new Intent(getContext(), UserInfoActivity.class);
                        intent.putExtra("userInfo", info);
                        startActivity(intent);
                    }
                    break;
                case R.id.frag_me_tv_family:
                    startActivity(new Intent(getContext(), MyFamilyActivity.class));
                    break;
                case R.id.frag_me_tv_topic:
                    startActivity(new Intent(getContext(), MyTopicActivity.class));
                    break;
                case R.id.frag_me_tv_recharge:
                    startActivity(new Intent(getContext(), RechargeActivity.class));
                    break;
                case R.id.frag_me_tv_distribute:
                    startActivity(new Intent(getContext(), DistributeActivity.class));
                    break;
                case R.id.frag_me_tv_withdraw:
                    withdraw();
                    break;
                case R.id.frag_me_tv_ranking:
                    startActivity(new Intent(getContext(), RankingListActivity.class));
                    break;
                case R.id.frag_me_tv_feedback:
                    startActivity(new Intent(getContext(), SettingFeedbackActivity.class));
                    break;
                case R.id.frag_me_tv_setting:
                    startActivity(new Intent(getContext(), SettingActivity.class));
                    break;
            }
        }
    };
}
