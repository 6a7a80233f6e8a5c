/*
 * Collects a feedback message and a contact string and posts them as form parameters to a report
 * address resolved through CommunityUser.getRealUrl with the application's userHandle. EmojiFilter
 * caps the content field at 200 characters, and a text watcher keeps a counter label in step with
 * its length. Confirming with empty content just closes the screen. Otherwise the request is sent
 * and the screen closes at once without waiting for the reply.
 */
package com.obnovan.mouse.page;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obnovan.mouse.MouseApplication;
import com.obnovan.mouse.R;
import com.obnovan.mouse.base.BaseActivity;
import com.obnovan.mouse.capi.CommunityUser;
import com.obnovan.utils.EmojiFilter;
import com.obnovan.utils.ToastUtil;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

public class SettingFeedbackActivity extends BaseActivity implements View.OnClickListener {

    private final String tag = "SettingFeedbackActivity";

    private TextView confirmView;

    private EditText contentEdit;
    private EditText contactEdit;
    private TextView countView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_setting_feedback);
        setCommenStatusBar();
        initView(savedInstanceState);
        initExtra();
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        setTopBarTitle("建议与反馈");
        setFinish();

        confirmView = (TextView) findViewById(R.id.act_setting_signature_confirm);
        confirmView.setOnClickListener(this);

        // Counter label, which only changes once the content text changes, so before the first
        // edit it shows whatever the layout holds.
        countView = (TextView) findViewById(R.id.act_room_welcome_tv_count);

        contentEdit = (EditText) findViewById(R.id.act_setting_feedback_et_content);
        contactEdit = (EditText) findViewById(R.id.act_setting_feedback_et_tontact);
        EmojiFilter.setMaxLength(contentEdit, 200);
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reports the new length against the same 200 used for the cap above, so typing 35
                // characters shows (35/200). The two numbers must be changed together.
                countView.setText("建议反馈内容" + "(" + s.length() + "/" + 200 + ")");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    private void initExtra() {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.act_setting_signature_confirm:
                // Only a zero-length string counts as empty, so content made of spaces is still
                // sent. The contact field is never checked and may be blank.
                if(contentEdit.getText().toString().isEmpty()){
                    finish();
                }else{
                    String url = CommunityUser.getInstance().getRealUrl(MouseApplication.userHandle,"https://app.service.example/report");
                    OkHttpUtils.post()
                            .url(url)
                            .addParams("content",contentEdit.getText().toString())
                            .addParams("contact",contactEdit.getText().toString())
                            .build().execute(new StringCallback() {
                        @Override
                        public void onResponse(String response, int id) {
                            handleResponse(response, id);
                        }

                        public void handleResponse(String response, int id) {

                        }

                        @Override
                        public void onError(Call call, Exception e, int i) {
                            // Uses the application context because the activity has usually
                            // already finished by the time the request fails.
                            ToastUtil.showToast(getApplicationContext(), "网络异常");
                        }

                    });
                    // finish runs right after the request is queued, so the callbacks above fire
                    // after this screen is gone.
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
