/*
 * Opens a URL in another app by building an ACTION_VIEW intent and asking the package manager
 * which activities can handle it. The intent is pinned to the first handler whose package is in a
 * fixed preferred list, or else to the last handler returned. It is then started in a new task
 * from the held activity.
 */
package sdk.pay;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

import sdk.pay.util.Logger;

final class BrowserLauncher {
    /**
     * Used both to reach the package manager and to start the chosen activity, so it must stay
     * valid until openInBrowser returns.
     */
    private Activity activity;

    BrowserLauncher(Activity activity) {
        this.activity = activity;
    }

    void openInBrowser(String url) {
        // The url must be non-null, because trim() is called before parsing; the trim removes
        // stray whitespace that would otherwise end up in the parsed Uri.
        Uri webpage = Uri.parse(url.trim());
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, webpage);
        PackageManager pm = activity.getPackageManager();
        //寻找所有可以打开该网页的应用程序
        List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(launchBrowser, PackageManager.GET_INTENT_FILTERS);
        Logger.log(resolveInfoList.toString());
        // The first preferred package ends the loop through the break after the switch; any other
        // package is only taken if it is last, e.g. handlers [X, Y] with neither preferred pins Y.
        // If the list is empty, no class is set and the system resolves the intent itself.
        for (ResolveInfo info : resolveInfoList) {
            Logger.log(info.toString());
            switch (info.activityInfo.packageName) {
                case "com.oupeng.mini.android":
                case "com.oupeng.browser":
                case "com.qihoo.browser":
                case "com.UCMobile":
                case "com.android.chrome":
                case "com.tencent.mtt":
                case "com.opera.browser":
                case "org.mozilla.firefox":
                case "sogou.mobile.explorer":
                    launchBrowser.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                    break;
                default:
                    if (resolveInfoList.indexOf(info) == (resolveInfoList.size() - 1)) {
                        launchBrowser.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                    }
                    continue;
            }
            break;
        }
        launchBrowser.addCategory(Intent.CATEGORY_DEFAULT);
        // NEW_TASK makes the external app open in its own task rather than inside this app's back
        // stack.
        launchBrowser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(launchBrowser);
    }
}
