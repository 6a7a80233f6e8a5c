// Stand-in for the device: runs the app in Robolectric from its launcher (or one named screen), as the system would.
package com.obnovan.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnovan.host.server.BackendServer;
import com.obnovan.utils.SharedPrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The README's start command runs this: it starts the stand-in servers, then the launcher activity
 * that the manifest names (or -Dscreen=, with -Dextras=key=value,...), and then each activity that
 * a screen starts, printing every screen's class and the texts it shows. -Dlogin=phone:password
 * signs that user in first, as an earlier launch would have. The last screen is written to
 * target/last-screen.png (or -Dpng=).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer.start();
        String login = System.getProperty("login", "");
        if (login.contains(":")) {
            String[] account = login.split(":", 2);
            AppHost.signIn(account[0], account[1]);
            SharedPrefsUtil.putPreference(RuntimeEnvironment.getApplication(), "isFirstOpenApp", false);
        }
        Intent intent = firstIntent();
        Activity activity = null;
        for (int step = 0; intent != null && step < 20; step++) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(cls, intent).setup().get();
            intent = null;
            // Give the screen time for its delayed work, engine events and server replies.
            for (int wait = 0; wait < 30 && intent == null && !activity.isFinishing(); wait++) {
                AppHost.settle();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                Thread.sleep(50);
                intent = shadowOf(activity).getNextStartedActivity();
            }
            if (intent == null) {
                intent = shadowOf(activity).getNextStartedActivity();
            }
            print(activity);
            if (intent != null && intent.getComponent() == null) {
                System.out.println("  leaves the app: " + intent);
                intent = null;
            }
        }
        if (activity != null) {
            writePng(activity);
        }
    }

    private static Intent firstIntent() {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        String screen = System.getProperty("screen", "");
        Intent intent;
        if (screen.isEmpty()) {
            intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        } else {
            intent = new Intent().setComponent(new ComponentName(pkg, screen.startsWith(".") ? pkg + screen : screen));
        }
        for (String pair : System.getProperty("extras", "").split(",")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                putExtra(intent, kv[0].trim(), kv[1].trim());
            }
        }
        return intent;
    }

    /** Numbers go in as int (or long when too big), true/false as boolean, the rest as text. */
    private static void putExtra(Intent intent, String key, String value) {
        if (value.matches("-?\\d+")) {
            long number = Long.parseLong(value);
            if (number == (int) number) {
                intent.putExtra(key, (int) number);
            } else {
                intent.putExtra(key, number);
            }
        } else if (value.equals("true") || value.equals("false")) {
            intent.putExtra(key, Boolean.parseBoolean(value));
        } else {
            intent.putExtra(key, value);
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getName());
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println(texts);
    }

    private static void collect(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.append("  ").append(text.toString().trim().replace('\n', ' ')).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    private static void writePng(Activity activity) throws Exception {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("png", "target/last-screen.png"));
        file.getAbsoluteFile().getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("last screen: " + file.getAbsolutePath());
    }
}
