/*
 * Checks the MlnUri parser and the MlnUris lookups against the sample app's content. String forms
 * must survive a parse-and-print round trip, and malformed strings must give an empty result from
 * tryParseUri. Nav and jump URIs must resolve to the expected category, subcategory and article.
 * Every lookup here goes through one ContentRetriever taken from SampleApp.warden(), so all tests
 * read the same content, loaded once per JVM from the local content server.
 */
package com.obdaro.mlndata.content.uri;

import android.app.Application;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.ContentJson;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.warden.SampleApp;
import com.google.common.collect.Iterables;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

// RxJava takes the android-all classes for a device, so its operators need the Android runtime;
// the data layer needs no application of its own.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MlnUrisTest {

    /**
     * ContentWarden serves as the ContentRetriever here, and SampleApp hands the same cached
     * instance to every test class that asks.
     */
    private final ContentRetriever retriever = SampleApp.warden();

    @Test
    public void stringFormsRoundTrip() {
        // The third nav segment is an article guid, percent-encoded. asStringUrl writes ':' and
        // '/' as %3A and %2F, and the filter from the parsed URI matches an article whose guid is
        // the decoded value.
        MlnUri nav = MlnUris.parseUri("mln://nav/10/101/http%3A%2F%2Fsite%2Fa%2F1");
        assertEquals("mln://nav/10/101/http%3A%2F%2Fsite%2Fa%2F1", new MlnNavUri("10", "101", "http://site/a/1").asStringUrl());
        assertTrue(nav.getArticleFilter().call(ContentJson.article(0, "http://site/a/1", "")));
        // With a null subcategory the printed form stops after the category, so neither trailing
        // segment appears.
        assertEquals("mln://nav/10", new MlnNavUri("10", null).asStringUrl());

        // The expected string shows the jump form as the type's number (35 for PUSH) followed by
        // the guid, form-encoded so that the space becomes '+'.
        MlnUri jump = new MlnJumpUri(SubcategoryType.PUSH, "g 1");
        assertEquals("mln://jump/35/g+1", jump.asStringUrl());
        // Printing, parsing and printing again must give the same string, so the parser has to
        // turn '+' back into a space; otherwise the second print would encode the '+' itself.
        assertEquals(jump.asStringUrl(), MlnUris.parseUri(jump.asStringUrl()).asStringUrl());
    }

    @Test
    public void malformedStringsDoNotParse() {
        // Each entry trips one rejection: null or empty input, a foreign scheme, a nav with no
        // category, an empty category segment, too many segments, an unknown type number, a jump
        // without a guid, an unknown host, and a broken percent escape.
        for (String bad : new String[]{null, "", "http://nav/1", "mln://nav", "mln://nav//2", "mln://nav/1/2/3/4",
                "mln://jump/999/g", "mln://jump/35", "mln://other/1", "mln://nav/%zz"}) {
            // The input string is the assertion message, so a failure names the string that parsed
            // when it should not have.
            assertFalse(bad, MlnUris.tryParseUri(bad).isPresent());
        }
    }

    @Test
    public void navUriResolvesItsCategorySubcategoryAndArticle() {
        // A category-only URI gives null filters, not match-all ones. getSubcategory then yields
        // every subcategory of category 2 that survived SampleApp's filters: Videos, Live and
        // Radio, hence 3.
        MlnUri categoryOnly = new MlnNavUri("2", null);
        assertNull(categoryOnly.getSubcategoryFilter());
        assertNull(categoryOnly.getArticleFilter());
        assertEquals("Watch & Listen", Iterables.getOnlyElement(MlnUris.getCategory(retriever, categoryOnly)).getName());
        assertEquals(3, Iterables.size(MlnUris.getSubcategory(retriever, categoryOnly)));

        // This resolves category 1, subcategory 12 (Local) and guid top-2, and the article is
        // found because Local's feed merges in the top stories.
        MlnUri article = MlnUris.parseUri("mln://nav/1/12/top-2");
        assertEquals("Local", Iterables.getOnlyElement(MlnUris.getSubcategory(retriever, article)).getName());
        // single() fails unless exactly one article matches the URI.
        Article found = MlnUris.getArticle(retriever, article).toBlocking().single();
        assertEquals("Storm knocks out power across the county", found.getTitle());

        // A subcategory id under the wrong category matches nothing.
        assertTrue(Iterables.isEmpty(MlnUris.getSubcategory(retriever, new MlnNavUri("2", "12"))));
    }

    @Test
    public void jumpUriFindsTheArticleInTheSubcategoryOfItsType() {
        // A jump URI names no category. The lookups find the subcategory whose type is PUSH
        // (Alerts), then its category (News), then the guid within that subcategory.
        MlnUri jump = new MlnJumpUri(SubcategoryType.PUSH, "alert-2");
        assertEquals("News", Iterables.getOnlyElement(MlnUris.getCategory(retriever, jump)).getName());
        assertEquals("Alerts", Iterables.getOnlyElement(MlnUris.getSubcategory(retriever, jump)).getName());
        assertEquals("wx-10001", MlnUris.getArticle(retriever, jump).toBlocking().single().getPushInfo().getChannelId());
    }
}
