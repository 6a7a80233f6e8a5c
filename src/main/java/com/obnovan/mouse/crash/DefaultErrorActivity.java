/*
 * Crash screen that reads the CaocConfig from its launching intent and wires its buttons from it.
 * The restart button restarts or closes the app depending on the config. The details button opens
 * a dialog with the error text, which can be copied to the clipboard. An optional drawable
 * replaces the error image. When no config is found, the activity finishes right after setting its
 * layout.
 */
package com.obnovan.mouse.crash;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnovan.mouse.R;
import com.obnovan.mouse.base.BaseActivity;

/**
 * Default error activity that shows the stack trace and the buttons:
 * * "restart app"
 * * "copy error"
 * * "close app"

 * 缺省误差活动显示堆栈跟踪和按钮：
 * *“重新启动应用程序”
 * *“复制错误”
 * *“关闭应用程序”
 */
public final class DefaultErrorActivity extends BaseActivity {
    /**
     * Left empty; the theme, layout and buttons are all set up in onCreate.
     */
    @Override
    public void initView(Bundle savedInstanceState) {

    }
    @SuppressLint("PrivateResource")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the current theme's AppCompatTheme attributes. When the value at index 105 is
        // absent, it switches to Theme.AppCompat.Light.DarkActionBar, which works only because
        // setTheme runs before setContentView.
        TypedArray attributes = obtainStyledAttributes(R.styleable.AppCompatTheme);
        if(!attributes.hasValue(105)) {
            setTheme(R.style.Theme_AppCompat_Light_DarkActionBar);
        }
        // The TypedArray must be recycled after use, and that happens before the layout is
        // inflated.
        attributes.recycle();

        // The layout is set before the config check, so the findViewById calls below find their
        // views, and a null config still finishes with content set.
        setContentView(R.layout.customactivityoncrash_default_error_activity);

        Button restartButton = findViewById(R.id.customactivityoncrash_error_activity_restart_button);

        final CaocConfig config = CustomActivityOnCrash.getConfigFromIntent(getIntent());

        if(config == null) {
            //配置无效时结束当前活动
            finish();
        } else{
            // The button restarts only when the flag is on and a restart activity class is set.
            // For example, with isShowRestartButton true but no class, the button keeps its layout
            // text and closes the app instead.
            if(config.isShowRestartButton() && config.getRestartActivityClass() != null) {
                restartButton.setText(R.string.customactivityoncrash_error_activity_restart_app);
                restartButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CustomActivityOnCrash.restartApplication(DefaultErrorActivity.this, config);
                    }
                });
            } else{
                restartButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CustomActivityOnCrash.closeApplication(DefaultErrorActivity.this, config);
                    }
                });
            }

            Button moreInfoButton = findViewById(R.id.customactivityoncrash_error_activity_more_info_button);
            if(config.isShowErrorDetails()) {
                moreInfoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The message view is looked up on the dialog that show() returns, after
                        // the dialog's views have been created.
                        TextView textView = new AlertDialog.Builder(DefaultErrorActivity.this)
                                .setTitle(R.string.customactivityoncrash_error_activity_error_details_title)
                                .setMessage(CustomActivityOnCrash.getAllErrorDetailsFromIntent(DefaultErrorActivity.this, getIntent()))
                                .setPositiveButton(R.string.customactivityoncrash_error_activity_error_details_close, null)
                                .setNeutralButton(R.string.customactivityoncrash_error_activity_error_details_copy, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        DefaultErrorActivity.this.copyErrorToClipboard();
                                    }
                                })
                                .show()
                                .findViewById(android.R.id.message);
                        // The message view may not be found, so the text size changes only when it
                        // exists. getDimension returns pixels, hence COMPLEX_UNIT_PX.
                        if(textView != null) {
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.customactivityoncrash_error_activity_error_details_text_size));
                        }
                    }
                });
            } else{
                // With details turned off, the button is hidden entirely rather than left without
                // a listener.
                moreInfoButton.setVisibility(View.GONE);
            }

            // This is a boxed Integer, and null means no custom drawable, so the image from the
            // layout stays.
            Integer defaultErrorActivityDrawableId = config.getErrorDrawable();
            ImageView errorImageView = findViewById(R.id.customactivityoncrash_error_activity_image);
            if(defaultErrorActivityDrawableId != null) {
                // Passing the activity theme lets ResourcesCompat resolve theme attributes inside
                // the drawable.
                errorImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), defaultErrorActivityDrawableId, getTheme()));
            }
        }
    }

    private void copyErrorToClipboard() {
        // Rebuilds the error text from the intent with the same call the dialog uses, so the
        // copied text matches what is shown.
        String errorInformation = CustomActivityOnCrash.getAllErrorDetailsFromIntent(this, getIntent());

        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        //同时也处理clipboard == null
        if(clipboard != null) {
            ClipData clip = ClipData.newPlainText(getString(R.string.customactivityoncrash_error_activity_error_details_clipboard_label), errorInformation);
            clipboard.setPrimaryClip(clip);

            // The toast appears only after the clip is set, so nothing is shown when no clipboard
            // service is returned.
            Toast.makeText(DefaultErrorActivity.this, R.string.customactivityoncrash_error_activity_error_details_copied, Toast.LENGTH_SHORT).show();
        }
    }
}
