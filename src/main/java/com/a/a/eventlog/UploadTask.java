/*
 * Same open, flush and submit steps as the timed check, queued once per addEvent so new events
 * reach the database sooner.
 */
package com.a.a.eventlog;

import com.analytics.sdk.util.Logger;

final class UploadTask implements Runnable {
	private EventUploader owner = null;
	
	UploadTask(EventUploader owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
        Logger.debug("checkAndUploadLog");
        
        
        if (!EventDatabase.isOpen()) {
            EventDatabase.open();
        }
        // Returning before the flush leaves events buffered for a later run.
        if (!EventDatabase.isOpen()) {
            Logger.error("checkAndUploadLog, database is not open!");
            return;
        }
        
        owner.flushEvents();
        
        if (EventDatabase.recordCount() != 0 && (owner.pendingUpload == null || owner.pendingUpload.isDone())) {
            owner.pendingUpload = owner.uploadExecutor.submit(new RecordUploadTask(owner));
        }
	}
}
