// Stand-in for the native methods of com.obnovan.mouse.capi.CommunityEvent (library "community"): type and JSON data of a kept event.
package com.obnovan.host.engine;

import com.obnovan.mouse.capi.CommunityEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CommunityEvent.class)
public class ShadowCommunityEvent {

    /** The EVENT_TYPE_ code, -1 for an unknown or released event. */
    @Implementation
    protected int getType(long eventId) {
        synchronized (EngineWorld.LOCK) {
            EngineWorld.Event e = EngineWorld.events.get(eventId);
            return e == null ? -1 : e.type;
        }
    }

    /** The event's JSON, "" for an event without data, null for an unknown or released event. */
    @Implementation
    protected String getData(long eventId) {
        synchronized (EngineWorld.LOCK) {
            EngineWorld.Event e = EngineWorld.events.get(eventId);
            return e == null ? null : e.data;
        }
    }
}
