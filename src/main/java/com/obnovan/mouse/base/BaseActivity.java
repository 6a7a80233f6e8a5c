/*
 * Base for the app's screens: on creation each activity drops the title bar, registers itself with
 * ActivityStack and builds one progress dialog that later showProgress and hideProgress calls
 * reuse. It supplies helpers for fragment transactions, the shared top bar title and back button,
 * toasts and the no-network view. Touches are checked so the soft keyboard closes when the user
 * taps well away from a focused EditText. Resume and pause report page starts and ends through
 * UmengStats unless a subclass hands that job to its fragments. Destroy undoes the registration
 * and dismisses the dialog.
 */
package com.obnovan.mouse.base;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnovan.mouse.R;
import com.obnovan.mouse.common.ActivityStack;
import com.obnovan.mouse.capi.event.EventBusManager;
import com.obnovan.mouse.widget.Dialog.CustomProgressDialog;
import com.obnovan.mouse.widget.NoNetWorkView;
import com.obnovan.mouse.widget.statusbar.StatusBarUtil;
import com.obnovan.utils.CommonUtils;
import com.obnovan.utils.UmengStats;

public abstract class BaseActivity extends FragmentActivity {

    /**
     * Set to this in onCreate; the same reference is added to ActivityStack there and removed from
     * it in onDestroy.
     */
    protected Activity mActivity;
    /**
     * Request and result codes shared by subclasses for startActivityForResult round trips.
     */
    public static final int REQUEST_CODE_LOGIN = 0x65;
    public static final int RESULT_CODE_LOGIN_OK = 0x3e9;
    public static final int REQUEST_CODE_ADDMARK = 0x66;
    /**
     * Created once in onCreate, so showProgress must not run before super.onCreate has finished;
     * hideProgress tolerates a null dialog.
     */
    private CustomProgressDialog progress;

    public abstract void initView(Bundle bundle);

    private FragmentManager fragmentManager;
    /**
     * When true, onResume and onPause skip the activity's own page tracking, so only the
     * fragments, which report themselves in BaseFragment, are counted. onCreate resets it to
     * false, so subclasses must set it after calling super.onCreate.
     */
    protected boolean haveFragment;
    /**
     * Reported as the page name instead of the class name when non-empty; onCreate resets it to an
     * empty string.
     */
    protected String webviewActivityName;//webview_activity名字

    /**
     * Only wires the callback and shows the view; the text and icon stay as they were before.
     */
    protected void showNoNetworkView(final NoNetWorkView empty, final NoNetWorkView.EmptyCallback callback) {
        empty.setCallback(callback);
        empty.setVisibility(View.VISIBLE);
    }
    /**
     * Text and icon are set before the view is made visible, so it never appears with stale
     * content.
     */
    protected void showNoNetworkView(final NoNetWorkView empty, final String msg, final int icon, final NoNetWorkView.EmptyCallback callback) {
        empty.setEmptyText(msg);
        empty.setEmptyDrawable(icon);
        empty.setCallback(callback);
        empty.setVisibility(View.VISIBLE);
    }

    /**
     * Acts only on a visible view; INVISIBLE or already GONE views are left unchanged.
     */
    protected void hideEmptyView(NoNetWorkView empty) {
        if (empty.getVisibility() == View.VISIBLE)
            empty.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, so subclasses should set their
        // layout only after calling super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mActivity = this;
        ActivityStack.getInstance().addActivity(mActivity);
        progress=new CustomProgressDialog(this);
        haveFragment=false;
        webviewActivityName="";
    }

