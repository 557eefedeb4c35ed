/*
 * Holds one feed item's text fields, its publication date and its images. Unlike RssChannel, the
 * strings and pubDate start null until set. getImages returns the live list and setImages replaces
 * it, so addImage appends to whichever list was set last and needs that list to be non-null.
 */
package com.mirabex.tunekast3.models;

import java.util.ArrayList;
import java.util.Date;

/**
 * One item or entry of a feed with the images found for it.
 */
public class RssItem {
    /**
     * An image of an item; md5 is the url encoded, used as its cache key.
     */
    public static class ImageInfo {
        public String url;
        public String md5;
        /**
         * Stays 0 until set, as does height.
         */
        public int width;
        public int height;
        public String credit;
    }

    private String title;
    private String link;
    private String source;
    private String guid;
    private String rssUrl;
    private Date pubDate;
    /**
     * Not final, since setImages swaps it.
     */
    private ArrayList<ImageInfo> images = new ArrayList<ImageInfo>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getRssUrl() {
        return rssUrl;
    }

    public void setRssUrl(String rssUrl) {
        this.rssUrl = rssUrl;
    }

    public Date getPubDate() {
        return pubDate;
    }

    public void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
    }

    public ArrayList<ImageInfo> getImages() {
        return images;
    }

    /**
     * Keeps the caller's list itself, so later changes the caller makes to it show in this item.
     */
    public void setImages(ArrayList<ImageInfo> images) {
        this.images = images;
    }

    public void addImage(ImageInfo image) {
        images.add(image);
    }
}
