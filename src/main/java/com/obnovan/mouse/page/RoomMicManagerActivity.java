/*
 * Edits a room's mic settings: one of three mode checkboxes and a time in seconds, both seeded
 * from the launching intent. Checkbox listeners keep at most one mode checked and show the time
 * row only for mode 1. Row clicks check a box and record micMode. The confirm button reads the
 * seconds field and refuses mode 1 below 300. Otherwise it posts a RoomEvent.RoomMicManager with
 * the mode and time, then closes.
 */
package com.obnovan.mouse.page;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnovan.mouse.R;
import com.obnovan.mouse.base.BaseActivity;
import com.obnovan.mouse.capi.event.EventBusManager;
import com.obnovan.mouse.capi.event.RoomEvent;
import com.obnovan.utils.EmojiFilter;
import com.obnovan.utils.ToastUtil;

public class RoomMicManagerActivity extends BaseActivity implements OnClickListener {
    private final String tag = RoomMicManagerActivity.class.getSimpleName();
    private RelativeLayout manageLayout;
    private RelativeLayout lineupLayout;
    private RelativeLayout rollLayout;
    private RelativeLayout micTimeLayout;
    private CheckBox manageCheck;
    private CheckBox lineupCheck;
    private CheckBox rollCheck;
    private EditText secondsInput;
    private TextView topRightText;
    /**
     * 0, 1 or 2, matching the manage, lineup and roll boxes; 0 when the intent carries no MicMode.
     */
    private int micMode;
    /**
     * Value sent on confirm; it starts from the intent's MicTime (default 0) and is replaced only
     * by a non-empty seconds field.
     */
    private int micTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_room_mic_manager);
        setCommenStatusBar();
        initView(savedInstanceState);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        setTopBarTitle("麦管理");
        setFinish();
        topRightText = (TextView) findViewById(R.id.common_control_right_tv);
        topRightText.setText("确定");
        topRightText.setOnClickListener(this);
        topRightText.setVisibility(View.VISIBLE);
        micMode = getIntent().getIntExtra("MicMode", 0);
        micTime = getIntent().getIntExtra("MicTime", 0);
        manageLayout = (RelativeLayout) findViewById(R.id.act_room_mic_manager_rl_manager);
        manageLayout.setOnClickListener(this);
        lineupLayout = (RelativeLayout) findViewById(R.id.act_room_mic_manager_rl_lineup);
        lineupLayout.setOnClickListener(this);
        rollLayout = (RelativeLayout) findViewById(R.id.act_room_mic_manager_rl_roll);
        rollLayout.setOnClickListener(this);
        micTimeLayout = (RelativeLayout) findViewById(R.id.act_room_mic_manager_rl_mictime);
        manageCheck = (CheckBox) findViewById(R.id.act_room_mic_manager_cb_manager);
        lineupCheck = (CheckBox) findViewById(R.id.act_room_mic_manager_cb_lineup);
        rollCheck = (CheckBox) findViewById(R.id.act_room_mic_manager_cb_roll);
        secondsInput = (EditText) findViewById(R.id.act_room_mic_manager_et_second);
        EmojiFilter.setMaxLength(secondsInput,4);
        secondsInput.setText(micTime + "");
        // All three listeners are attached before the initial setChecked below, so the starting
        // mode also sets the time row's visibility; unchecking a box does nothing, and only
        // checking one clears the other two.
        manageCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    lineupCheck.setChecked(false);
                    rollCheck.setChecked(false);
                    micTimeLayout.setVisibility(View.GONE);
                }
            }
        });
        lineupCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    manageCheck.setChecked(false);
                    rollCheck.setChecked(false);
                    // Lineup is the only mode that shows the time row.
                    micTimeLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        rollCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    manageCheck.setChecked(false);
                    lineupCheck.setChecked(false);
                    micTimeLayout.setVisibility(View.GONE);
                }
            }
        });
        // A micMode outside 0 to 2 leaves every box unchecked and the time row's visibility
        // unchanged.
        switch (micMode) {
            case 0:
                manageCheck.setChecked(true);
                break;
            case 1:
                lineupCheck.setChecked(true);
                break;
            case 2:
                rollCheck.setChecked(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.act_room_mic_manager_rl_lineup:
                // setChecked fires the box's listener, which unchecks the others; micMode changes
                // only through these row clicks.
                if (!lineupCheck.isChecked()) {
                    lineupCheck.setChecked(true);
                    micMode = 1;
                }
                break;
            case R.id.act_room_mic_manager_rl_manager:
                if (!manageCheck.isChecked()) {
                    manageCheck.setChecked(true);
                    micMode = 0;
                }
                break;
            case R.id.act_room_mic_manager_rl_roll:
                if (!rollCheck.isChecked()) {
                    rollCheck.setChecked(true);
                    micMode = 2;
                }
                break;
            case R.id.common_control_right_tv:
                // An empty field keeps the previous micTime instead of reaching parseInt.
                if (!secondsInput.getText().toString().isEmpty()) {
                    micTime = Integer.parseInt(secondsInput.getText().toString());
                }
                // The minimum applies to mode 1 only. Example: lineup with 120 shows the toast and
                // stays open, while lineup with 300, or manage with 0, posts the event and
                // finishes.
                if (micMode == 1 && micTime < 300) {
                    ToastUtil.showToast(RoomMicManagerActivity.this, "发言时长不能小于300秒");
                } else {
                    EventBusManager.getInstance().post(new RoomEvent.RoomMicManager(micMode, micTime));
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Nothing is unregistered here because this activity only posts to the event bus and never
     * registers with it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
