// Stand-in for AndPermission (com.yanzhenjie.permission): sends the user to the app's system settings.
package com.yanzhenjie.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class SettingService {

    private final Context context;

    SettingService(Context context) {
        this.context = context;
    }

    /** Opens the app's details page, where the permissions can be switched on. */
    public void execute() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** The user declined to go to the settings. */
    public void cancel() {
        // Nothing was opened, so there is nothing to undo: the denial stands.
    }
}
