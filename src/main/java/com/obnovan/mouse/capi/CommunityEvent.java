/*
 * Reads the int type and the data string of a native event handle, such as one from
 * Community.getEvent; the type values are listed in ConstantsCapi.
 */
package com.obnovan.mouse.capi;

public class CommunityEvent {
    private static CommunityEvent communityEvent;

    public static CommunityEvent getInstance() {
        if (communityEvent == null) {
            communityEvent = new CommunityEvent();
        }
        return communityEvent;
    }

    public native int getType(long eventId);

    public native String getData(long eventId);

}
