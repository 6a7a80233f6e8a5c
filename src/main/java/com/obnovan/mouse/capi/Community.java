/*
 * Loads the community native library and exposes its entry points: soInit calls init and then
 * turns on logging, and the event methods hand out and release native event handles.
 */
package com.obnovan.mouse.capi;

public class Community {
    private static Community community;

    static {
        // Runs once when the class is initialised, before any native method here can be bound.
        System.loadLibrary("community");
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static Community getInstance() {
        if (community == null) {
            community = new Community();
        }
        return community;
    }

    public native int enableLog(int level, int bWriteToFile);

    /**
     * Passes type 0, app_id as httpUrl, app_key as id and a fixed key to init, then calls
     * enableLog(1, 0); init's result is returned and enableLog's is dropped.
     */
    public int soInit(String app_id, String app_key) {
        int type = 0;
        String httpUrl = app_id;
        String id = app_key;
        // Same text as ConstantsCapi.API_SO_KEY but a separate literal, so changing one leaves the
        // other as it is.
        String meixi = "YOUR_API_SO_KEY";

        int result = init(type, httpUrl, id, meixi);
        enableLog(1, 0);

        return result;
    }

    public native String getVersionString();

    public native int init(int type, String httpUrl, String id, String meixi);

    public native long getEvent(long communityId);

    public native int releaseEvent(long eventId);

}
