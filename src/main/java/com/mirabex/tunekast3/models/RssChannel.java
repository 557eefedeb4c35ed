/*
 * Plain holder for a channel's title, link, image title, image url and item list. The text fields
 * start empty rather than null, so they can be read before a parser sets them, unless a setter
 * stores null.
 */
package com.mirabex.tunekast3.models;

import java.util.ArrayList;
import java.util.List;

/**
 * One RSS channel: its title, link, image and items, as RssChannelParser fills them.
 */
public class RssChannel {
    private String channelTitle = "";
    private String channelLink = "";
    private String imageTitle = "";
    private String imageUrl = "";
    /**
     * Final and without a setter: items are added through the live list that getItems returns.
     */
    private final List<RssItem> items = new ArrayList<RssItem>();

    public List<RssItem> getItems() {
        return items;
    }

    public String getChannelTitle() {
        return channelTitle;
    }

    public void setChannelTitle(String channelTitle) {
        this.channelTitle = channelTitle;
    }

    public String getChannelLink() {
        return channelLink;
    }

    public void setChannelLink(String channelLink) {
        this.channelLink = channelLink;
    }

    public String getImageTitle() {
        return imageTitle;
    }

    public void setImageTitle(String imageTitle) {
        this.imageTitle = imageTitle;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
