/*
 * Edits the personal signature and returns it to the caller as a result, prefilling from the
 * SIGNATURE extra and capping the text at 100 characters.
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

public class SettingSignatureActivity extends BaseActivity implements View.OnClickListener {

    private final String tag = "SettingSignatureActivity";

    private TextView confirmView;

    private EditText contentEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_setting_signature);
        setCommenStatusBar();
        initView(savedInstanceState);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        setTopBarTitle("个性签名");
        setFinish();

        // The shared top-bar right text view is made visible and relabelled to serve as the
        // confirm button.
        confirmView = (TextView) findViewById(R.id.common_control_right_tv);
        confirmView.setVisibility(View.VISIBLE);
        confirmView.setText("确定");
        confirmView.setOnClickListener(this);

        contentEdit = (EditText) findViewById(R.id.act_setting_signature_et_content);
        EmojiFilter.setMaxLength(contentEdit,100);
        // The SIGNATURE extra must be present, because isEmpty is called on it directly.
        String signature = getIntent().getStringExtra("SIGNATURE");
        if (!signature.isEmpty()) {
            contentEdit.setText(signature);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.common_control_right_tv:
                // There is no empty check here, so confirming with a blank field returns an empty
                // signature under the lowercase key signature with RESULT_OK.
                Intent intent = new Intent();
                intent.putExtra("signature",contentEdit.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }
}
