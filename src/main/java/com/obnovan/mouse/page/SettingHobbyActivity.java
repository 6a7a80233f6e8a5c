/*
 * Edits the user's hobby and hands it back to the calling activity as a result. The text field is
 * prefilled from the HOBBY extra and capped at 50 characters, and the top bar's right-hand text
 * acts as the confirm button.
 */
package com.obnovan.mouse.page;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obnovan.mouse.R;
import com.obnovan.mouse.base.BaseActivity;
import com.obnovan.utils.EmojiFilter;
import com.obnovan.utils.ToastUtil;

public class SettingHobbyActivity extends BaseActivity implements View.OnClickListener {

    private final String tag = "SettingHobbyActivity";

    private TextView confirmView;

    private EditText contentEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_setting_hobby);
        setCommenStatusBar();
        initView(savedInstanceState);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        setTopBarTitle("爱好");
        setFinish();

        confirmView = (TextView) findViewById(R.id.common_control_right_tv);
        confirmView.setVisibility(View.VISIBLE);
        confirmView.setText("确定");
        confirmView.setOnClickListener(this);

        contentEdit = (EditText) findViewById(R.id.act_setting_hobby_et_content);
        EmojiFilter.setMaxLength(contentEdit,50);
        // Callers must pass a HOBBY extra, since isEmpty is called on it without a null check. An
        // empty value leaves the field blank.
        String hobby = getIntent().getStringExtra("HOBBY");
        if (!hobby.isEmpty()) {
            contentEdit.setText(hobby);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.common_control_right_tv:
                // An empty entry keeps the screen open with a prompt. Otherwise the text goes back
                // under the lowercase key hobby with RESULT_OK.
                if(contentEdit.getText().toString().isEmpty()){
                    ToastUtil.showLongToast(SettingHobbyActivity.this,"请输入您的爱好");
                }else{
                    Intent intent = new Intent();
                    intent.putExtra("hobby",contentEdit.getText().toString());
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
        }
    }
}
