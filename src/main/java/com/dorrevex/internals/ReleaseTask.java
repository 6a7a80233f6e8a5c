/*
 * Closes the push service singleton's connection without releasing the service, unlike
 * ShutdownTask.
 */
package com.dorrevex.internals;

import com.dorrevex.push.PushService;

public final class ReleaseTask implements Runnable {
    public ReleaseTask() { }
    
    @Override
    public final void run() {
        PushService.getInstance().shutdownConnection();
    }
}
