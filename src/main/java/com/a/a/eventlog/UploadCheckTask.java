/*
 * Timed check on the scheduler thread: opens EventDatabase if needed, flushes buffered events into
 * it, and starts a record upload when rows exist.
 */
package com.a.a.eventlog;

import com.analytics.sdk.util.Logger;

final class UploadCheckTask implements Runnable {
	
	private EventUploader owner = null;
	
	UploadCheckTask(EventUploader owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
        Logger.debug("checkAndUploadLog");
        
        
        if (!EventDatabase.isOpen()) {
            EventDatabase.open();
        }
        if (!EventDatabase.isOpen()) {
            Logger.error("checkAndUploadLog, database is not open!");
            return;
        }
        
        owner.flushEvents();
        
        // Both tasks that set pendingUpload run on the single scheduler thread, so this
        // check-then-submit never interleaves.
        if (EventDatabase.recordCount() != 0 && (owner.pendingUpload == null || owner.pendingUpload.isDone())) {
            owner.pendingUpload = owner.uploadExecutor.submit(new RecordUploadTask(owner));
        }

	}

}
