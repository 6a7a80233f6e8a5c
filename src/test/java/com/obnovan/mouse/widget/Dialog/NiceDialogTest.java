/*
 * Builds a NiceDialog on a bare FragmentActivity. Its convert listener fills a text and wires a
 * button to dismiss the dialog, and the test checks the text, the click and the dismiss callback.
 * The main looper is idled after show and after the click, because the fragment transaction and
 * the dismissal are posted rather than run at once.
 */
package com.obnovan.mouse.widget.Dialog;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.obnovan.mouse.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NiceDialogTest {
    /**
     * Set only by the dismiss callback, so reading it at the end proves the callback ran.
     */
    private boolean dismissed;

    @Test
    public void convertListenerBindsViewsAndClickDismisses() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BaseNiceDialog dialog = NiceDialog.init()
                .setLayoutId(R.layout.dialog_update)
                .setConvertListener(new ViewConvertListener() {
                    @Override
                    public void convertView(ViewHolder holder, final BaseNiceDialog dialog) {
                        holder.setText(R.id.dialog_update_tv_message, "家族ID:7");
                        holder.setOnClickListener(R.id.dialog_update_btn, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                    }
                })
                .setOnDismissCallBack(new NiceDialog.OnDialogDismissCallBack() {
                    @Override
                    public void dismiss() {
                        dismissed = true;
                    }
                })
                .setMargin(20).setDimAmount(0.3f).setShowBottom(true)
                .show(activity.getSupportFragmentManager());
        // show() only commits a fragment transaction; until the looper runs, getDialog() has no
        // dialog to check.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(dialog.getDialog().isShowing());
        View root = dialog.getView();
        assertEquals("家族ID:7", ((TextView) root.findViewById(R.id.dialog_update_tv_message)).getText().toString());
        root.findViewById(R.id.dialog_update_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dismissed);
        // isAdded being false shows the fragment was removed, not just hidden.
        assertFalse(dialog.isAdded());
    }
}
