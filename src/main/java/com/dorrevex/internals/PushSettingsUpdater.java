/*
 * Sends a POST to the signed_push_settings endpoint that changes one push setting for a client and
 * reports the result to an optional callback. The form body carries type, client, a current
 * timestamp, the service name and a value. It also carries an HMAC-SHA1 signature computed over a
 * canonical string of the same fields. An HTTP 200 leads to onSuccess. Anything else ends in
 * onError with code 2107 for signing failures and 2116 for other failures.
 */
package com.dorrevex.internals;

import android.util.Base64;

import com.dorrevex.exception.ArrownockException;
import com.dorrevex.im.callback.IAnIMPushNotificationSettingsCallback;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Task that sends a signed request to the server to update the push
 * notification settings of a client
 * 
 */
final class PushSettingsUpdater implements Runnable {
	private ArrownockIMClient client;

	/**
	 * Selects which setting changes and how the value is sent: 1, 2, 3 and 6 use the boolean value
	 * field, 4 and 5 use the values list.
	 */
	private int type;
	private String clientId;
	private boolean value;
	/**
	 * Read only for types 4 and 5, where each element is treated as a topic id string.
	 */
	private List values;
	private IAnIMPushNotificationSettingsCallback callback;

	PushSettingsUpdater(ArrownockIMClient client, int pushType,
			String clientId, boolean pushValue, List pushValues,
			IAnIMPushNotificationSettingsCallback callback) {
		this.client = client;
		this.type = pushType;
		this.clientId = clientId;
		this.value = pushValue;
		this.values = pushValues;
		this.callback = callback;
	}

	@Override
	public final void run() {
		HttpURLConnection httpUrlConnection = null;
		String signatureBase = null;
		String resString;
		try {
			StringBuffer params = new StringBuffer();
			params.append(client.getServerAddress(client.context));
			params.append("/v1/im/signed_push_settings.json?key="
					+ client.appKey.trim());
			if (client.secure) {
				URL url = new URL("https://" + params.toString());
				httpUrlConnection = (HttpsURLConnection) url.openConnection();
			} else {
				URL url = new URL("http://" + params.toString());
				httpUrlConnection = (HttpURLConnection) url.openConnection();
			}

			httpUrlConnection.setRequestMethod("POST");
			httpUrlConnection.setDoInput(true);
			httpUrlConnection.setDoOutput(true);

			// Millisecond timestamp with a numeric zone offset such as +0000, formatted with the
			// US locale so digits stay ASCII; the same string goes into both the body and the
			// signature.
			DateFormat nsDateFormat = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
			String date = nsDateFormat.format(new Date());
			List<NameValuePair> ps = new ArrayList<NameValuePair>();
			ps.add(new BasicNameValuePair("type", String.valueOf(type)));
			ps.add(new BasicNameValuePair("client", clientId));
			ps.add(new BasicNameValuePair("date", date));
			ps.add(new BasicNameValuePair("service", "anpush"));

			// types 1, 2, 3 and 6 carry a boolean value, types 4 and 5 a list
			switch (type) {
			case 1:
			case 2:
			case 3:
			case 6:
				ps.add(new BasicNameValuePair("value", String.valueOf(value)));
				// The signature string is the path followed directly by the fields in alphabetical
				// order (client, date, key, service, type, value). For type 1 with value true it
				// ends in "&type=1&value=true".
				signatureBase = "/v1/im/signed_push_settings.json" + "client="
						+ clientId + "&date=" + date + "&key="
						+ client.appKey + "&service=anpush" + "&type=" + type
						+ "&value=" + value;
				break;
			case 4:
			case 5:
				StringBuffer blockListValue = new StringBuffer();
				for (String topicId : (List<String>) values) {
					// Each topic id is followed by a comma; the trailing one is cut below, so
					// ["a","b"] gives "a,b,", which becomes "a,b", and an empty list leaves "".
					blockListValue.append(topicId).append(",");
				}
				String block_list = "";
				if (blockListValue.length() > 1) {
					block_list = blockListValue.substring(0,
							blockListValue.length() - 1);
				}
				ps.add(new BasicNameValuePair("value", block_list));
				signatureBase = "/v1/im/signed_push_settings.json" + "client="
						+ clientId + "&date=" + date + "&key="
						+ client.appKey + "&service=anpush" + "&type=" + type
						+ "&value=" + block_list;
				break;
			// Any other type leaves signatureBase null, so the signing step throws and the
			// callback gets code 2107.
			default:
				break;
			}
			try {
				String secret = "YOUR_SIGNING_SECRET";
				SecretKeySpec signingKey = new SecretKeySpec(secret.getBytes(),
						"HmacSHA1");
				Mac mac = Mac.getInstance("HmacSHA1");
				mac.init(signingKey);
				// The HMAC is taken over the default-charset bytes of the signature string and
				// sent Base64-encoded without line breaks.
				byte[] byteHMAC = mac.doFinal(signatureBase.getBytes());
				String sig = Base64.encodeToString(byteHMAC,
						Base64.NO_WRAP);
				ps.add(new BasicNameValuePair("signature", sig));
			} catch (Exception e) {
				// Every signing failure, including an unknown algorithm or a null signature
				// string, is reported as code 2107.
				throw new ArrownockException(e.getMessage(), 2107);
			}

			OutputStream os = httpUrlConnection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(os, "UTF-8"));
			writer.write(ArrownockIMClient.buildQuery(ps));
			writer.close();
			os.close();

			// Only 200 counts as success; the body is read but not inspected before onSuccess.
			int code = httpUrlConnection.getResponseCode();
			if (code == 200) {
				BufferedInputStream is = new BufferedInputStream(
						httpUrlConnection.getInputStream());
				resString = ArrownockIMClient.readStream(is);

				if (callback != null) {
					callback.onSuccess();
				}
			} else {
				BufferedInputStream is = new BufferedInputStream(
						httpUrlConnection.getErrorStream());
				resString = ArrownockIMClient.readStream(is);
				// On error the server's meta.message becomes the exception text; a body that is
				// not valid JSON gives the parser's message instead, both with code 2116.
				try {
					JSONObject responseJson = new JSONObject(resString);
					JSONObject metaJson = responseJson.getJSONObject("meta");
					throw new ArrownockException(
							metaJson.getString("message"), 2116);
				} catch (JSONException e) {
					throw new ArrownockException(e.getMessage(), 2116);
				}
			}
		} catch (Exception e) {
			// Exceptions thrown above keep their own code, while I/O and runtime failures are
			// wrapped with code 2116.
			if (e instanceof ArrownockException) {
				if (callback != null) {
					callback.onError((ArrownockException) e);
				}
			} else {
				if (callback != null) {
					callback.onError(new ArrownockException(e.getMessage(),
							2116));
				}
			}
		} finally {
			if (httpUrlConnection != null) {
				httpUrlConnection.disconnect();
			}
		}
	}

}
