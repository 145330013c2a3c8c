/*
 * Checks how category and article JSON become content objects. Type and flag fields map to enums,
 * bitmasks and booleans, and unknown or unusable entries are dropped. Push info is chosen between
 * the article and its feed, equality rests on the guid, and an article with no usable click action
 * is refused.
 */
package com.obdaro.mlndata.content.impl;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.ChannelType;
import com.obdaro.mlndata.content.ContentJson;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.data.PushInfo;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import org.junit.Test;

import java.util.Arrays;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ContentParsingTest {

    @Test
    public void categoryJsonBuildsItsSubcategories() {
        Category category = ContentJson.category(ContentJson.CATEGORY);

        assertEquals("10", category.getId());
        // The order, live and type fields arrive as strings such as "2" and "1" and are read as an
        // int, a boolean and an int.
        assertEquals(2, category.getOrder());
        assertTrue(category.isLive());
        assertEquals(1, category.getType());
        assertEquals(2, category.getSubcategories().size());

        Subcategory top = category.getSubcategories().get(0);
        // Each subcategory points back to the very category object that built it.
        assertSame(category, top.getParent());
        assertEquals(SubcategoryType.ARTICLE_STREAM, top.getSubcategoryType());
        // The main path comes first, followed by the merge paths.
        assertEquals(Arrays.asList("feeds/top", "feeds/extra"), top.getPaths());
        assertTrue(top.isMetered());
        // The device strings android and ipad become the ANDROID and IPAD bits; iphone is not
        // listed, so its tag is unsupported.
        assertTrue(top.supportsDevice(Subcategory.SUPPORTS_ANDROID_TAG));
        assertFalse(top.supportsDevice(Subcategory.SUPPORTS_IPHONE_TAG));
        assertEquals(Subcategory.SUPPORTS_ANDROID | Subcategory.SUPPORTS_IPAD, top.getSupportedDevices());
        assertEquals("aud-1", top.getPushInfo().getChannelId());

        Subcategory alerts = category.getSubcategories().get(1);
        // Type 35 maps to PUSH; without an audience id there is no push info, and a missing
        // metered field reads as false.
        assertEquals(SubcategoryType.PUSH, alerts.getSubcategoryType());
        assertNull(alerts.getPushInfo());
        assertFalse(alerts.isMetered());
    }

    @Test
    public void articleJsonBuildsMediaClickActionAndSummary() {
        Article article = ContentJson.parseArticle(3, null, "{\"guid\":\"g1\",\"title\":\"Storm\","
                + "\"content\":\"<p>Heavy <b>rain</b></p>\",\"pubDateEpochMs\":1500,\"channelId\":\"wx-1\",\"audienceId\":\"aud\","
                + "\"style\":\"warning\",\"type\":\"wx\",\"displayType\":[\"article\",\"bogus\",\"IMAGE_GALLERY_3UP\"],"
                + "\"clickAction\":[{\"screenType\":\"nowhere\",\"contentUri\":\"mln://nav/1\"},"
                + "{\"screenType\":\"image_gallery\",\"contentUri\":\"mln://nav/10/101/g1\"}],"
                + "\"media\":[{\"type\":\"video\",\"entries\":[{\"url\":\"http://v/1.m3u8\",\"mimeType\":\"application/x-mpegurl\",\"duration\":30}]},"
                + "{\"type\":\"image\",\"entries\":[{\"url\":\"http://i/1.png\",\"title\":\"One\"}]},"
                + "{\"type\":\"image\",\"entries\":[{\"url\":\"http://i/2.png\"}]}]}");

        assertEquals("g1", article.getGuid());
        // The summary is the content with HTML tags removed, so <p>Heavy <b>rain</b></p> gives
        // Heavy rain.
        assertEquals("Heavy rain", article.getSummary());
        assertEquals(Long.valueOf(1500), article.getPubEpoch());
        assertEquals(Integer.valueOf(3), article.getOrder());
        assertEquals(Article.Style.WARNING, article.getStyle());
        // Style warning maps to WARNING and type wx maps to WEATHER.
        assertEquals(Article.Type.WEATHER, article.getType());
        // The channel id wins over the audience id.
        assertEquals("wx-1", article.getPushInfo().getChannelId());
        // bogus is dropped, while both lower-case article and upper-case IMAGE_GALLERY_3UP are
        // recognised.
        assertEquals(ImmutableList.of(DisplayType.ARTICLE, DisplayType.IMAGE_GALLERY_3UP), article.getDisplayTypes());
        // The first click action, with the unknown screen type nowhere, is passed over for the
        // second.
        assertEquals(ClickAction.ScreenType.IMAGE_GALLERY, article.getClickAction().getScreenType());
        assertEquals("mln://nav/10/101/g1", article.getClickAction().getContentUri().asStringUrl());

        // With one video group and two image groups, the primary type is video, there are multiple
        // images, and the thumbnail is the first image's URL.
        assertEquals(MediaItem.MediaType.VIDEO, article.getPrimaryMediaType());
        assertTrue(article.hasMultipleImages());
        assertEquals("http://i/1.png", article.getThumbnailImage());
        // getOnlyElement requires exactly one video group, and its entry keeps the 30 s duration.
        MediaEntry video = Iterables.getOnlyElement(article.getMedia(MediaItem.MediaType.VIDEO)).getEntry();
        assertEquals(MediaItem.MediaType.VIDEO, video.getMediaClass());
        assertEquals(Integer.valueOf(30), video.getDuration());
        // getMedia() keeps JSON order, so index 1 is the first image group, whose first entry is
        // titled One.
        assertEquals("One", article.getMedia().get(1).get(0).getTitle());
    }

    @Test
    public void articlesAreTheSameByTheirGuidAloneAndParseTheirStyleInAnyLanguage() {
        // A shared tail for each article JSON; its leading quote closes the guid string that each
        // call opens.
        String json = "\",\"displayType\":[\"article\"],\"clickAction\":[{\"screenType\":\"ARTICLE_VIEWER\",\"contentUri\":\"mln://nav/1/2/g\"}]}";
        // "Aa" and "BB" have the same hash code.
        assertFalse(ContentJson.parseArticle(0, null, "{\"guid\":\"Aa" + json).equals(ContentJson.parseArticle(0, null, "{\"guid\":\"BB" + json)));
        // Articles with different orders but the same guid are still equal.
        assertEquals(ContentJson.parseArticle(0, null, "{\"guid\":\"Aa" + json), ContentJson.parseArticle(1, null, "{\"guid\":\"Aa" + json));
        // An article built with only a guid has an empty media list.
        assertTrue(BaseArticle.builder().guid("built").build().getMedia().isEmpty());

        // Under Turkish, default-locale upper-casing turns i into a dotted capital I, so parsing
        // important must not depend on the default locale; the finally block restores the device
        // locale for later tests.
        Locale device = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertEquals(Article.Style.IMPORTANT, Article.Style.parse("important"));
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void articleFallsBackToTheFeedsPushInfo() {
        PushInfo feedPush = new PushInfo("topic-9", ChannelType.TOPIC, "Sports");
        // An article with neither a channel id nor an audience id returns the feed's PushInfo
        // instance itself.
        assertSame(feedPush, ContentJson.parseArticle(0, feedPush, "{\"guid\":\"g\",\"displayType\":[\"article\"],"
                + "\"clickAction\":[{\"screenType\":\"ARTICLE_VIEWER\",\"contentUri\":\"mln://nav/1/2/g\"}]}").getPushInfo());
        // The article's own audience id overrides the feed's push info.
        assertEquals("aud", ContentJson.parseArticle(0, feedPush, "{\"guid\":\"g\",\"audienceId\":\"aud\",\"displayType\":[\"article\"],"
                + "\"clickAction\":[{\"screenType\":\"ARTICLE_VIEWER\",\"contentUri\":\"mln://nav/1/2/g\"}]}").getPushInfo().getChannelId());
    }

    @Test
    public void articleWithoutAUsableClickActionIsRejected() {
        try {
            // The only click action points to an http URI rather than an mln one, so none is
            // usable and parsing throws.
            ContentJson.parseArticle(0, null, "{\"guid\":\"g\",\"displayType\":[\"article\"],"
                    + "\"clickAction\":[{\"screenType\":\"article_viewer\",\"contentUri\":\"http://not-mln\"}]}");
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().startsWith("Article data found without a clickAction"));
        }
    }
}
