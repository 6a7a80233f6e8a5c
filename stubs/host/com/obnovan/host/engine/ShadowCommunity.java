// Stand-in for the native methods of com.obnovan.mouse.capi.Community (library "community"): init, log, version and the event store.
package com.obnovan.host.engine;

import com.obnovan.mouse.capi.Community;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Community.class)
public class ShadowCommunity {

    /** Accepts any non-empty app id (httpUrl) and app key (id); meixi is the so key. */
    @Implementation
    protected int init(int type, String httpUrl, String id, String meixi) {
        synchronized (EngineWorld.LOCK) {
            if (httpUrl == null || httpUrl.isEmpty() || id == null || id.isEmpty()) {
                return -1;
            }
            EngineWorld.inited = true;
            return 0;
        }
    }

    @Implementation
    protected int enableLog(int level, int bWriteToFile) {
        synchronized (EngineWorld.LOCK) {
            EngineWorld.logLevel = level;
            return 0;
        }
    }

    @Implementation
    protected String getVersionString() {
        return "community 1.0.0 (host)";
    }

    /** The event handle of an event id: the same number while the event is kept, 0 otherwise. */
    @Implementation
    protected long getEvent(long communityId) {
        synchronized (EngineWorld.LOCK) {
            return EngineWorld.events.containsKey(communityId) ? communityId : 0;
        }
    }

    @Implementation
    protected int releaseEvent(long eventId) {
        synchronized (EngineWorld.LOCK) {
            return EngineWorld.events.remove(eventId) != null ? 0 : -1;
        }
    }
}
