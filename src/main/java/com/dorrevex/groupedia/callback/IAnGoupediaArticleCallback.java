/*
 * AnGroupedia.getArticle hands this to a GetArticleTask run on its shared daemon pool.
 */
package com.dorrevex.groupedia.callback;

import com.dorrevex.exception.ArrownockException;
import com.dorrevex.groupedia.model.Article;

/** Outcome of fetching one article. */
public interface IAnGoupediaArticleCallback {
    void onSuccess(Article article);

    void onFailure(ArrownockException e);
}
