/*
 * Posts this device's id together with the given client id to the server's report_device_id
 * endpoint, in a fire-and-forget way. No callback exists, every exception is swallowed, and the
 * connection is released in all cases.
 */
package com.dorrevex.internals;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/*
 * Thread that reports the device id of this client to the server
 */
final class DeviceIdReporter implements Runnable {
	
	private ArrownockIMClient client;
	private String clientId;
	
	DeviceIdReporter(ArrownockIMClient client, String clientId){
		this.client = client;
		this.clientId = clientId;
	}
	
	@Override
	public final void run() {
		HttpURLConnection httpUrlConnection = null;
		try {
			// The client's secure flag alone picks between https and http; host and app key come
			// from the client.
			if (client.secure) {
				URL url = new URL("https://"
						+ client.getServerAddress(client.context)
						+ "/v1/im/report_device_id.json?key="
						+ client.appKey.trim());
				httpUrlConnection = (HttpsURLConnection) url.openConnection();
			} else {
				URL url = new URL("http://"
						+ client.getServerAddress(client.context)
						+ "/v1/im/report_device_id.json?key="
						+ client.appKey.trim());
				httpUrlConnection = (HttpURLConnection) url.openConnection();
			}

			httpUrlConnection.setRequestMethod("POST");
			httpUrlConnection.setDoInput(true);
			httpUrlConnection.setDoOutput(true);

			try {
				// The device id is looked up only after the connection is configured, so a failure
				// here is swallowed by the inner catch.
				DeviceIdProvider deviceIdProvider = DeviceIdProvider.create(
						client.context, client.appKey);
				String deviceId = deviceIdProvider.getDeviceId();
				// An empty device id means nothing is written, and the opened connection is just
				// disconnected.
				if (!"".equals(deviceId)) {
					List<NameValuePair> ps = new ArrayList<NameValuePair>();
					ps.add(new BasicNameValuePair("device_id", deviceId));
					ps.add(new BasicNameValuePair("client_id", clientId));

					OutputStream os = httpUrlConnection.getOutputStream();
					BufferedWriter writer = new BufferedWriter(
							new OutputStreamWriter(os, "UTF-8"));
					// Both pairs go out as one form-encoded body built by the client's buildQuery,
					// written as UTF-8.
					writer.write(ArrownockIMClient.buildQuery(ps));
					writer.close();
					os.close();

					// Reading the response code makes the request actually complete; the code
					// itself is not checked.
					httpUrlConnection.getResponseCode();
				}
			} catch (IOException e1) {
				// failures are ignored
			}
		} catch (Exception e) {
			// failures are ignored
		} finally {
			// Runs whether the report succeeded, was skipped or threw.
			if (httpUrlConnection != null) {
				httpUrlConnection.disconnect();
			}
		}
	}

}
