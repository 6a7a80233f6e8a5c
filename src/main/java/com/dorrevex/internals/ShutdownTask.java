/*
 * Closes the push service singleton's connection first, then calls PushService.release.
 */
package com.dorrevex.internals;

import com.dorrevex.push.PushService;

public final class ShutdownTask implements Runnable {
    
    public ShutdownTask() { }
    
    @Override
    public final void run() {
        PushService.getInstance().shutdownConnection();
        PushService.release();
    }
}
