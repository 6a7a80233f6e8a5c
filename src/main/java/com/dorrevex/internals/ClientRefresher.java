package com.dorrevex.internals;

/**
 * 
 * Thread that stops the connection manager and resets the client
 * 
 */
final class ClientRefresher implements Runnable {

	private ArrownockIMClient client;

	ClientRefresher(ArrownockIMClient client) {
		this.client = client;
	}

	@Override
	public final void run() {
		// The connection manager is stopped before the client is reset.
		client.connectionManager.stop();
		ArrownockIMClient.reset(client);
	}
}
