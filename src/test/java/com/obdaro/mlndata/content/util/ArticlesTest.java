/*
 * Tests the natural order of Article and three Articles helpers: the display-end filter, the
 * maximum-age filter, and share data built from a link. Articles come from
 * ContentJson.article(index, guid, extra JSON fields). One test fixes Joda's clock, and resetClock
 * restores the system clock after every test so later tests see real time.
 */
package com.obdaro.mlndata.content.util;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.ContentJson;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import rx.Observable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ArticlesTest {

    @After
    public void resetClock() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    /**
     * Maps articles to their guids so that a whole order can be compared with a single
     * assertEquals.
     */
    private static List<String> guids(List<Article> articles) {
        String[] guids = new String[articles.size()];
        for (int i = 0; i < guids.length; i++) {
            guids[i] = articles.get(i).getGuid();
        }
        return Arrays.asList(guids);
    }

    @Test
    public void sortsByPriorityThenNewestThenFeedOrder() {
        // toSortedList uses Article's natural order, so this test checks its compareTo.
        List<Article> sorted = Observable.just(
                ContentJson.article(0, "old", "\"pubDateEpochMs\":100"),
                ContentJson.article(1, "new", "\"pubDateEpochMs\":200"),
                ContentJson.article(2, "pinned", "\"pubDateEpochMs\":50,\"priority\":5"),
                ContentJson.article(4, "same-later", "\"pubDateEpochMs\":100"),
                ContentJson.article(3, "same-earlier", "\"pubDateEpochMs\":100"))
                .toSortedList().toBlocking().single();

        // pinned has the oldest date (50) but priority 5, so it leads. new (200) comes before old
        // (100). same-earlier and same-later both have 100, so they fall back to feed index, 3
        // before 4, even though they were emitted in the other order.
        assertEquals(Arrays.asList("pinned", "new", "old", "same-earlier", "same-later"), guids(sorted));
    }

    @Test
    public void displayWindowDropsOnlyArticlesThatEndedBefore() {
        // The cutoff is noon UTC. ended closes at 11:59 and is dropped, while ending-later closes
        // at 13:00 and stays. An article with no endDisplay, or with one that does not parse, is
        // kept rather than dropped.
        DateTime now = new DateTime(2020, 5, 1, 12, 0, DateTimeZone.UTC);
        List<Article> shown = Observable.just(
                ContentJson.article(0, "ended", "\"endDisplay\":\"2020-05-01T11:59:00Z\""),
                ContentJson.article(1, "ending-later", "\"endDisplay\":\"2020-05-01T13:00:00Z\""),
                ContentJson.article(2, "open", ""),
                ContentJson.article(3, "unparsable", "\"endDisplay\":\"soon\""))
                .filter(Articles.filterDisplayEndingBefore(now))
                .toList().toBlocking().single();

        assertEquals(Arrays.asList("ending-later", "open", "unparsable"), guids(shown));
    }

    @Test
    public void newerThanFilterKeepsArticlesWithinTheMaximumAge() {
        // The clock is fixed at 10 000 ms and the maximum age is 5 000. fresh (9 000, age 1 000)
        // stays and stale (4 000, age 6 000) goes. undated has no publication time and is dropped
        // as well.
        DateTimeUtils.setCurrentMillisFixed(10_000);
        List<Article> recent = Observable.just(
                ContentJson.article(0, "fresh", "\"pubDateEpochMs\":9000"),
                ContentJson.article(1, "stale", "\"pubDateEpochMs\":4000"),
                ContentJson.article(2, "undated", ""))
                .filter(Articles.getNewerThanFilter(5_000))
                .toList().toBlocking().single();

        assertEquals(Arrays.asList("fresh"), guids(recent));
    }

    @Test
    public void shareDataNeedsALink() {
        // Share data needs a non-empty link: with no link field hasShareData is false, and an
        // empty link gives null share data. The expected title shows that ContentJson titles each
        // article "Title " plus its guid.
        Article linked = ContentJson.article(0, "g", "\"link\":\"http://site/g\"");
        assertTrue(Articles.hasShareData(linked));
        assertEquals("http://site/g", Articles.getShareData(linked).getLink());
        assertEquals("Title g", Articles.getShareData(linked).getTitle());
        assertFalse(Articles.hasShareData(ContentJson.article(0, "g", "")));
        assertNull(Articles.getShareData(ContentJson.article(0, "g", "\"link\":\"\"")));
    }
}
