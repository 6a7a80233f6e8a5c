/*
 * Shows a short toast; Toast.makeText needs a thread with a Looper, normally the main thread.
 */
package sdk.pay.util;

import android.content.Context;
import android.widget.Toast;

public final class ToastUtil {
    private ToastUtil() {
    }

    public static void show(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
