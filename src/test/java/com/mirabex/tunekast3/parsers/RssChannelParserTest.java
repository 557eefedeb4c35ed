/*
 * Tests two entry points of the feed parser. The streaming one reads bytes up to an item limit,
 * handles RSS items and Atom entries and resolves relative image paths against the feed URL; the
 * DOM one parses a whole string and also fills the channel title, link and image. Malformed input
 * must be logged rather than thrown, and items completed before the error are kept.
 */
package com.mirabex.tunekast3.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.axhive.logging.LogFactory;
import com.axhive.logging.SaveLastLogger;
import com.mirabex.tunekast3.models.RssChannel;
import com.mirabex.tunekast3.models.RssItem;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RssChannelParserTest {
    /**
     * The first item has a sized media thumbnail, the second a CDATA title and a relative image
     * inside its description, and the third only a title.
     */
    private static final String RSS = "<?xml version=\"1.0\"?>"
        + "<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel>"
        + "<title>News</title><link>http://radio.example/feeds/news.xml</link>"
        + "<image><title>Logo</title><url>http://radio.example/logo.png</url></image>"
        + "<item><title>First</title><link>http://radio.example/1</link><guid>g1</guid>"
        + "<source>Wire</source><pubDate>Tue, 01 Dec 2026 10:00:00 GMT</pubDate>"
        + "<media:thumbnail url=\"http://radio.example/t1.jpg\" width=\"120\" height=\"90\"/></item>"
        + "<item><title><![CDATA[Second]]></title><link>http://radio.example/2</link>"
        + "<description><![CDATA[<p><img class=\"x\" src=\"img/two.png\"/></p>]]></description></item>"
        + "<item><title>Third</title></item>"
        + "</channel></rss>";

    /**
     * The first entry has two images in xhtml content plus enclosure and alternate links; the
     * second has text content and an image only in its summary.
     */
    private static final String ATOM = "<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\">"
        + "<title>Atom</title><entry><title>Entry</title>"
        + "<link rel=\"enclosure\" href=\"http://radio.example/a.mp3\"/>"
        + "<link rel=\"alternate\" href=\"http://radio.example/entry\"/>"
        + "<content type=\"xhtml\"><div><img src=\"http://radio.example/a.png\"/>"
        + "<img src=\"http://radio.example/b.png\"/></div></content></entry>"
        + "<entry><title>Words</title><content type=\"text\">Plain words</content>"
        + "<summary type=\"xhtml\"><div><img src=\"http://radio.example/s.png\"/></div></summary></entry></feed>";

    /**
     * Every streamed feed uses the same feed URL, which is the base for relative image paths.
     */
    private static RssChannel stream(String xml, int max) {
        RssChannel channel = new RssChannel();
        new RssChannelParser().parserChannelFromStream(
            new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
            "http://radio.example/feeds/news.xml", channel, max);
        return channel;
    }

    @Test
    public void streamingParserReadsRssItemsAndResolvesRelativeImages() {
        // A limit of 2 stops before the third item.
        RssChannel channel = stream(RSS, 2);

        assertEquals(2, channel.getItems().size());
        // The streaming parser leaves the channel title empty.
        assertEquals("", channel.getChannelTitle());
        RssItem first = channel.getItems().get(0);
        assertEquals("First", first.getTitle());
        assertEquals("http://radio.example/1", first.getLink());
        assertEquals("g1", first.getGuid());
        assertEquals("Wire", first.getSource());
        assertEquals("http://radio.example/t1.jpg", first.getImages().get(0).url);
        assertEquals(120, first.getImages().get(0).width);
        assertEquals(90, first.getImages().get(0).height);
        RssItem second = channel.getItems().get(1);
        assertEquals("Second", second.getTitle());
        // img/two.png resolved against .../feeds/news.xml replaces the file name, giving
        // .../feeds/img/two.png.
        assertEquals("http://radio.example/feeds/img/two.png", second.getImages().get(0).url);
    }

    @Test
    public void streamingParserReadsAtomEntries() {
        RssChannel channel = stream(ATOM, 10);
        RssItem entry = channel.getItems().get(0);

        assertEquals("Entry", entry.getTitle());
        // The alternate link, not the enclosure, becomes the item link.
        assertEquals("http://radio.example/entry", entry.getLink());
        assertEquals(1, entry.getImages().size());
        // Of the two content images only the last one, b.png, is kept.
        assertEquals("http://radio.example/b.png", entry.getImages().get(0).url);
        // Plain text is no image: the summary's image is taken.
        assertEquals("http://radio.example/s.png", channel.getItems().get(1).getImages().get(0).url);
    }

    @Test
    public void domParserFillsChannelFieldsAndItems() {
        RssChannel channel = new RssChannel();
        // A limit of 10 lets all three items through.
        new RssChannelParser().parseChannel(RSS, "http://radio.example/feed", channel, 10);

        assertEquals("Logo", channel.getImageTitle());
        assertEquals("http://radio.example/logo.png", channel.getImageUrl());
        assertEquals("News", channel.getChannelTitle());
        assertEquals("http://radio.example/feeds/news.xml", channel.getChannelLink());
        assertEquals(3, channel.getItems().size());
        RssItem first = channel.getItems().get(0);
        assertEquals("http://radio.example/feed", first.getRssUrl());
        assertEquals("http://radio.example/t1.jpg", first.getImages().get(0).url);
        // The GMT pubDate must be parsed to these epoch milliseconds.
        assertEquals(1796119200000L, first.getPubDate().getTime());
        // Unlike the streaming parser, the DOM parser keeps the relative path as written.
        assertEquals("img/two.png", channel.getItems().get(1).getImages().get(0).url);
        // A missing link reads as an empty string, not null.
        assertEquals("", channel.getItems().get(2).getLink());
    }

    @Test
    public void malformedInputIsLoggedNotThrown() {
        RssChannel channel = new RssChannel();
        new RssChannelParser().parseChannel("<rss><channel><item>", "http://radio.example/bad", channel, 5);
        // The streamed input breaks inside the second item's title.
        RssChannel streamed = stream("<rss><channel><item><title>A</title></item><item><title>B</wrong></item>", 5);

        String logs = ((SaveLastLogger) LogFactory.getBy(LogFactory.LogNames.SAVE_LAST)).getLastLogs();
        // Each parser logs its own message, naming the URL it was given.
        assertTrue(logs, logs.contains("RssChannelParser: RssChannelParser got error! url = http://radio.example/bad"));
        assertTrue(logs, logs.contains("Parse rss xml error, url : http://radio.example/feeds/news.xml"));
        assertEquals(0, channel.getItems().size());
        // Item A, completed before the break, is kept.
        assertEquals(1, streamed.getItems().size());
    }
}
