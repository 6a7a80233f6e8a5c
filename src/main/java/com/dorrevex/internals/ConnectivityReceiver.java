/*
 * Broadcast receiver that, for any intent it gets, restarts the push service and then checks
 * connectivity, without reading the intent's action or extras.
 */
package com.dorrevex.internals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorrevex.push.PushService;

/**
 * Detect and react to the impact of device network status changes.
 */
public final class ConnectivityReceiver extends BroadcastReceiver {
    private PushService service;
    
    public ConnectivityReceiver(PushService service) {
        super();
        this.service = service;
    }
    
    @Override
    public final void onReceive(Context context, Intent intent) {
        PushService.restart(service);
        PushService.checkConnectivity(service);
    }
}
