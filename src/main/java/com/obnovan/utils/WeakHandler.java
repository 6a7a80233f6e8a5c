/*
 * Subclasses implement onHandleMessage, which receives the owner only while it is still reachable.
 */
package com.obnovan.utils;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A Handler that holds its owner weakly; messages that arrive after the owner is gone are
 * dropped.
 */
public abstract class WeakHandler<T> extends Handler {

    private final WeakReference<T> owner;

    /**
     * Handler's default constructor binds to the calling thread's Looper, so this must be built on
     * a thread that has one.
     */
    public WeakHandler(T owner) {
        this.owner = new WeakReference<T>(owner);
    }

    @Override
    public void handleMessage(Message msg) {
        T target = owner.get();
        if (target != null) {
            onHandleMessage(target, msg);
        }
    }

    protected abstract void onHandleMessage(T owner, Message msg);
}
