// Stand-in for AndPermission (com.yanzhenjie.permission): the callback of a permission request.
package com.yanzhenjie.permission;

import java.util.List;

public interface Action {
    /** Called with the requested permissions (granted) or the ones still missing (denied). */
    void onAction(List<String> permissions);
}