    /**
     * 使用默认配置，不随系统字体大小等设置变化
     * @return Resources
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        // A fresh default Configuration is applied on every call, so any system setting change
        // made after the activity started is overwritten again the next time resources are
        // requested.
        Configuration config=new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config,res.getDisplayMetrics());
        return res;
    }

    // 显示等待窗口
    public void showProgress(boolean flag, String str) {
        // Null or empty text shows the dialog without a message; other text is passed to the
        // dialog. Example: showProgress(false, "") shows a bare dialog that neither the back key
        // nor an outside touch can cancel.
        if(CommonUtils.isEmpty(str)){
            progress.show();
        }else{
            progress.showProgress(str);
        }
        progress.setCancelable(flag);
        progress.setCanceledOnTouchOutside(flag);
    }

    /**
     * Resolves the string resource and delegates, so an empty resource string also gives the bare
     * dialog.
     */
    public void showProgress(boolean flag, int res) {
        showProgress(flag, getString(res));
    }

    public void hideProgress() {
        if(progress!=null){
            progress.dismiss();
        }
    }

    public void showToast(int message) {
        showToast(getString(message));
    }

    public void showToast(String message) {
        // No toast is shown once the activity is finishing, so late callbacks do not show messages
        // over a closing screen.
        if (!isFinishing()) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /** Reuse fragment manager during lifecycle */
    public FragmentManager getBaseFragmentManager() {
        // Looked up lazily and kept for the activity's lifetime; every transaction helper below
        // goes through it.
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        return fragmentManager;
    }
    /** Create fragment transaction */
    public FragmentTransaction getFragmentTransaction() {
        return getBaseFragmentManager().beginTransaction();
    }
    /** several function to manage fragment lifecycle */
    public void replaceFragment(int containerId, BaseFragment fragment) {
        replaceFragment(containerId, fragment, false);
    }

    public void replaceFragment(int containerId, BaseFragment fragment, boolean addToBackstack) {
        FragmentTransaction fragmentTransaction = getFragmentTransaction();
        fragmentTransaction.replace(containerId, fragment);
        if (addToBackstack) {
            fragmentTransaction.addToBackStack(null);
        }
        // commitAllowingStateLoss lets the replace run even after state has been saved, at the
        // cost that the change can be lost if the activity is restored.
        fragmentTransaction.commitAllowingStateLoss();
    }

    public void addFragment(int containerViewId, Fragment fragment) {
        FragmentTransaction transaction = getFragmentTransaction();
        transaction.add(containerViewId, fragment);
        // This overload uses plain commit, which throws if called after the activity has saved its
        // state, so it must run while the activity is active.
        transaction.commit();
    }

    public void addFragment(int containerViewId, Fragment fragment, String tag) {
        FragmentTransaction transaction = getFragmentTransaction();
        transaction.add(containerViewId, fragment, tag);
        transaction.commitAllowingStateLoss();
    }

    public void removeFragment(Fragment fragment) {
        FragmentTransaction transaction = getFragmentTransaction();
        transaction.remove(fragment);
        transaction.commitAllowingStateLoss();
    }

    public void showFragment(Fragment fragment) {
        // A transaction is committed only when visibility actually changes, so repeated calls
        // create no empty transactions.
        if (fragment.isHidden()) {
            FragmentTransaction transaction = getFragmentTransaction();
            transaction.show(fragment);
            transaction.commitAllowingStateLoss();
        }
    }

    public void hideFragment(Fragment fragment) {
        if (!fragment.isHidden()) {
            FragmentTransaction transaction = getFragmentTransaction();
            transaction.hide(fragment);
            transaction.commitAllowingStateLoss();
        }
    }

    protected final void setTopBarTitle(int titleId) {
        String titleStr = getResources().getString(titleId);

        // Every title setter looks up the same view id and does nothing when the current layout
        // lacks it.
        TextView tv = (TextView) findViewById(R.id.common_control_title_text);
        if (null != tv) {
            tv.setText(titleStr);
            tv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 设置标题
     *
     * @param title
     */
    protected final void setTopBarTitle(String title,int color) {
        final TextView tv = (TextView) findViewById(R.id.common_control_title_text);
        if (null != tv) {
            tv.setText(title);
            tv.setTextColor(getResources().getColor(color));
            tv.setVisibility(View.VISIBLE);
        }
    }

    public final void setTopBarTitle(String title) {
        final TextView tv = (TextView) findViewById(R.id.common_control_title_text);
        if (null != tv) {
            tv.setText(title);
            tv.setVisibility(View.VISIBLE);
        }
    }

    protected final void setTopBarTitle(int titleId,int color) {
        String titleStr = getResources().getString(titleId);

        TextView tv = (TextView) findViewById(R.id.common_control_title_text);
        if (null != tv) {
            tv.setTextColor(getResources().getColor(color));
            tv.setText(titleStr);
            tv.setVisibility(View.VISIBLE);
        }
    }

    protected void setFinish() {
        // There is no null check here: the layout must contain common_control_left_iv, or this
        // throws NullPointerException.
        ImageView iv = (ImageView) findViewById(R.id.common_control_left_iv);
        iv.setVisibility(View.VISIBLE);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    protected void setFinish(int id) {
        ImageView iv = (ImageView) findViewById(R.id.common_control_left_iv);
        // Same as setFinish() but first replaces the back icon with the given drawable resource.
        iv.setImageResource(id);
        iv.setVisibility(View.VISIBLE);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    // Only ACTION_DOWN is inspected, so the keyboard check runs once per gesture and moves or
    // releases are not examined.
    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
        View v = getCurrentFocus();
        if (isShouldHideInput(v, ev)) {

            hideSoftInput(v.getWindowToken());
        }
    }
    // After the keyboard check the event still goes through normal dispatch, so hiding the
    // keyboard never consumes the tap.
    return ev!=null?super.dispatchTouchEvent(ev):true;
}

    // 判断是否该隐藏
    private boolean isShouldHideInput(View v, MotionEvent event) {
        // Returns true only for a focused EditText touched outside a box stretched 500 px left and
        // right and 50 px above and below it. Example: an EditText at left 100, top 200, 300 wide
        // and 80 tall gives x between -400 and 900 and y between 150 and 330; a tap at (850, 300)
        // keeps the keyboard, a tap at (950, 250) hides it.
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = { 0, 0 };
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom=top+v.getHeight();
            int right=left+v.getWidth();
            if (event.getX() > left-500 && event.getX() < right+500
                    && event.getY() > top-50 && event.getY() < bottom+50) {
                // 点击EditText的事件，忽略它
                return false;
            }else {
                return true;
            }
        }
        // 如果焦点不是EditText则忽略
        return false;
    }

    // 隐藏软键盘
    private void hideSoftInput(IBinder token) {
        // A null token means the focused view has no window, so there is nothing to hide.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token,
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    /**
     * 公共的状态栏
     */
    public void setCommenStatusBar(){
        StatusBarUtil.setColor(this, getResources().getColor(R.color.bg_common),0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Start here and end in onPause use the same name rule, so each start pairs with an end
        // under the same key: the class name normally, or webviewActivityName when a subclass set
        // one.
        if(haveFragment==false){
            if(CommonUtils.isEmpty(webviewActivityName)){
                UmengStats.onPageStart(getClass().getName());
            }else{
                UmengStats.onPageStart(webviewActivityName);
            }
        }

        // The session-level resume is reported on every resume, even when fragments handle page
        // tracking.
        UmengStats.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(haveFragment==false){
            if(CommonUtils.isEmpty(webviewActivityName)){
                UmengStats.onPageEnd(getClass().getName());
            }else{
                UmengStats.onPageEnd(webviewActivityName);
            }

        }
        UmengStats.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Removing the activity from ActivityStack keeps finishAll from reaching it. The dialog is
        // dismissed before super.onDestroy so it does not outlive its window.
        ActivityStack.getInstance().removeActivity(mActivity);
        EventBusManager.getInstance().unregister(this);
        hideProgress();
        super.onDestroy();
    }

}
