/*
 * Edits a room's welcome text. On open it reads the room handle from the "room_handle" preference,
 * fetches the current text from CommunityRoom and fills the editor with it when it is non-empty.
 * The edit field is capped at 100 characters, and a counter shows the length as the user types.
 * Both confirm buttons, in the top bar and on the page, reject empty input with a toast; otherwise
 * they store the text through CommunityRoom.setWelcomeText and close the screen.
 */
package com.obnovan.mouse.page;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obnovan.mouse.R;
import com.obnovan.mouse.base.BaseActivity;
import com.obnovan.mouse.capi.CommunityRoom;
import com.obnovan.mouse.capi.event.EventBusManager;
import com.obnovan.utils.EmojiFilter;
import com.obnovan.utils.Logger;
import com.obnovan.utils.SharedPrefsUtil;
import com.obnovan.utils.ToastUtil;

public class RoomWelcomActivity extends BaseActivity implements View.OnClickListener {

    private TextView confirmButton;
    private TextView signatureConfirm;
    private TextView countText;
    private EditText contentEdit;
    private String welcomeText;
    private long roomHandle;

    private final String TAG = "RoomWelcomActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_room_welcome);
        this.setCommenStatusBar();
        EventBusManager.getInstance().register(this);
        // initView has to run first because loadWelcomeText writes into contentEdit, which
        // initView looks up.
        initView(savedInstanceState);

        loadWelcomeText();
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        setTopBarTitle("家族欢迎词设置");
        setFinish();

        confirmButton = (TextView) findViewById(R.id.common_control_right_tv);
        confirmButton.setVisibility(View.VISIBLE);
        confirmButton.setText("确定");
        confirmButton.setOnClickListener(this);

        signatureConfirm = (TextView) findViewById(R.id.act_setting_signature_confirm);
        signatureConfirm.setOnClickListener(this);

        countText = (TextView) findViewById(R.id.act_room_welcome_tv_count);
        contentEdit = (EditText) findViewById(R.id.act_room_welcome_et_content);
        // The 100 here matches the "/100" shown in the counter.
        EmojiFilter.setMaxLength(contentEdit, 100);
        contentEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // The listener is attached before loadWelcomeText calls setText, so the length of
                // the filled-in text also reaches the counter. Example: a stored 12-character text
                // shows 12 out of 100 at once.
                countText.setText("字数" + "(" + s.length() + "/100)");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void loadWelcomeText(){
        // 0 when no handle is stored; the same value is used both for reading and for writing the
        // text.
        roomHandle = (Long)SharedPrefsUtil.getPreference(this,
                "room_handle",0L);
        welcomeText = CommunityRoom.getInstance().getWelcomeText(roomHandle);
        Logger.log("RoomWelcomActivity","strWelcome == " + welcomeText);
        if(welcomeText != null && !welcomeText.isEmpty()){
            contentEdit.setText(welcomeText);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.common_control_right_tv://右上角确定
                // Only the empty string is rejected. Text made only of spaces passes and is stored
                // as typed.
                if (contentEdit.getText().toString().isEmpty()) {
                    ToastUtil.showLongToast(this, "请输入您的家族欢迎词");
                } else {
                    CommunityRoom.getInstance().setWelcomeText(roomHandle,contentEdit.getText().toString());
                    ToastUtil.showToast(this, "设置成功");
                    finish();
                }
                break;
            case R.id.act_setting_signature_confirm://确定
                if (contentEdit.getText().toString().isEmpty()) {
                    ToastUtil.showLongToast(this, "请输入您的家族欢迎词");
                } else {
                    // Same checks and steps as the top-bar button, so a change to one branch needs
                    // the same change in the other.
                    CommunityRoom.getInstance().setWelcomeText(roomHandle,contentEdit.getText().toString());
                    ToastUtil.showToast(this, "设置成功");
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the register call in onCreate.
        EventBusManager.getInstance().unregister(this);
    }
}
