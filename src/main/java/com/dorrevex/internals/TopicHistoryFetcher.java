/*
 * Fetches a topic's stored messages with a single HTTP GET to the history endpoint and turns the
 * JSON reply into AnIMMessage objects for the callback. The query string is built from the app
 * key, topic, optional user, limit and timestamp. Text messages and their string custom data are
 * decoded with TextCodec and binary payloads with BinaryCodec. Every failure reaches onError as an
 * ArrownockException, mostly with code 2116. The connection is always disconnected at the end.
 */
package com.dorrevex.internals;

import com.dorrevex.exception.ArrownockException;
import com.dorrevex.im.AnIMMessage;
import com.dorrevex.im.AnIMMessageType;
import com.dorrevex.im.callback.IAnIMHistoryCallback;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Task that fetches the history messages of a topic from the server.
 * 
 */
final class TopicHistoryFetcher implements Runnable {

	private ArrownockIMClient client;

	private String appKey;
	private String topicId;
	private String userId;
	/**
	 * Only sent when positive, so zero or a negative value lets the server choose how many
	 * messages come back.
	 */
	private int limit;
	/**
	 * Only sent when positive; zero or a negative value leaves the time bound out of the query.
	 */
	private long timestamp;
	private IAnIMHistoryCallback callback;

	TopicHistoryFetcher(ArrownockIMClient client, String appKey,
			String topicId, String me, int limit, long timestamp,
			IAnIMHistoryCallback callback) {
		this.client = client;
		this.appKey = appKey;
		this.topicId = topicId;
		this.userId = me;
		this.limit = limit;
		this.timestamp = timestamp;
		this.callback = callback;
	}

	@Override
	public final void run() {
		HttpURLConnection httpUrlConnection = null;
		try {
			StringBuffer params = new StringBuffer();
			params.append(client.getServerAddress(client.context));
			params.append("/v1/im/topics/history.json?" + "key="
					+ appKey.trim());
			params.append("&topic_id=" + topicId);
			params.append("&sdk=true");
			// A null user simply omits the me parameter.
			if (userId != null){
				params.append("&me=" + userId);
			}
			params.append("&device_type=mobile");
			if (limit > 0){
				params.append("&limit=" + limit);
			}
			if (timestamp > 0){
				params.append("&timestamp=" + timestamp);
			}
			params.append("&b=1");
			if (client.secure) {
				URL url = new URL("https://" + params.toString());
				httpUrlConnection = (HttpsURLConnection) url.openConnection();
			} else {
				URL url = new URL("http://" + params.toString());
				httpUrlConnection = (HttpURLConnection) url.openConnection();
			}
			// Values are appended to the URL as given, without URL-encoding.
			httpUrlConnection.connect();
			int code = httpUrlConnection.getResponseCode();
			String resString;
			JSONObject responseJson;
			JSONObject metaJson;
			if (code == 200) {
				BufferedInputStream jsonIs = new BufferedInputStream(
						httpUrlConnection.getInputStream());
				resString = ArrownockIMClient.readStream(jsonIs);
				try {
					responseJson = new JSONObject(resString);
					JSONObject dataJson = responseJson.getJSONObject("response");
					metaJson = responseJson.getJSONObject("meta");

					// getJSONObject throws rather than returning null, so a missing response
					// object is reported through the JSONException path with code 2116.
					if (dataJson == null) {
						throw new ArrownockException(
								"Unable to get full topic history. ", 2110);
					}

					// A missing messages array yields null here, and the loop then fails with a
					// runtime exception that is reported as code 2116.
					JSONArray jsonArray = dataJson.optJSONArray("messages");

					List<AnIMMessage> resultArr = new ArrayList<AnIMMessage>();
					for (int index = 0; index < jsonArray.length(); index++) {
						JSONObject json = jsonArray.getJSONObject(index);
						if (json != null) {
							final String contentType = json
									.optString("content_type");
							final String msgId = json.optString("msg_id");
							// These locals shadow the topicId and timestamp fields, so each
							// message keeps its own topic and time, not the request's.
							final String topicId = json.optString("topic_id");
							final String from = json.optString("from");
							final String msg = json.optString("message");
							final long timestamp = json.optLong("timestamp");
							final JSONObject customData = json
									.optJSONObject("customData");
							Map<String, String> customDataMap = null;
							if (customData != null) {
								// String custom-data values are decoded with TextCodec; numbers,
								// booleans and nested values are stored as their String.valueOf
								// text.
								Iterator<?> keys = customData.keys();
								// decode string values

								customDataMap = new HashMap<String, String>();
								while (keys.hasNext()) {
									String key = (String) keys.next();
									Object value = customData.get(key);
									if (value != null
											&& value instanceof String) {
										customDataMap.put(key,
												TextCodec.decode((String) value));
									} else {
										try {
											customDataMap.put(key,
													String.valueOf(value));
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
							}

							// Only "text" and "binary" messages are kept; any other content type
							// is skipped without error.
							if ("text".equals(contentType)) {
								AnIMMessage textMessage = new AnIMMessage(
										AnIMMessageType.AnIMTextMessage,
										msgId, topicId,
										TextCodec.decode(msg), null, null, from,
										null, timestamp, customDataMap);
								resultArr.add(textMessage);
							} else if ("binary".equals(contentType)) {
								final String fileType = json.optString("fileType");
								byte[] data = null;
								// An empty or missing binary payload leaves data null instead of
								// decoding an empty string.
								if (msg != null && msg.length() > 0) {
									data = BinaryCodec.decode(msg);
								}
								AnIMMessage binaryMessage = new AnIMMessage(
										AnIMMessageType.AnIMBinaryMessage,
										msgId, topicId, null, data, fileType,
										from, null, timestamp, customDataMap);
								resultArr.add(binaryMessage);
							}

						}
					}

					if (callback != null) {
						// All parsed messages are delivered in one call, with -1 as the second
						// argument.
						callback.onSuccess(resultArr, -1);
					}
				} catch (JSONException e) {
					throw new ArrownockException(e.getMessage(), 2116);
				}
			} else {
				// Non-200 replies are read from the error stream, and the server's meta.message
				// becomes the exception text with code 2116.
				BufferedInputStream jsonIs = new BufferedInputStream(
						httpUrlConnection.getErrorStream());
				resString = ArrownockIMClient.readStream(jsonIs);
				try {
					responseJson = new JSONObject(resString);
					metaJson = responseJson.getJSONObject("meta");
					throw new ArrownockException(
							metaJson.getString("message"), 2116);
				} catch (JSONException e) {
					throw new ArrownockException(e.getMessage(), 2116);
				}
			}
		} catch (ArrownockException e) {
			if (callback != null) {
				callback.onError(e);
			}
		} catch (IOException e) {
			if (callback != null) {
				callback.onError(new ArrownockException(e.getMessage(),
						2116));
			}
		} catch (Exception e) {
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
