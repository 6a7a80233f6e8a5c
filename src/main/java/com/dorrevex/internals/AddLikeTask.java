/*
 * Sends a POST to the article's like-add path when run, parses the JSON reply and reports the
 * outcome through the common callback: onSuccess when meta.code is 200, otherwise onFailure with
 * the server's message.
 */
package com.dorrevex.internals;

import com.dorrevex.exception.ArrownockException;
import com.dorrevex.groupedia.AnGroupedia;
import com.dorrevex.groupedia.callback.IAnGoupediaCommonCallback;

import java.util.Map;

import org.json.JSONObject;

public final class AddLikeTask implements Runnable {

	private AnGroupedia groupedia;
	private String articleId;
	private Map params;
	private IAnGoupediaCommonCallback callback;

	public AddLikeTask(AnGroupedia groupedia, String articleId, Map params, IAnGoupediaCommonCallback callback) {
		this.groupedia = groupedia;
		this.articleId = articleId;
		this.params = params;
		this.callback = callback;
	}

	@Override
	public final void run() {
		String r = ApiRequester.request(
				AnGroupedia.getConfig(groupedia), "v1/likes/" + articleId + "/add", "POST", AnGroupedia.getConfig(groupedia), params);
		try {
			JSONObject jsonObject = new JSONObject(r);
			JSONObject meta = jsonObject.getJSONObject("meta");
			// Only an exact 200 in meta.code counts as success; any other code passes meta.message
			// on with error code -1.
			if (meta.getInt("code") == 200) {
				callback.onSuccess();
			} else {
				callback.onFailure(new ArrownockException(meta.getString("message"), -1));
			}
		} catch (Exception e) {
			// Malformed JSON or a missing meta, code or message key ends here, so the callback is
			// still told of the failure, wrapping the cause with code -1.
			callback.onFailure(new ArrownockException(e.getMessage(), e, -1));
		}
	}

}
