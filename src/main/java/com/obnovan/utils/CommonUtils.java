/*
 * Stateless static helpers whose only shared state is one Gson and one Random. The photo helpers
 * all resolve to one fixed folder on external storage. getPhotoFile and getCropPhotoFile therefore
 * return the same two paths on every call, and each new photo or crop overwrites the last.
 */
package com.obnovan.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.gson.Gson;
import com.obnovan.mouse.widget.GAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Small helpers shared by the screens: sizes, keyboard, files, dates, network and dialogs.
 */
public class CommonUtils {

    private static final Gson gson = new Gson();
    private static final Random random = new Random();

    public static int dipToPx(Context context, float dp) {
        // Adds 0.5 before truncating, which rounds to the nearest pixel: 3 dp at density 1.5 is
        // 4.5, plus 0.5 gives 5 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dipToPx(Context context, int dp) {
        return dipToPx(context, (float) dp);
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        // getIdentifier returns 0 when the system has no such dimension, and the result then falls
        // back to 0.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /** Height of a view measured as it would wrap its content. */
    public static int measureViewHeight(View view) {
        // UNSPECIFIED in both directions lets the view report its natural size, with no parent
        // limit applied.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        return view.getMeasuredHeight();
    }

    public static void hideKeyboard(EditText editText, Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    public static void hideKeyboardFromActivity(Activity activity) {
        // Nothing happens when no view has focus, since there is then no window token to hide the
        // keyboard from.
        View focus = activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focus != null && imm != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    private static File photoDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), "mouse");
        // Called on every lookup; an existing folder is left as it is.
        dir.mkdirs();
        return dir;
    }

    /** Where a crop writes its result. */
    public static File getCropPhotoFile() {
        return new File(photoDir(), "crop_photo.jpg");
    }

    /** Where the camera writes a new photo. */
    public static File getPhotoFile() {
        return new File(photoDir(), "photo.jpg");
    }

    /** The app's picture folder, ending with a separator. */
    public static String getImageDirectory(Context context) {
        // Falls back to the app's internal files folder when external storage is not mounted.
        File dir = isSdCardMounted() ? photoDir() : context.getFilesDir();
        return dir.getAbsolutePath() + File.separator;
    }

    public static boolean isEmpty(String text) {
        // Whitespace-only text counts as empty, as does null.
        return text == null || text.trim().length() == 0;
    }

    public static boolean isNumeric(String text) {
        // Only the digits 0 to 9 pass; a sign, a decimal point or an empty string make it false,
        // while a digit run too long for an int still passes.
        return text != null && text.matches("[0-9]+");
    }

    public static String getCurrentDate() {
        // A new formatter on each call, so no SimpleDateFormat instance is shared between threads.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
    }

    /** A random int from min to max, both included. */
    public static int randomInt(int min, int max) {
        // max must not be below min. For min 1 and max 6 the bound is 6, so nextInt gives 0 to 5,
        // which is shifted to 1 to 6. A bound of zero or less makes nextInt throw.
        return min + random.nextInt(max - min + 1);
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns 0 when the package cannot be found.
            return 0;
        }
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isSdCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static Gson getGson() {
        return gson;
    }

    /** The list without repeated items, in first-seen order. */
    public static <T> List<T> removeDuplicates(List<T> list) {
        // The LinkedHashSet drops items that are equal by equals and hashCode while keeping
        // insertion order, so [a, b, a, c] becomes [a, b, c]. The input list is left unchanged.
        return new ArrayList<T>(new LinkedHashSet<T>(list));
    }

    /**
     * Shows a two-button alert; both buttons report to listener with BUTTON_POSITIVE or
     * BUTTON_NEGATIVE.
     */
    public static Dialog showAlertDialog(Context context, CharSequence title, CharSequence message,
                                         CharSequence positive, CharSequence negative,
                                         DialogInterface.OnClickListener listener,
                                         GAlertDialog.OnDialogDismissCallBack dismissCallBack,
                                         boolean cancelable) {
        return new GAlertDialog(context, title, message, positive, negative, listener,
                dismissCallBack, cancelable).showDialog();
    }

    public static Bitmap captureView(View view) {
        // The view must already be laid out: a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Saves bitmap as share.jpg in dir. */
    public static boolean saveShareImage(Context context, Bitmap bitmap, String dir) {
        FileOutputStream out = null;
        try {
            new File(dir).mkdirs();
            out = new FileOutputStream(new File(dir, "share.jpg"));
            // Writes a JPEG at quality 90, replacing any earlier share.jpg; the result is whether
            // compress succeeded.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            Logger.e("CommonUtils", "save share image: " + e);
            return false;
        } finally {
            CloseUtils.closeQuietly(out);
        }
    }
}
