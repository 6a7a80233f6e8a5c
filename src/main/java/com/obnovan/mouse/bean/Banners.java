/*
 * A read-only pair of strings: the banner's image and its link.
 */
package com.obnovan.mouse.bean;

/**
 * One entry of banner.json: [{image,link}].
 */
public class Banners {
    private String image;
    private String link;

    public String getImage() {
        return image;
    }

    public String getLink() {
        return link;
    }
}
