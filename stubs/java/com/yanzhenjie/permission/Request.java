// Stand-in for AndPermission (com.yanzhenjie.permission): one permission request being built and run.
package com.yanzhenjie.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Request implements RequestExecutor {

    private final Context context;
    private final List<String> permissions = new ArrayList<>();
    private Rationale rationale;
    private Action granted;
    private Action denied;

    Request(Context context) {
        this.context = context;
    }

    /** Adds permissions to ask for; may be called more than once. */
    public Request permission(String... names) {
        permissions.addAll(Arrays.asList(names));
        return this;
    }

    /** Shown before asking again for permissions the user denied once. */
    public Request rationale(Rationale rationale) {
        this.rationale = rationale;
        return this;
    }

    /** Called with all the requested permissions once every one is granted. */
    public Request onGranted(Action granted) {
        this.granted = granted;
        return this;
    }

    /** Called with the permissions still missing after the request. */
    public Request onDenied(Action denied) {
        this.denied = denied;
        return this;
    }

    /**
     * Granted at once when nothing is missing; otherwise shows the rationale (if the user denied
     * before) or asks the system through PermissionActivity.
     */
    public void start() {
        List<String> missing = missing();
        if (missing.isEmpty()) {
            deliver(missing);
            return;
        }
        if (rationale != null && context instanceof Activity) {
            for (String permission : missing) {
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission)) {
                    rationale.showRationale(context, missing, this);
                    return;
                }
            }
        }
        execute();
    }

    @Override
    public void execute() {
        List<String> missing = missing();
        PermissionActivity.request(context, this, missing.toArray(new String[missing.size()]));
    }

    @Override
    public void cancel() {
        deliver(missing());
    }

    /** PermissionActivity's answer: the state is read again from the system. */
    void onResult() {
        deliver(missing());
    }

    private void deliver(List<String> missing) {
        if (missing.isEmpty()) {
            if (granted != null) {
                granted.onAction(new ArrayList<>(permissions));
            }
        } else if (denied != null) {
            denied.onAction(missing);
        }
    }

    private List<String> missing() {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED
                    && !missing.contains(permission)) {
                missing.add(permission);
            }
        }
        return missing;
    }
}
