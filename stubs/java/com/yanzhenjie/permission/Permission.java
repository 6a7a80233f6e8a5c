// Stand-in for AndPermission (com.yanzhenjie.permission): readable names of permissions.
package com.yanzhenjie.permission;

import android.Manifest;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Permission {

    private static final Map<String, String> NAMES = new HashMap<>();

    static {
        // These names are fixed Chinese strings and the context is never read, unlike
        // AndPermission, which takes localized names from its string resources.
        NAMES.put(Manifest.permission.CAMERA, "相机");
        NAMES.put(Manifest.permission.READ_EXTERNAL_STORAGE, "存储");
        NAMES.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, "存储");
        NAMES.put(Manifest.permission.RECORD_AUDIO, "麦克风");
        NAMES.put(Manifest.permission.ACCESS_FINE_LOCATION, "位置");
        NAMES.put(Manifest.permission.ACCESS_COARSE_LOCATION, "位置");
        NAMES.put(Manifest.permission.READ_PHONE_STATE, "电话");
    }

    private Permission() {
    }

    /**
     * One name per permission group, in request order, without repeats (read and write storage
     * both give "存储"). An unknown permission shows its own last name segment.
     */
    public static List<String> transformText(Context context, List<String> permissions) {
        List<String> names = new ArrayList<>();
        for (String permission : permissions) {
            String name = NAMES.get(permission);
            if (name == null) {
                name = permission.substring(permission.lastIndexOf('.') + 1);
            }
            if (!names.contains(name)) {
                names.add(name);
            }
        }
        return names;
    }
}
