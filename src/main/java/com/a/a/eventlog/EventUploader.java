/*
 * Buffers LogEvent JSON in memory and, on one scheduler thread, writes it into EventDatabase as
 * "userEvent" records, then hands stored records to a one-thread upload executor. addEvent appends
 * under the static lock and queues an UploadTask, while UploadCheckTask repeats the same
 * flush-and-submit on its timer. flushEvents empties the buffer after writing, so each buffered
 * event is written at most once.
 */
package com.a.a.eventlog;

import com.analytics.sdk.event.LogEvent;
import com.analytics.sdk.util.Logger;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Buffers events in memory and moves them into EventDatabase from one scheduler thread. Checks run
 * every 30 s and heartbeats every 60 s, each first firing one period after construction, until
 * destroy.
 */
public final class EventUploader {
	/**
	 * Static, so every EventUploader instance shares it; it guards appending to, reading and
	 * replacing events.
	 */
	private static final Object lock = new Object();
	
	private ScheduledExecutorService scheduler = null;
	/**
	 * One thread, so at most one RecordUploadTask runs at a time.
	 */
	ExecutorService uploadExecutor = null;
	/**
	 * Last submitted upload; a new one is submitted only when this is null or done.
	 */
	Future pendingUpload = null;
	
	private JSONArray events = null;
	
	/**
	 * Starts off; HeartbeatTask reads it on each tick.
	 */
	boolean heartbeatEnable = false;
	
	public EventUploader() {
		events = new JSONArray();
		
		scheduler = Executors.newSingleThreadScheduledExecutor();
		// Fixed delay counts from the end of one run, so a slow run pushes later checks back.
		scheduler.scheduleWithFixedDelay(new UploadCheckTask(this),30,
				30, TimeUnit.SECONDS);
		
		scheduler.scheduleWithFixedDelay(new HeartbeatTask(this),60,60,TimeUnit.SECONDS);
		
		uploadExecutor = Executors.newSingleThreadExecutor();

	}
    
    /**
     * Logs and drops the record when the database is not open.
     */
    private synchronized void addRecord(String type, String jobj) {
        if (!EventDatabase.isOpen()) {
            Logger.error("addRecordToDataBase, database init failed!");
            return;
        }
        
        EventDatabase.insertRecord(type,toUtf8Bytes(jobj));
    }
    

    
    /**
     * Returns null for null input; UTF-8 is a standard charset, so the catch is not expected to
     * run.
     */
    private static byte[] toUtf8Bytes(String src) {
        byte[] retVal = null;
        try {
            if (src != null) {
                retVal = src.getBytes("UTF-8");
            }
        } catch (UnsupportedEncodingException ex) {

        }
        return retVal;
    }
    
    /**
     * Writing and replacing both happen inside the lock, so addEvent cannot append between them
     * and lose an event. With three buffered events: three addRecord calls, then an empty buffer.
     * A JSONException skips only that index.
     */
    final void flushEvents() {
    	if (events ==null) {
    		return;
    	}
    	
    	synchronized(lock) {
    		for(int i=0;i<events.length();i++) {
    			try {
    				addRecord("userEvent", events.get(i).toString());
    			}catch(JSONException ex) {
    				Logger.logException(ex);
    			}
    		}
    		
    		events = new JSONArray();
    	}
    }
    
	public final void destroy() {
		Logger.debug("destroy...");
		
		// Flushed first so buffered events reach the database; shutdown still runs already queued
		// tasks.
		flushEvents();
		scheduler.shutdown();
		uploadExecutor.shutdown();
	}
	

	public final void addEvent(LogEvent event) {
		if (events == null) {
			return;
		}
		
		synchronized(lock) {
			events.put(event.toJson());
			// Queues a flush per event instead of waiting for the next timed check; on the single
			// thread these runs happen one after another.
			scheduler.execute(new UploadTask(this));
		}
	}

	public final void disableHeartbeat() {
		heartbeatEnable = false;
	}
	
	public final void enableHeartbeat() {
		heartbeatEnable = true;
	}
}
