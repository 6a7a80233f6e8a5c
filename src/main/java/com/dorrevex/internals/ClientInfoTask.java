/*
 * Reports the agent name to the push service singleton as client info with an "AN/" prefix, so
 * agent "demo" is sent as "AN/demo".
 */
package com.dorrevex.internals;

import com.dorrevex.push.PushService;

public final class ClientInfoTask implements Runnable {
    private String agentName;
    
    public ClientInfoTask(String agentName) {
        this.agentName = agentName;
    }
    
    @Override
    public final void run() {
        String clientInfo = "AN/" + agentName;
        PushService.getInstance().updateClientInfo(clientInfo);
    }
}
