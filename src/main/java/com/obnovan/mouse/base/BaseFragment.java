/*
 * Base fragment that inflates its layout once and keeps it, and stays registered with
 * EventBusManager from onCreate to onDestroy. It forwards progress dialog calls to the host
 * BaseActivity only while attached. Resume and pause report the fragment as a page through
 * UmengStats, which pairs with BaseActivity.haveFragment.
 */
package com.obnovan.mouse.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnovan.mouse.capi.event.EventBusManager;
import com.obnovan.mouse.widget.NoNetWorkView;
import com.obnovan.utils.UmengStats;

public abstract class BaseFragment extends Fragment {

    /**
     * Kept across view re-creation, so initView runs only once per fragment instance.
     */
    public View rootView;
    private BaseActivity baseActivity;

    public abstract int getLayoutId();

    public abstract void initView();

    protected abstract void initArguments();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        EventBusManager.getInstance().register(this);

        // initArguments is skipped entirely when no arguments bundle was set.
        if (getArguments() != null)
            initArguments();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusManager.getInstance().unregister(this);
    }

    protected void showNoNetworkView(final NoNetWorkView empty, final NoNetWorkView.EmptyCallback callback) {
        empty.setCallback(callback);
        empty.setVisibility(View.VISIBLE);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A cached view may still sit in its old container; it is removed first because a view
        // that has a parent cannot be added to another.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = inflateRootView(inflater, container);
            initView();
        }
        return rootView;
    }

    private View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    private boolean isFragmentActive() {
        // Guards every dialog call, so nothing reaches the activity while the fragment is detached
        // or being removed.
        return isAdded() && !isRemoving();
    }

    public BaseActivity getBaseActivity() {
        if (baseActivity == null) {
            // Cached on first use; the cast throws ClassCastException if the host activity is not
            // a BaseActivity.
            baseActivity = (BaseActivity) getActivity();
        }
        return baseActivity;
    }

    public void showProgress(boolean flag, String str) {
        if (isFragmentActive()) {
            BaseActivity activity = getBaseActivity();
            if (activity != null) {
                activity.showProgress(flag, str);
            }
        }
    }

    public void showLoading() {
        showProgressDialog(true);
    }

    public void showProgressDialog(boolean flag) {
        // The empty message makes the activity show the dialog without text.
        showProgress(flag, "");
    }

    public void hideProgress() {
        if (isFragmentActive()) {
            BaseActivity activity = getBaseActivity();
            if (activity != null)
                activity.hideProgress();
        }
    }

    @Override
    public Context getContext() {
        // Returns the host activity, which is null while the fragment is not attached.
        return getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        UmengStats.onPageStart(getClass().getName());
    }

    @Override
    public void onPause() {
        super.onPause();
        UmengStats.onPageEnd(getClass().getName());
    }

}
