/*
 * Reads RSS and Atom feeds into an RssChannel in two independent ways: a streaming pass with
 * XmlPullParser that collects only item or entry elements, and a DOM pass that also fills the
 * channel's title, link and image. The streaming pass is a state machine. Flags mark whether it is
 * inside an item and inside a tracked child tag, text and attributes build up in one reused
 * InternalRssItem, and each item or entry end tag turns that buffer into an RssItem that is then
 * cleared. Both entry points append to channel.getItems(), stop at the caller's item limit, and
 * catch and log every exception, so a failed parse keeps the items already added. The class has no
 * fields, so calls share no state.
 */
package com.mirabex.tunekast3.parsers;

import android.net.Uri;
import android.text.TextUtils;

import com.mirabex.tunekast3.models.RssChannel;
import com.mirabex.tunekast3.models.RssItem;
import com.mirabex.tunekast3.models.RssItem.ImageInfo;
import com.axhive.logging.LogFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RssChannelParser {

    /**
     * Values of tagState, naming which child element of the current item the streaming loop is
     * inside; the switch picks its handling by these, and the numbers matter only in being
     * distinct.
     */
    private static final int INTAG_RSS_TITLE = 0;
    private static final int INTAG_RSS_LINK = 1;
    private static final int INTAG_RSS_DESCRIPTION = 2;
    private static final int INTAG_RSS_IMAGE = 3;
    private static final int INTAG_RSS_MEDIA_THUMBNAIL = 4;
    private static final int INTAG_RSS_MEDIA_THUMBNAIL_KEYWORDS = 5;
    private static final int INTAG_RSS_SOURCE = 6;
    private static final int INTAG_RSS_GUID = 7;
    private static final int INTAG_ATOM_LINK = 8;
    private static final int INTAG_ATOM_CONTENT = 9;
    private static final int INTAG_ATOM_SUMMARY = 10;

    /**
     * Only logs a warning and returns. The streaming loop calls it on unexpected events and keeps
     * going, so a malformed element never stops the parse; the loop state is simply left as it
     * was.
     */
    private void logIncorrectTag(String tagIWait, String place) {
        LogFactory.get().w(RssChannelParser.class, "Document problem. Wait " + tagIWait + ", state: "
            + place);
    }

    /**
     * Null-safe trim applied to every text and attribute the streaming parser keeps. Null becomes
     * "", and whitespace-only text between tags trims to "", so appending it changes nothing.
     */
    private String notNullT(String v) {
        return v == null ? "" : v.trim();
    }

    /**
     * Streams the feed from in and appends at most maxItemCount items to channel; channel-level
     * elements outside item or entry are skipped. channelLink only supplies the base against which
     * toRssItem resolves relative image URLs. With maxItemCount zero or below the loop body never
     * runs and nothing is added.
     */
    public void parserChannelFromStream(InputStream in, String channelLink, RssChannel channel, int maxItemCount) {
        try {
            String base_href_path = "";
            try {
                Uri parsed = Uri.parse(channelLink);
                List<String> pathSegments = parsed.getPathSegments();
                String path = "";
                // Stops one segment short so the last one is dropped; a link with one path segment
                // or none gives an empty path and a base of just scheme, host and "/".
                for (int i = 0; i < pathSegments.size() - 1; i++) {
                    path += pathSegments.get(i) + "/";
                }
                base_href_path = parsed.getScheme() + "://" + parsed.getHost()
                    + (parsed.getPort() != -1 ? (":" + parsed.getPort()) : "") + "/"
                    + path;
            } catch (Exception e) {
                // keep the empty base path
            }

            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            // A null encoding lets the parser take it from the XML declaration (UTF-8 without one).
            parser.setInput(in, null);

            // Right after setInput the event is START_DOCUMENT, so the first pass does nothing but
            // advance.
            int event = parser.getEventType();

            int itemCount = 0;

            // itemStarted is true between an item or entry start tag and its end tag. tagStarted
            // means a tracked child element is open, with tagState saying which. While it is set
            // the switch gets every event, so an item end tag counts only after the child has
            // closed.
            boolean itemStarted = false;
            boolean tagStarted = false;
            int tagState = INTAG_RSS_TITLE;

            // One buffer serves every item; it is cleared when an item opens and again right after
            // it is converted.
            InternalRssItem internalItem = new InternalRssItem();

            // Ends at end of document or once maxItemCount items have been added, leaving the rest
            // of the stream unread.
            while (event != XmlPullParser.END_DOCUMENT && itemCount < maxItemCount) {
                // false keeps the current event for the next pass
                boolean normalFlow = true;

                if (itemStarted) {
                    if (tagStarted) {
                        // The cases test parser.getEventType() and not event, because some cases
                        // advance the parser themselves; event is refreshed by parser.next() at
                        // the bottom of the pass.
                        switch (tagState) {
                        // Each TEXT event is trimmed before it is appended, so if the title
                        // arrives as more than one text event, spaces at their edges are lost:
                        // "Foo " then " Bar" gives "FooBar". Only the matching end tag closes the
                        // child; any other event is logged and tagStarted stays set.
                        case INTAG_RSS_TITLE:
                            if (parser.getEventType() == XmlPullParser.TEXT) {
                                internalItem.title += notNullT(parser.getText());
                            } else if (parser.getEventType() == XmlPullParser.END_TAG
                                && "title".equalsIgnoreCase(parser.getName())) {
                                tagStarted = false;
                            } else {
                                logIncorrectTag("</title>", parser.getPositionDescription());
                            }
                            break;
                        case INTAG_RSS_LINK:
                            if (parser.getEventType() == XmlPullParser.TEXT) {
                                internalItem.link += notNullT(parser.getText());
                            } else if (parser.getEventType() == XmlPullParser.END_TAG
                                && "link".equalsIgnoreCase(parser.getName())) {
                                tagStarted = false;
                            } else {
                                logIncorrectTag("</link>", parser.getPositionDescription());
                            }
                            break;
                        // Besides the end tag, an empty source start tag also ends the child. The
                        // start-tag branch already leaves tagStarted false for a self-closing
                        // source, so normally only the end tag arrives here; guid below works the
                        // same way.
                        case INTAG_RSS_SOURCE:
                            if (parser.getEventType() == XmlPullParser.TEXT) {
                                internalItem.source += notNullT(parser.getText());
                            } else if ((parser.getEventType() == XmlPullParser.END_TAG && "source"
                                .equalsIgnoreCase(parser.getName()))
                                || (parser.isEmptyElementTag() && "source"
                                    .equalsIgnoreCase(parser.getName()))) {
                                tagStarted = false;
                            } else {
                                logIncorrectTag("</source>", parser.getPositionDescription());
                            }
                            break;
                        case INTAG_RSS_GUID:
                            if (parser.getEventType() == XmlPullParser.TEXT) {
                                internalItem.guid += notNullT(parser.getText());
                            } else if ((parser.getEventType() == XmlPullParser.END_TAG && "guid"
                                .equalsIgnoreCase(parser.getName()))
                                || (parser.isEmptyElementTag() && "guid"
                                    .equalsIgnoreCase(parser.getName()))) {
                                tagStarted = false;
                            } else {
                                logIncorrectTag("</guid>", parser.getPositionDescription());
                            }
                            break;
                        // The collected text is compared with "image", ignoring case, in toRssItem
                        // to accept a thumbnail whose URL has no image extension.
                        case INTAG_RSS_MEDIA_THUMBNAIL_KEYWORDS:
                            if (parser.getEventType() == XmlPullParser.TEXT) {
                                internalItem.mediaThumbnailKeyWorkds += notNullT(parser.getText());
                            } else if (parser.getEventType() == XmlPullParser.END_TAG
                                && "media:keywords".equalsIgnoreCase(parser.getName())) {
                                tagStarted = false;
                            } else {
                                logIncorrectTag("</media:keywords>", parser.getPositionDescription());
                            }
                            break;
                        // Two shapes are accepted: the URL as direct text of the image element,
                        // which is appended, or a nested url child. For the nested form the first
                        // START_TAG seen here starts a walk up to the image end tag, and the text
                        // right after each url start tag replaces imageUrl, so the last url wins.
                        case INTAG_RSS_IMAGE:
                            if (parser.getEventType() == XmlPullParser.TEXT) {
                                internalItem.imageUrl += notNullT(parser.getText());
                            } else if ((parser.getEventType() == XmlPullParser.END_TAG && "image"
                                .equalsIgnoreCase(parser.getName()))
                                || (parser.isEmptyElementTag() && "image"
                                    .equalsIgnoreCase(parser.getName()))) {
                                tagStarted = false;
                            } else if (parser.getEventType() == XmlPullParser.START_TAG) {
                                // The walk leaves the parser on the image end tag, and the
                                // parser.next() at the bottom of the pass steps past it.
                                while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                                    if (parser.getEventType() == XmlPullParser.END_TAG
                                        && "image".equalsIgnoreCase(parser.getName())) {
                                        break;
                                    }
                                    if (parser.getEventType() == XmlPullParser.START_TAG
                                        && "url".equalsIgnoreCase(parser.getName())) {
                                        if (parser.next() == XmlPullParser.TEXT) {
                                            internalItem.imageUrl = notNullT(parser.getText());
                                        }
                                    }
                                    parser.next();
                                }

                                tagStarted = false;
                            } else {
                                logIncorrectTag("</image>", parser.getPositionDescription());
                            }
                            break;
                        // Reached on a second pass over the same start tag, because the start-tag
                        // branch set normalFlow to false. A missing or non-numeric width or height
                        // makes parseInt throw, and both become -1: width="120" with no height
                        // gives -1 by -1.
                        case INTAG_RSS_MEDIA_THUMBNAIL:
                            if (parser.getEventType() == XmlPullParser.START_TAG) {
                                String thumbnailUrl = notNullT(parser.getAttributeValue(
                                    null, "url"));
                                String widthS = parser.getAttributeValue(null, "width");
                                String heightS = parser.getAttributeValue(null, "height");

                                internalItem.mediaThumbnailUrl = thumbnailUrl;
                                try {
                                    internalItem.mediaThumbnailWidth = Integer.parseInt(widthS);
                                    internalItem.mediaThumbnailHeight = Integer.parseInt(heightS);
                                } catch (Exception e) {
                                    internalItem.mediaThumbnailWidth = internalItem.mediaThumbnailHeight = -1;
                                }

                                // A self-closing thumbnail finishes here; otherwise the loop waits
                                // for its end tag and logs any text or nested tags before it.
                                tagStarted = !parser.isEmptyElementTag();
                            } else if (parser.getEventType() == XmlPullParser.END_TAG
                                && "media:thumbnail".equalsIgnoreCase(parser.getName())) {
                                tagStarted = false;
                            } else {
                                logIncorrectTag("</media:thumbnail>", parser.getPositionDescription());
                            }
                            break;
                        // next() reports CDATA as TEXT and resolves entities, so escaped markup
                        // such as &lt;img src="..."&gt; is stored here as a real img tag that
                        // toRssItem later searches.
                        case INTAG_RSS_DESCRIPTION:
                            if (parser.getEventType() == XmlPullParser.TEXT) {
                                internalItem.description += notNullT(parser.getText());
                            } else if (parser.getEventType() == XmlPullParser.END_TAG
                                && "description".equalsIgnoreCase(parser.getName())) {
                                tagStarted = false;
                            } else {
                                logIncorrectTag("</description>", parser.getPositionDescription());
                            }
                            break;
                        // Second pass over a self-closing link. Only a link with no rel or with
                        // rel="alternate" sets the item link, so a link with rel="enclosure" is
                        // ignored, and when several qualify the last one wins.
                        case INTAG_ATOM_LINK:
                            if (parser.getEventType() == XmlPullParser.START_TAG) {
                                String href = notNullT(parser.getAttributeValue(null,
                                    "href"));
                                String rel = notNullT(parser.getAttributeValue(null, "rel"));

                                if (TextUtils.isEmpty(rel) || "alternate".equalsIgnoreCase(rel)) {
                                    internalItem.link = href;
                                }

                                // The start-tag branch picks this state only for self-closing
                                // links, so this test normally succeeds and the child ends in the
                                // same pass.
                                if (parser.isEmptyElementTag()) {
                                    tagStarted = false;
                                } else {
                                    logIncorrectTag("atom : <link/>", parser
                                        .getPositionDescription());
                                }
                            } else {
                                logIncorrectTag("</link>", parser.getPositionDescription());
                            }
                            break;

                        // Also a second pass over the start tag. Text-like types (none, text,
                        // html, text/plain, text/html) append every text event up to the content
                        // end tag to description. The xhtml types keep the src of the img elements
                        // inside instead. Any other type is only logged, tagStarted stays set, and
                        // the following events go through the end-tag branch below.
                        case INTAG_ATOM_CONTENT:
                            if (parser.getEventType() == XmlPullParser.START_TAG) {
                                String type = parser.getAttributeValue(null, "type");

                                if (TextUtils.isEmpty(type) || "text".equalsIgnoreCase(type)
                                    || "text/plain".equalsIgnoreCase(type)
                                    || "html".equalsIgnoreCase(type)
                                    || "text/html".equalsIgnoreCase(type)) {

                                    // Moves off the start tag so the walk begins with the
                                    // element's content; it stops on the content end tag, which
                                    // the parser.next() at the bottom of the pass steps past.
                                    parser.next();
                                    while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                                        if (parser.getEventType() == XmlPullParser.END_TAG
                                            && "content".equalsIgnoreCase(parser.getName())) {
                                            break;
                                        }
                                        if (parser.getEventType() == XmlPullParser.TEXT) {
                                            internalItem.description += notNullT(parser.getText());
                                        }
                                        parser.next();
                                    }

                                    tagStarted = false;
                                } else if ("xhtml".equalsIgnoreCase(type)
                                    || "text/xhtml".equalsIgnoreCase(type)) {
                                    parser.next();
                                    while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                                        if (parser.getEventType() == XmlPullParser.END_TAG
                                            && "content".equalsIgnoreCase(parser.getName())) {
                                            break;
                                        }

                                        // Nested xhtml elements arrive here as START_TAG events,
                                        // so an img at any depth inside content is seen; its src
                                        // is trimmed, and a later img overwrites an earlier one.
                                        if (parser.getEventType() == XmlPullParser.START_TAG
                                            && "img".equalsIgnoreCase(parser.getName())) {
                                            internalItem.contentImgUrl = notNullT(parser
                                                .getAttributeValue(null, "src"));
                                        }

                                        parser.next();
                                    }

                                    tagStarted = false;
                                } else {
                                    logIncorrectTag("wait atom: <content>", parser
                                        .getPositionDescription());
                                }
                            } else if ((parser.getEventType() == XmlPullParser.END_TAG && "content"
                                .equalsIgnoreCase(parser.getName()))
                                || (parser.isEmptyElementTag() && "content"
                                    .equalsIgnoreCase(parser.getName()))) {
                                tagStarted = false;
                            } else {
                                logIncorrectTag("wait atom: <content> or </content>", parser
                                    .getPositionDescription());
                            }
                            break;

                        // Works like content, but text goes to summary and xhtml img sources go to
                        // summaryImgUrl; toRssItem looks at these only after description and
                        // content.
                        case INTAG_ATOM_SUMMARY:
                            if (parser.getEventType() == XmlPullParser.START_TAG) {
                                String type = parser.getAttributeValue(null, "type");

                                if (TextUtils.isEmpty(type) || "text".equalsIgnoreCase(type)
                                    || "text/plain".equalsIgnoreCase(type)
                                    || "html".equalsIgnoreCase(type)
                                    || "text/html".equalsIgnoreCase(type)) {

                                    parser.next();

                                    while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                                        if (parser.getEventType() == XmlPullParser.END_TAG
                                            && "summary".equalsIgnoreCase(parser.getName())) {
                                            break;
                                        }
                                        if (parser.getEventType() == XmlPullParser.TEXT) {
                                            internalItem.summary += notNullT(parser.getText());
                                        }
                                        parser.next();
                                    }

                                    tagStarted = false;
                                } else if ("xhtml".equalsIgnoreCase(type)
                                    || "text/xhtml".equalsIgnoreCase(type)) {
                                    parser.next();
                                    while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                                        if (parser.getEventType() == XmlPullParser.END_TAG
                                            && "summary".equalsIgnoreCase(parser.getName())) {
                                            break;
                                        }
                                        if (parser.getEventType() == XmlPullParser.START_TAG
                                            && "img".equalsIgnoreCase(parser.getName())) {
                                            internalItem.summaryImgUrl = notNullT(parser
                                                .getAttributeValue(null, "src"));
                                        }
                                        parser.next();
                                    }

                                    tagStarted = false;
                                } else {
                                    logIncorrectTag("wait atom: <summary>", parser
                                        .getPositionDescription());
                                }
                            } else if ((parser.getEventType() == XmlPullParser.END_TAG && "summary"
                                .equalsIgnoreCase(parser.getName()))
                                || (parser.isEmptyElementTag() && "summary"
                                    .equalsIgnoreCase(parser.getName()))) {
                                tagStarted = false;
                            } else {
                                logIncorrectTag("wait atom: <summary> or </summary>", parser
                                    .getPositionDescription());
                            }
                            break;

                        } // switch(tagState)
                    } else if (event == XmlPullParser.END_TAG && ("item".equalsIgnoreCase(parser.getName()) || "entry".equalsIgnoreCase(parser.getName()))) {
                        // Reached only when no child element is open. The buffer is converted with
                        // the base path, cleared and appended; reaching maxItemCount here ends the
                        // outer loop on its next check.
                        RssItem item = internalItem.toRssItem(base_href_path);
                        internalItem.clear();
                        channel.getItems().add(item);
                        itemCount++;
                        itemStarted = false;
                        tagStarted = false;
                    } else if (event == XmlPullParser.START_TAG) {
                        // Starts tracking for known child tags; any other tag inside an item, and
                        // its text, is passed over. States that must read attributes from the
                        // start tag (Atom link, content, summary, thumbnail) set normalFlow to
                        // false so the switch sees the same START_TAG on the next pass. Text
                        // states advance, so the switch first sees the element's content.
                        String tagName = parser.getName();
                        if (!TextUtils.isEmpty(tagName)) {
                            // A self-closing link is taken as Atom style with an href attribute,
                            // and one with content as RSS style with the URL as text.
                            // isEmptyElementTag is false for a link written with an explicit empty
                            // end tag, so that one goes the RSS way and adds nothing.
                            if ("link".equalsIgnoreCase(tagName)) {
                                if (parser.isEmptyElementTag()) {
                                    tagState = INTAG_ATOM_LINK;
                                    tagStarted = true;
                                    normalFlow = false;
                                } else {
                                    tagState = INTAG_RSS_LINK;
                                    tagStarted = true;
                                    normalFlow = true;
                                }
                            } else if ("title".equalsIgnoreCase(tagName)) {
                                // An empty title, description, content, summary or keywords
                                // element opens no state, so that field stays "" for the item.
                                if (parser.isEmptyElementTag()) {
                                    // NO ACTION
                                } else {
                                    tagState = INTAG_RSS_TITLE;
                                    tagStarted = true;
                                    normalFlow = true;
                                }
                            } else if ("description".equalsIgnoreCase(tagName)) {
                                if (parser.isEmptyElementTag()) {
                                    // NO ACTION
                                } else {
                                    tagState = INTAG_RSS_DESCRIPTION;
                                    tagStarted = true;
                                    normalFlow = true;
                                }
                            } else if ("content".equalsIgnoreCase(tagName)) {
                                if (parser.isEmptyElementTag()) {
                                    // NO ACTION
                                } else {
                                    tagState = INTAG_ATOM_CONTENT;
                                    tagStarted = true;
                                    normalFlow = false;
                                }
                            } else if ("summary".equalsIgnoreCase(tagName)) {
                                if (parser.isEmptyElementTag()) {
                                    // NO ACTION
                                } else {
                                    tagState = INTAG_ATOM_SUMMARY;
                                    tagStarted = true;
                                    normalFlow = false;
                                }
                            } else if ("source".equalsIgnoreCase(tagName)) {
                                // source and guid may be self-closing; then tagStarted stays false
                                // and nothing is collected for them.
                                tagState = INTAG_RSS_SOURCE;
                                tagStarted = !parser.isEmptyElementTag();
                                normalFlow = true;
                            } else if ("guid".equalsIgnoreCase(tagName)) {
                                tagState = INTAG_RSS_GUID;
                                tagStarted = !parser.isEmptyElementTag();
                                normalFlow = true;
                            } else if ("media:thumbnail".equalsIgnoreCase(tagName)) {
                                // Always tracked, even when self-closing; the thumbnail case reads
                                // the attributes on the next pass and decides itself whether to
                                // wait for an end tag.
                                tagState = INTAG_RSS_MEDIA_THUMBNAIL;
                                tagStarted = true;
                                normalFlow = false;
                            } else if ("media:keywords".equalsIgnoreCase(tagName)) {
                                if (parser.isEmptyElementTag()) {
                                    // NO ACTION
                                } else {
                                    tagState = INTAG_RSS_MEDIA_THUMBNAIL_KEYWORDS;
                                    tagStarted = true;
                                }

                                normalFlow = true;
                            } else if ("image".equalsIgnoreCase(tagName)) {
                                // A self-closing image is skipped; otherwise the next event
                                // decides between direct text and a nested url.
                                if (!parser.isEmptyElementTag()) {
                                    tagState = INTAG_RSS_IMAGE;
                                    tagStarted = true;
                                    normalFlow = true;
                                }
                            }
                        }
                    }
                } else {
                    // Outside an item only a non-empty item or entry start tag matters, so the
                    // channel's own title, link and image never reach the buffer. clear() here
                    // also sets the thumbnail size to -1 before any item is read.
                    if (event == XmlPullParser.START_TAG) {
                        String tagName = parser.getName();
                        if ("item".equalsIgnoreCase(tagName) || "entry".equalsIgnoreCase(tagName)) {
                            if (!parser.isEmptyElementTag()) {
                                internalItem.clear();
                                itemStarted = true;
                                normalFlow = true; // MUST ACT AS SKIP TO NEXT
                                                   // TAG
                            }
                        }
                    }
                }

                // The one place the loop advances in the normal case; skipping it makes the switch
                // run again on the same start tag.
                if (normalFlow) {
                    event = parser.next();
                }

            }

        } catch (IOException e) {
            // Errors are logged with the feed link. Items already appended stay in channel, and
            // the item being built when the error struck is dropped.
            LogFactory.get().e(RssChannelParser.class, "Parse rss io error, url : " + channelLink, e);
        } catch (XmlPullParserException e) {
            LogFactory.get().e(RssChannelParser.class, "Parse rss xml error, url : " + channelLink, e);
        } catch (Exception e) {
            LogFactory.get().e(RssChannelParser.class, "Parse rss error, url : " + channelLink, e);
        }
    }

    /**
     * Parses a whole feed string with DOM, fills the channel's image, title and link from the
     * first channel element, and appends up to maxItems items, each tagged with url. Nothing
     * happens when rssContent or url is empty, and a document with no channel element adds
     * nothing.
     */
    public void parseChannel(String rssContent, String url, RssChannel pChannel, int maxItems)
    {
        try
        {
            if (TextUtils.isEmpty(rssContent) || TextUtils.isEmpty(url))
            {
                return;
            }

            // getBytes() with no argument uses the platform default charset; the parser then works
            // out the encoding from the bytes and any XML declaration.
            InputStream inputStream = new ByteArrayInputStream(rssContent.getBytes());

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // keep external entities and DTDs out of the parse where the parser allows it
            try
            {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            }
            catch (ParserConfigurationException e)
            {
                // not supported by this parser
            }

            DocumentBuilder builder = factory.newDocumentBuilder();

            // Any parse error jumps to the catch at the bottom before the channel is touched, so a
            // malformed feed leaves pChannel unchanged.
            Document document = builder.parse(inputStream);

            Element rss = document.getDocumentElement();

            // getElementsByTagName searches all descendants in document order, here and below. The
            // default factory is not namespace aware, so prefixed names such as "media:thumbnail"
            // match as written.
            NodeList channels = rss.getElementsByTagName("channel");

            if (channels != null && channels.getLength() > 0)
            {
                Element channel = (Element) channels.item(0);

                // get the image info
                NodeList itemImages = channel.getElementsByTagName("image");
                // Takes the first image element anywhere under the channel, which is an item's
                // image when the channel has none of its own; a missing title or url is stored as
                // "".
                if (itemImages != null && itemImages.getLength() > 0)
                {
                    Element itemImage = (Element) itemImages.item(0);

                    NodeList itemImageTitles = itemImage.getElementsByTagName("title");
                    if (itemImageTitles != null && itemImageTitles.getLength() > 0)
                    {
                        pChannel.setImageTitle(itemImageTitles.item(0).getTextContent());
                    }
                    else
                    {
                        pChannel.setImageTitle("");
                    }

                    NodeList itemImageUrls = itemImage.getElementsByTagName("url");
                    if (itemImageUrls != null && itemImageUrls.getLength() > 0)
                    {
                        pChannel.setImageUrl(itemImageUrls.item(0).getTextContent());
                    }
                    else
                    {
                        pChannel.setImageUrl("");
                    }
                }
                else
                {
                    pChannel.setImageTitle("");
                    pChannel.setImageUrl("");
                }

                // get the title
                NodeList titles = channel.getElementsByTagName("title");
                if (titles != null && titles.getLength() > 0)
                {
                    pChannel.setChannelTitle(titles.item(0).getTextContent());
                }
                else
                {
                    pChannel.setChannelTitle("");
                }

                // get the link
                NodeList links = channel.getElementsByTagName("link");
                if (links != null && links.getLength() > 0)
                {
                    pChannel.setChannelLink(links.item(0).getTextContent());
                }
                else
                {
                    pChannel.setChannelLink("");
                }

                // get item
                NodeList itemS = channel.getElementsByTagName("item");
                if (itemS.getLength() > 0)
                {
                    // Math.min keeps the index inside the list; a maxItems of zero or less adds no
                    // items.
                    for (int i = 0; i < Math.min(maxItems, itemS.getLength()); i++)
                    {
                        Element item = (Element) itemS.item(i);

                        // item(0) returns null when there is no match, and the null checks further
                        // down turn that into empty strings.
                        Element title = (Element) item.getElementsByTagName("title").item(0);
                        ArrayList<ImageInfo> images = new ArrayList<ImageInfo>();

                        // Images come from one source only, in order: the first image element's
                        // url text, else every media:thumbnail, else the first img tag in
                        // description. An image element with no usable url still blocks the other
                        // two.
                        NodeList itemImage = item.getElementsByTagName("image");
                        if(itemImage != null && itemImage.getLength() > 0)
                        {
                        	Element image = (Element)itemImage.item(0);
                        	NodeList imageItemNodes = image.getElementsByTagName("url");
                        	if(imageItemNodes != null && imageItemNodes.getLength() > 0)
                        	{
                        		if(imageItemNodes.item(0).getFirstChild() != null)
                        		{
	                        		String imageUrl = imageItemNodes.item(0).getFirstChild().getNodeValue();
	                        		ImageInfo imageInfo = new ImageInfo();
	                        		imageInfo.url = imageUrl;
	                        		imageInfo.md5 = URLEncoder.encode(imageUrl);
	                        		images.add(imageInfo);
                        		}
                        	}
                        }
                        else
                        {// get keywords
		                    NodeList itemImageThumbnails = item.getElementsByTagName("media:thumbnail");
		
		                    if (itemImageThumbnails != null && itemImageThumbnails.getLength() > 0)
		                    {
		                        Pattern imagePattern = Pattern.compile("^.+(.png|.jpg|.jpeg|.gif|.bmp)(\\s*|\\?.*)$");
		
		                        NodeList keywords = item.getElementsByTagName("media:keywords");
		                        boolean isImage = false;
		                        Element keyword;
		                        // When the first media:keywords text is "image" in any case, every
		                        // thumbnail is accepted whatever its extension.
		                        if (keywords != null && keywords.getLength() > 0
		                            && (keyword = (Element) keywords.item(0)) != null
		                            && keyword.getFirstChild() != null) {
		                            String key = keyword.getFirstChild().getNodeValue();
		                            if (!TextUtils.isEmpty(key) && key.equalsIgnoreCase("image")) {
		                                isImage = true;
		                            }
		                        }
		
		                        // Unlike the streaming path, every accepted thumbnail is added, so
		                        // an item can get several images. getAttribute returns "" for an
		                        // absent attribute, and "" fails the extension test.
		                        for (int j = 0; j < itemImageThumbnails.getLength(); j++) {
		                            Element image = (Element) itemImageThumbnails.item(j);
		                            String thumbnailUrl = image.getAttribute("url");
		
		                            String width = image.getAttribute("width");
		                            String height = image.getAttribute("height");
		                            String credit = image.getAttribute("credit");
		
		                            // check keywords "image" first
		                            if (!isImage) {
		                                if (!imagePattern.matcher(thumbnailUrl).find()) {
		                                    continue;
		                                }
		                            }
		
		                            ImageInfo imageInfo = new ImageInfo();
		                            imageInfo.url = thumbnailUrl;
		                            imageInfo.md5 = URLEncoder.encode(thumbnailUrl);
		                            // A non-numeric width or height throws out of the loop into
		                            // the outer catch and ends the whole parse; items already
		                            // appended stay.
		                            if (!TextUtils.isEmpty(width)) {
		                                imageInfo.width = Integer.parseInt(width);
		                            }
		
		                            if (!TextUtils.isEmpty(height)) {
		                                imageInfo.height = Integer.parseInt(height);
		                            }
		
		                            imageInfo.credit = credit;
		
		                            images.add(imageInfo);
		                        }
		                    } else {
		                        // no thumbnail,find the first image in description ,such as "<img ... src="xxxx"/>"
		                        Element description = (Element) item.getElementsByTagName(
		                            "description").item(0);
		
		                        if (description != null && description.getFirstChild() != null) {
		                            
		                            // Only the first child of description is read; with escaped
		                            // HTML or CDATA that child holds the markup text searched
		                            // below.
		                            String descripeText = description.getFirstChild().getNodeValue();
		
		                            // match the img regex
		                            Pattern imgpattern = Pattern
		                                .compile("<\\s*img\\s+.*?src\\s*=\\s*\"[^>\"]*\".*?>",
		                                    Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
		
		                            Matcher m = imgpattern.matcher(descripeText);
		
		                            if (m.find()) // find the img tag
		                            {
		                            	
		                                String result = m.group();
		
		                                // match the src property
		                                imgpattern = Pattern.compile("src\\s*=\\s*\"([^>\"]*)\"",
		                                    Pattern.MULTILINE);
		                                m = imgpattern.matcher(result);
		                                if (m.find()) {
		                                    result = m.group(1);
		                                    
		                                    ImageInfo imageInfo = new ImageInfo();
		                                    imageInfo.url = result;
		                                    imageInfo.md5 = URLEncoder.encode(result);
		                                    
		                                    images.add(imageInfo);
		                                }
		
		                            }
		                        }
		                    }
                        }

                        Element publishDate = (Element) item.getElementsByTagName("pubDate").item(0);
                        Element link = (Element) item.getElementsByTagName("link").item(0);
                        Element description = (Element) item.getElementsByTagName("description")
                            .item(0);
                        Element source = null;
                        Element guid = null;

                        NodeList sources = item.getElementsByTagName("source");
                        if (sources != null) {
                            source = (Element) (sources.item(0));
                        }

                        NodeList guids = item.getElementsByTagName("guid");
                        if (guids != null) {
                            guid = (Element) (guids.item(0));
                        }

                        RssItem rssItem = new RssItem();
                        rssItem.setRssUrl(url);
                        rssItem.setImages(images);

                        // The value is the first child's text as is, without trimming, unlike the
                        // streaming path.
                        if (title != null && title.getFirstChild() != null) {
                            rssItem.setTitle(title.getFirstChild().getNodeValue());
                        } else {
                            rssItem.setTitle("");
                        }

                        // Uses the legacy Date text parser; text it cannot parse throws
                        // IllegalArgumentException into the outer catch and ends the parse. A
                        // missing pubDate falls back to the current time.
                        if (publishDate != null && publishDate.getFirstChild() != null) {
                            rssItem.setPubDate(new Date(publishDate.getFirstChild()
                                .getNodeValue()));
                        } else {
                            rssItem.setPubDate(new Date());
                        }

                        if (source != null && source.getFirstChild() != null) {
                            rssItem.setSource(source.getFirstChild().getNodeValue());
                        } else {
                            rssItem.setSource("");
                        }

                        if (guid != null && guid.getFirstChild() != null) {
                            rssItem.setGuid(guid.getFirstChild().getNodeValue());
                        } else {
                            rssItem.setGuid("");
                        }

                        // The link text is stored as given; this path resolves no relative URLs.
                        if (link != null && link.getFirstChild() != null) {
                            rssItem.setLink(link.getFirstChild().getNodeValue());
                        } else {
                            rssItem.setLink("");
                        }

                        pChannel.getItems().add(rssItem);

                    }

                }
            }

        }
        catch (Exception e)
        {
            LogFactory.get().e(RssChannelParser.class,
                "RssChannelParser got error! url = " + (url == null ? "<null>" : url), e);
        }
    }

    /**
     * Mutable buffer for one item in the streaming parser. Text fields start at "" and are
     * appended to as text arrives, so clear() must run between items or values from two items run
     * together.
     */
    private static class InternalRssItem {
        public String title = "";
        public String link = "";
        public String description = "";
        public String summary = "";

        public String contentImgUrl = "";
        public String summaryImgUrl = "";

        public String source = "";
        public String imageUrl = "";

        public String mediaThumbnailUrl = "";
        /**
         * Size from the thumbnail attributes; -1 after clear() or when either attribute fails to
         * parse.
         */
        public int mediaThumbnailHeight;
        public int mediaThumbnailWidth;

        public String guid = "";
        public String mediaThumbnailKeyWorkds = "";

        public void clear() {
            title = "";
            link = "";
            description = "";
            summary = "";

            contentImgUrl = "";
            summaryImgUrl = "";

            source = "";
            imageUrl = "";
            guid = "";

            mediaThumbnailUrl = "";
            mediaThumbnailWidth = -1;
            mediaThumbnailHeight = -1;
            mediaThumbnailKeyWorkds = "";
        }

        /**
         * Builds the item and takes at most one image from the collected fields, in this order:
         * image url, media thumbnail, an img tag in description or a description that is itself an
         * image URL, the xhtml content img, an img tag in summary text, the xhtml summary img.
         * Description and summary only help find an image and are not copied to the item. If the
         * chosen URL lacks an http or https prefix, it is then resolved against base.
         */
        public RssItem toRssItem(String base) {
            RssItem item = new RssItem();

            item.setTitle(emptyOrNot(title));
            item.setLink(emptyOrNot(link));
            item.setSource(emptyOrNot(source));
            item.setGuid(emptyOrNot(guid));

            boolean hadImage = false;

            if (!TextUtils.isEmpty(imageUrl)) {
                ImageInfo info = new ImageInfo();
                info.url = imageUrl;
                info.md5 = URLEncoder.encode(imageUrl);

                item.addImage(info);

                hadImage = true;
            }

            if(!hadImage)
            {
                if (!TextUtils.isEmpty(mediaThumbnailUrl)) {
                    boolean isImage = false;
                    Pattern imagePattern = Pattern.compile("^.+(.png|.jpg|.jpeg|.gif|.bmp)(\\s*|\\?.*)$");
                    if (!TextUtils.isEmpty(mediaThumbnailKeyWorkds)
                        && mediaThumbnailKeyWorkds.equalsIgnoreCase("image")) {
                        isImage = true;
                    }

                    if (!isImage) {
                        if (!imagePattern.matcher(mediaThumbnailUrl).find()) {
                            // not image format
                        } else {
                            isImage = true;
                        }
                    }

                    if (isImage) {
                        ImageInfo info = new ImageInfo();
                        info.url = mediaThumbnailUrl;
                        info.md5 = URLEncoder.encode(mediaThumbnailUrl);
                        // Width and height are copied as they are, -1 when unknown.
                        info.width = mediaThumbnailWidth;
                        info.height = mediaThumbnailHeight;

                        item.addImage(info);

                        hadImage = true;
                    }
                }
            }

            if (!hadImage) {
                // no thumbnail,find the first image in description
                // ,such as "<img ... src="xxxx"/>"
                if (!TextUtils.isEmpty(description)) {
                    // match the img regex
                    Pattern imgpattern = Pattern.compile("<\\s*img\\s+.*?src\\s*=\\s*\"[^>\"]*\".*?>",
                        Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

                    Matcher m = imgpattern.matcher(description);

                    if (m.find()) // find the img tag
                    {
                        String result = m.group();

                        // match the src property
                        imgpattern = Pattern.compile("src\\s*=\\s*\"([^>\"]*)\"",
                            Pattern.MULTILINE);
                        m = imgpattern.matcher(result);
                        if (m.find()) {
                            result = m.group(1);

                            ImageInfo info = new ImageInfo();
                            info.url = result;
                            info.md5 = URLEncoder.encode(result);
                            item.addImage(info);

                            hadImage = true;
                        }

                    } else if (Pattern.compile("^\\S+(.png|.jpg|.jpeg|.gif|.bmp)(\\s*|\\?.*)$")
                        .matcher(description).find()) // no img tag, the description is an image url
                    {
                        ImageInfo info = new ImageInfo();
                        info.url = description;
                        info.md5 = URLEncoder.encode(description);
                        item.addImage(info);

                        hadImage = true;
                    }
                }
            }

            // A description with an img tag or that is an image url sets hadImage above, so content
            // and summary are looked at only when description gave no image.
            if (!hadImage) {
                if (!TextUtils.isEmpty(contentImgUrl)) {
                    ImageInfo info = new ImageInfo();
                    info.url = contentImgUrl;
                    info.md5 = URLEncoder.encode(contentImgUrl);

                    item.addImage(info);

                    hadImage = true;
                }
            }

            if (!hadImage) {
                if (!TextUtils.isEmpty(summary)) {

                    // match the img regex
                    Pattern imgpattern = Pattern.compile("<\\s*img\\s+.*?src\\s*=\\s*\"[^>\"]*\".*?>",
                        Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

                    Matcher m = imgpattern.matcher(summary);

                    if (m.find()) // find the img tag
                    {
                        String result = m.group();

                        // match the src property
                        imgpattern = Pattern.compile("src\\s*=\\s*\"([^>\"]*)\"",
                            Pattern.MULTILINE);
                        m = imgpattern.matcher(result);
                        if (m.find()) {
                            result = m.group(1);

                            ImageInfo info = new ImageInfo();
                            info.url = result;
                            info.md5 = URLEncoder.encode(result);
                            item.addImage(info);

                            hadImage = true;
                        }

                    }
                }
            }

            if (!hadImage) {
                if (!TextUtils.isEmpty(summaryImgUrl)) {
                    ImageInfo info = new ImageInfo();
                    info.url = summaryImgUrl;
                    info.md5 = URLEncoder.encode(summaryImgUrl);

                    item.addImage(info);

                    hadImage = true;
                }
            }

            // convert the url
            if (hadImage) {
                if (item.getImages().size() > 0) {
                    String url = item.getImages().get(0).url;
                    if (!TextUtils.isEmpty(url)) {

                        if (!url.startsWith("http://") && !url.startsWith("https://")) {
                            // Resolved as a browser would, so "/a.png" and "//host/a.png" keep
                            // to the host; a base without a usable scheme is only prefixed.
                            String newUrl;
                            try {
                                newUrl = new URL(new URL(base), url).toString();
                            } catch (MalformedURLException e) {
                                newUrl = base + url;
                            }
                            item.getImages().get(0).url = newUrl;
                            item.getImages().get(0).md5 = URLEncoder.encode(newUrl);
                        }
                    }
                }
            }

            return item;
        }

        /**
         * Maps null to "" without trimming; the text was already trimmed piece by piece as it
         * arrived.
         */
        private String emptyOrNot(String s) {
            if (s == null) {
                return "";
            } else {
                return s;
            }
        }
    }
}
