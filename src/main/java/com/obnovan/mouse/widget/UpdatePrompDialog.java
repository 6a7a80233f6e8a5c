/*
 * Builder collects the title, the message, two button texts with their own listeners, and
 * cancelability; show then creates a GAlertDialog from them and shows it. GAlertDialog takes one
 * click listener, so show wraps the two into one that picks by the which code. No dismiss callback
 * is passed.
 */
package com.obnovan.mouse.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 发现新版本提示框（样式同 GAlertDialog）。强制更新时不给取消按钮（setNegativeButton(null, null)）且不可取消。
 */
public class UpdatePrompDialog {

    public static class Builder {
        private final Context context;
        private String title;
        private String message;
        private String positiveText;
        private String negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        /**
         * Defaults to cancelable; false makes GAlertDialog block both the back key and outside
         * taps.
         */
        private boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * text 为 null 时没有取消按钮
         */
        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * Texts left unset are null, so a builder without setPositiveButton shows no confirm
         * button either.
         */
        public Dialog show() {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DialogInterface.OnClickListener l =
                            which == DialogInterface.BUTTON_POSITIVE ? positiveListener : negativeListener;
                    if (l != null) {
                        l.onClick(dialog, which);
                    }
                }
            };
            return new GAlertDialog(context, title, message, positiveText, negativeText, listener,
                    null, cancelable).showDialog();
        }
    }
}
