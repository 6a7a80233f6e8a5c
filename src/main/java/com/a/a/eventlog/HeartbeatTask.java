/*
 * Runs on the EventUploader scheduler and, only while heartbeats are enabled, adds a
 * HeartbeatEvent through addEvent.
 */
package com.a.a.eventlog;

import android.content.Context;

import com.analytics.sdk.AppSdk;
import com.analytics.sdk.event.HeartbeatEvent;
import com.analytics.sdk.util.Logger;

final class HeartbeatTask implements Runnable {
	private EventUploader owner = null;
	
	HeartbeatTask(EventUploader owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		if (owner.heartbeatEnable == true) {
			Logger.debug("send heartbeat event");
			
	        Context mContext = AppSdk.getInstance().getContext();
	        
	        // With no SDK context yet, this tick is skipped and the next one tries again.
	        if (mContext == null) {
	            return;
	        }
	        
	        owner.addEvent(new HeartbeatEvent(mContext));
		}
	}
}
