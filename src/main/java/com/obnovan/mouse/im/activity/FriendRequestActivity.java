/*
 * Shows the pending friend requests and keeps them current by observing IMManager. The screen
 * registers in onCreate and unregisters in onDestroy, and each FriendRequest notification makes
 * the adapter reload on the UI thread. The top-right button rejects every request through the
 * adapter after a confirm dialog.
 */
package com.obnovan.mouse.im.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obnovan.mouse.R;
import com.obnovan.mouse.base.BaseActivity;
import com.obnovan.mouse.im.adapter.FriendRequestListAdapter;
import com.obnovan.mouse.im.controller.IMManager;
import com.obnovan.utils.CommonUtils;
import com.obnovan.utils.Logger;

import java.util.Observable;
import java.util.Observer;

public class FriendRequestActivity extends BaseActivity implements Observer {

    private final String tag = "FriendRequestActivity";

    private ListView requestListView;
    private FriendRequestListAdapter requestAdapter;
    private TextView clearButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_friend_request);
        setCommenStatusBar();
        initView(savedInstanceState);
        // Registers after initView, so requestAdapter already exists when the first update
        // arrives.
        IMManager.getInstance(this).addObserver(this);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        setFinish();
        setTopBarTitle("好友请求");

        clearButton = (TextView) findViewById(R.id.common_control_right_tv);
        clearButton.setVisibility(View.VISIBLE);
        clearButton.setText("清空");

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.showAlertDialog(FriendRequestActivity.this, "", "确定拒绝所有好友请求吗",
                        "确定", "取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        if (dialog != null) {
                                            dialog.dismiss();
                                        }
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Only the positive button acts: the adapter rejects every
                                        // request. Negative just closes the dialog.
                                        requestAdapter.rejectAll();
                                        break;
                                    default:
                                        break;
                                }

                            }
                        }, null, false);

            }
        });

        requestListView = (ListView) findViewById(R.id.friend_request_listView);

        requestAdapter = new FriendRequestListAdapter(this);
        requestListView.setAdapter(requestAdapter);

        // Initial load of the list when the screen opens.
        requestAdapter.refresh(true);
    }

    @Override
    public void update(Observable observable, final Object o) {
        // Observable calls update on whichever thread notified, so the adapter work is moved onto
        // the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.debug(tag, "update");
                // Notifications of any other UpdateType, or with a non-UpdateType argument, are
                // ignored.
                if (o instanceof IMManager.UpdateType && o.equals
                        (IMManager.UpdateType.FriendRequest)) {
                    Logger.debug(tag, "update--");
                    requestAdapter.refresh(true);
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops IMManager from keeping and notifying this finished activity.
        IMManager.getInstance(this).deleteObserver(this);
    }

}
