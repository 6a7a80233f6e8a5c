/*
 * Immutable value: every field is final and set once by the constructor, and each getter returns
 * the stored value unchanged. Nothing is validated, so null strings and zero counts pass through
 * exactly as the constructor received them.
 */
package com.dorrevex.groupedia.model;

/** One article of a wall, as the server answered it for the asking user (isLiked). */
public class Article {
    private final String id;
    private final String wallId;
    private final String wallName;
    private final String wallDescription;
    private final String wallCover;
    private final String title;
    private final String description;
    private final String url;
    private final String content;
    private final String cover;
    /**
     * Stored as given; this class does no unit conversion.
     */
    private final long date;
    private final int views;
    private final int likes;
    private final boolean isLiked;
    /**
     * Author as a groupedia model User; it may be null, since nothing checks it.
     */
    private final User user;

    /**
     * Ten strings come first in a fixed order, then date, views, likes, isLiked and the author.
     * Neighbouring strings such as title and description are easy to swap, and nothing here would
     * catch it.
     */
    public Article(String id, String wallId, String wallName, String wallDescription, String wallCover, String title,
            String description, String url, String content, String cover, long date, int views, int likes,
            boolean isLiked, User user) {
        this.id = id;
        this.wallId = wallId;
        this.wallName = wallName;
        this.wallDescription = wallDescription;
        this.wallCover = wallCover;
        this.title = title;
        this.description = description;
        this.url = url;
        this.content = content;
        this.cover = cover;
        this.date = date;
        this.views = views;
        this.likes = likes;
        this.isLiked = isLiked;
        this.user = user;
    }

    public String getId() {
        return id;
    }

    public String getWallId() {
        return wallId;
    }

    public String getWallName() {
        return wallName;
    }

    public String getWallDescription() {
        return wallDescription;
    }

    public String getWallCover() {
        return wallCover;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public String getContent() {
        return content;
    }

    public String getCover() {
        return cover;
    }

    public long getDate() {
        return date;
    }

    public int getViews() {
        return views;
    }

    public int getLikes() {
        return likes;
    }

    public boolean isLiked() {
        return isLiked;
    }

    public User getUser() {
        return user;
    }
}
