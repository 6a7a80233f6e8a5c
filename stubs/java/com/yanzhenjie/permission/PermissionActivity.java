// Stand-in for AndPermission (com.yanzhenjie.permission): invisible screen that asks the system and reports back.
package com.yanzhenjie.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class PermissionActivity extends Activity
        implements ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String KEY_ID = "request_id";
    private static final String KEY_PERMISSIONS = "permissions";

    /** Requests waiting for their answer, by id (main thread only). */
    private static final Map<Integer, Request> pending = new HashMap<>();
    private static int nextId;

    /** Permissions denied with "never ask again", for callers without an Activity. */
    static final Set<String> neverAsk = new HashSet<>();

    static void request(Context context, Request request, String[] permissions) {
        int id = ++nextId;
        pending.put(id, request);
        Intent intent = new Intent(context, PermissionActivity.class)
                .putExtra(KEY_ID, id)
                .putExtra(KEY_PERMISSIONS, permissions);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] permissions = getIntent().getStringArrayExtra(KEY_PERMISSIONS);
        if (permissions == null || !pending.containsKey(getIntent().getIntExtra(KEY_ID, 0))) {
            finish();
            return;
        }
        // A recreated screen is still waiting for the first request's answer.
        if (savedInstanceState == null) {
            ActivityCompat.requestPermissions(this, permissions, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                neverAsk.remove(permission);
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                neverAsk.add(permission);
            }
        }
        Request request = pending.remove(getIntent().getIntExtra(KEY_ID, 0));
        finish();
        if (request != null) {
            request.onResult();
        }
    }
}
