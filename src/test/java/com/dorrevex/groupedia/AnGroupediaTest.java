/*
 * Drives AnGroupedia against a reset BackendServer through one article's lifecycle: fetch, like, a
 * duplicate like, fetch again, unlike, a duplicate unlike and a fetch of a missing article. Each
 * call gets a fresh Answer because an Answer holds only one result. The steps rely on server state
 * carried over from the steps before them.
 */
package com.dorrevex.groupedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dorrevex.Answer;
import com.dorrevex.groupedia.model.Article;
import com.obnovan.host.server.BackendServer;
import com.obnovan.host.server.GroupediaRoutes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnGroupediaTest {

    @Test
    public void getLikeAndUnlikeAnArticle() throws Exception {
        BackendServer.start();
        BackendServer.reset();
        AnGroupedia groupedia = new AnGroupedia(RuntimeEnvironment.getApplication(), "mouse_social_key");

        Answer a = new Answer();
        groupedia.getArticle("article_1", "10002", a);
        Article article = (Article) a.await();
        assertEquals("如何开一个房间", article.getTitle());
        assertEquals("新手指南", article.getWallName());
        assertEquals("小花鼠", article.getUser().getUsername());
        // This fetch counts as the first view, and the later fetch reads 2, so each getArticle
        // adds one view.
        assertEquals(1, article.getViews());
        assertFalse(article.isLiked());

        a = new Answer();
        groupedia.addLike("article_1", "10002", a);
        a.await();
        // The like is checked on the server's stored article, not only through the callback.
        assertTrue(GroupediaRoutes.article("article_1").likes.contains("10002"));
        a = new Answer();
        groupedia.addLike("article_1", "10002", a);
        a.await();
        // A second like by the same user is refused with an error instead of being counted again,
        // as the later like count of 1 confirms.
        assertEquals("already liked", a.error.getMessage());

        a = new Answer();
        groupedia.getArticle("article_1", "10002", a);
        article = (Article) a.await();
        assertTrue(article.isLiked());
        assertEquals(1, article.getLikes());
        assertEquals(2, article.getViews());

        a = new Answer();
        groupedia.removeLike("article_1", "10002", a);
        assertEquals("ok", a.await());
        a = new Answer();
        groupedia.removeLike("article_1", "10002", a);
        a.await();
        assertEquals("not liked", a.error.getMessage());

        a = new Answer();
        groupedia.getArticle("no_such_article", null, a);
        a.await();
        // An unknown article id comes back through onError with code -1 rather than as a null
        // article.
        assertEquals(-1, a.error.getErrorCode());
    }
}
