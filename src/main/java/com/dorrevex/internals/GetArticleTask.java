/*
 * Fetches one article by id with a GET when run, maps the reply's response.article object into an
 * Article with its wall fields and optional author User, and hands it to the article callback.
 * Failures from the reply or from parsing go to onFailure with code -1.
 */
package com.dorrevex.internals;

import com.dorrevex.exception.ArrownockException;
import com.dorrevex.groupedia.AnGroupedia;
import com.dorrevex.groupedia.callback.IAnGoupediaArticleCallback;
import com.dorrevex.groupedia.model.Article;
import com.dorrevex.groupedia.model.User;

import java.util.Map;

import org.json.JSONObject;

public final class GetArticleTask implements Runnable {

	private AnGroupedia groupedia;
	private String articleId;
	private Map params;
	private IAnGoupediaArticleCallback callback;

	public GetArticleTask(AnGroupedia groupedia, String articleId, Map params, IAnGoupediaArticleCallback callback) {
		this.groupedia = groupedia;
		this.articleId = articleId;
		this.params = params;
		this.callback = callback;
	}

	@Override
	public final void run() {
		String r = ApiRequester.request(
				AnGroupedia.getConfig(groupedia), "v1/articles/" + articleId, "GET", AnGroupedia.getConfig(groupedia), params);
		try {
			JSONObject jsonObject = new JSONObject(r);
			JSONObject response = jsonObject.getJSONObject("response");
			if (response != null) {
				JSONObject articleObject = response.getJSONObject("article");
				String id = articleObject.optString("id");
				String title = articleObject.optString("title");
				String description = articleObject.optString("description");
				
				// Wall fields default to empty strings, so the Article gets non-null wall values
				// even when the article has no wall object.
				String wallId = "";
				String wallName = "";
				String wallCover = "";
				String wallDescription = "";
				if (articleObject.has("wall")) {
					JSONObject wallObject = articleObject.getJSONObject("wall");
					wallId = wallObject.optString("id");
					wallName =  wallObject.optString("name");
					wallCover =  wallObject.optString("cover");
					wallDescription =  wallObject.optString("description");
				}
				
				String url = articleObject.optString("url");
				String content = articleObject.optString("content");
				String cover = articleObject.optString("cover");
				long date = articleObject.optLong("date");
				// The opt getters fill absent fields with an empty string or zero, so a sparse
				// article still builds; isLiked falls back to false.
				boolean isLiked = articleObject.optBoolean("isLiked", false);
				int views = articleObject.optInt("views");
				int likes = articleObject.optInt("likes");
				
				// The author stays null when the reply has no user object, and the avatar stays
				// empty when the user has no photo.
				User user = null;
				if (articleObject.has("user")) {
					JSONObject userObject = articleObject.getJSONObject("user");
					String userId = userObject.optString("id");
					String clientId = userObject.optString("clientId");
					String username = userObject.optString("username");
					String userAvatar = "";
					if (userObject.has("photo")) {
						JSONObject photoObject = userObject.getJSONObject("photo");
						userAvatar = photoObject.optString("url");
					}
					// Only id, clientId, username and avatar URL come from the reply; the third
					// and sixth constructor arguments are null.
					user = new User(userId, clientId, null, username, userAvatar, null);
				}
				
				Article article = new Article(id, wallId, wallName, wallDescription, wallCover, title, description, url,
						content, cover, date, views, likes, isLiked, user);
				callback.onSuccess(article);
			} else {
				jsonObject = jsonObject.getJSONObject("meta");
				callback.onFailure(new ArrownockException(jsonObject.getString("message"), -1));
			}
		} catch (Exception e) {
			// A missing response or article key and malformed JSON all end here, reported with the
			// exception's message and code -1.
			callback.onFailure(new ArrownockException(e.getMessage(), e, -1));
		}
	}

}
