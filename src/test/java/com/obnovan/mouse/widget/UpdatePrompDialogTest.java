package com.obnovan.mouse.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import com.obnovan.mouse.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UpdatePrompDialogTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<Integer> clicks = new ArrayList<>();
    private final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            clicks.add(which);
        }
    };

    @Test
    public void forcedUpdateHasNoCancelAndIgnoresBack() {
        Dialog dialog = new UpdatePrompDialog.Builder(activity).setTitle("发现新版本").setMessage("desc")
                .setNegativeButton(null, null).setPositiveButton("立即更新", listener)
                .setCancelable(false).show();
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_g_alert_btn_negative).getVisibility());
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.dialog_g_alert_btn_positive).performClick();
        assertEquals("[" + DialogInterface.BUTTON_POSITIVE + "]", clicks.toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void optionalUpdateCanBeDeferredOrCancelled() {
        Dialog dialog = new UpdatePrompDialog.Builder(activity).setTitle("发现新版本").setMessage("desc")
                .setNegativeButton("稍后再说", listener).setPositiveButton("立即更新", listener).show();
        View negative = dialog.findViewById(R.id.dialog_g_alert_btn_negative);
        assertEquals(View.VISIBLE, negative.getVisibility());
        negative.performClick();
        assertEquals("[" + DialogInterface.BUTTON_NEGATIVE + "]", clicks.toString());
        assertFalse(dialog.isShowing());

        dialog = new UpdatePrompDialog.Builder(activity).setMessage("desc")
                .setNegativeButton("稍后再说", null).setPositiveButton("立即更新", listener).show();
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
    }
}
