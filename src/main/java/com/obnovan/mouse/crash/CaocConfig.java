/*
 * Holds the immutable options of the error screen; it is Serializable so the crash handler can put
 * it in the intent, and every field type (boolean, Integer, Class) is Serializable too.
 */
package com.obnovan.mouse.crash;

import android.app.Activity;

import java.io.Serializable;

/**
 * What the error screen offers; it travels to the screen in the crash intent.
 */
public class CaocConfig implements Serializable {

    private final boolean showRestartButton;
    private final boolean showErrorDetails;
    /** Drawable shown on the error screen; null keeps the layout's image. */
    private final Integer errorDrawable;
    private final Class<? extends Activity> restartActivityClass;

    /**
     * Package-private, so only code in this package, such as CustomActivityOnCrash.install, builds
     * it; the final fields mean the config cannot change after the crash intent carries it.
     */
    CaocConfig(boolean showRestartButton, boolean showErrorDetails, Integer errorDrawable,
               Class<? extends Activity> restartActivityClass) {
        this.showRestartButton = showRestartButton;
        this.showErrorDetails = showErrorDetails;
        this.errorDrawable = errorDrawable;
        this.restartActivityClass = restartActivityClass;
    }

    public boolean isShowRestartButton() {
        return showRestartButton;
    }

    public boolean isShowErrorDetails() {
        return showErrorDetails;
    }

    public Integer getErrorDrawable() {
        return errorDrawable;
    }

    /** The screen a restart opens; null when the app has no launcher activity. */
    public Class<? extends Activity> getRestartActivityClass() {
        return restartActivityClass;
    }
}
