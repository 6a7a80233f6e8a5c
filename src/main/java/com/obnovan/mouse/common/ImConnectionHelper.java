/*
 * Singleton that reports whether the IM side counts as connected, which here means UserSession
 * reports a logged-in user.
 */
package com.obnovan.mouse.common;

import android.content.Context;

import com.obnovan.mouse.im.controller.IMUserManager;
import com.obnovan.mouse.im.photo.UserSession;

public class ImConnectionHelper {

    public static ImConnectionHelper instance;
    private Context context;
    private IMUserManager userManager;


    public static ImConnectionHelper getInstance(Context c){
        // The first caller's Context is kept; later calls ignore their argument.
        if(instance==null){
            instance = new ImConnectionHelper(c);
        }
        return instance;
    }

    private ImConnectionHelper(Context c){
        this.context=c;
        userManager = IMUserManager.getInstance(c);
    }

    public boolean isConnected() {
        if (UserSession.getInstance(this.context).isLoggedIn()) {
            return true;
        }
        return false;
    }

}
