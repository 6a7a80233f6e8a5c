/*
 * Edits a room name: the "roomName" extra prefills the field, and confirming a non-empty name
 * posts RoomEvent.RoomName, which RoomManagerSettingActivity applies, then closes the page.
 */
package com.obnovan.mouse.page;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obnovan.mouse.R;
import com.obnovan.mouse.base.BaseActivity;
import com.obnovan.mouse.capi.event.EventBusManager;
import com.obnovan.mouse.capi.event.RoomEvent;
import com.obnovan.utils.ByteLimitWatcher;
import com.obnovan.utils.CommonUtils;
import com.obnovan.utils.EmojiFilter;

/**
 * 家族管理 -设置家族昵称
 */

public class RoomManagerSettingNameActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = RoomManagerSettingNameActivity.class.getSimpleName();
    private EditText nameEdit;
    private TextView confirmView;
    private String roomName;

    /***
     * 页面初始化
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_room_setting_name);
        setCommenStatusBar();
        initView(savedInstanceState);
        loadName();
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        setTopBarTitle("家族昵称设置");
        setFinish();
        confirmView = (TextView) findViewById(R.id.common_control_right_tv);
        confirmView.setOnClickListener(this);
        confirmView.setVisibility(View.VISIBLE);
        confirmView.setText("确定");
        nameEdit = (EditText) findViewById(R.id.act_room_setting_name_et_name);
        // Two limits apply together: 20 through EmojiFilter.setMaxLength and 32 through
        // ByteLimitWatcher.
        EmojiFilter.setMaxLength(nameEdit, 20);
        nameEdit.addTextChangedListener(new ByteLimitWatcher(nameEdit, 32));
    }

    /***
     * 初始化昵称
     */
    private void loadName() {
        roomName = this.getIntent().getStringExtra("roomName");
        // A missing extra gives null, which EditText shows as empty text.
        nameEdit.setText(roomName);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_control_right_tv:
                // An empty name sets an error on the field and keeps the page open, and nothing is
                // posted.
                if (CommonUtils.isEmpty(nameEdit.getText().toString())) {
                    nameEdit.setError("家族昵称不能为空");
                    return;
                }
                // 修改房间昵称
                EventBusManager.getInstance()
                    .post(new RoomEvent.RoomName(nameEdit.getText().toString()));
                // The post comes from the main thread to a ThreadMode.MAIN subscriber, so EventBus
                // delivers it at once and the settings page has the new name before this page
                // finishes.
                this.finish();
                break;
        }
    }

}
