/*
 * Checks the ContentWarden that SampleApp builds. It covers the filtered category tree, settings
 * lookup with and without a converter, subcategory feeds (including a merged feed), article
 * fields, push targets, the newer-content check, and failure for an unknown app. The warden is
 * shared through SampleApp, so these tests only read from it. The subcategory helper flattens
 * every category into its subcategories to find one by id.
 */
package com.obdaro.mlndata.content.warden;

import android.app.Application;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.util.Categories;
import com.obdaro.mlndata.content.util.RxDataUtils;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Func1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// RxJava takes the android-all classes for a device, so its operators need the Android runtime;
// the data layer needs no application of its own.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContentWardenTest {

    private final ContentWarden warden = SampleApp.warden();

    /**
     * Takes the first subcategory with this id across all categories. Optional.get throws if the
     * id was filtered out of the tree.
     */
    private Subcategory subcategory(String id) {
        return FluentIterable.from(warden.getCategories()).transformAndConcat(Categories.TO_SUBCATS)
                .firstMatch(s -> s.getId().equals(id)).get();
    }

    private static List<String> guids(Iterable<Article> articles) {
        List<String> guids = new ArrayList<>();
        for (Article article : articles) {
            guids.add(article.getGuid());
        }
        return guids;
    }

    @Test
    public void wardenHoldsTheSampleAppsCategoriesAndSubcategories() {
        List<String> names = new ArrayList<>();
        for (Category category : warden.getCategories()) {
            names.add(category.getName());
            for (Subcategory subcategory : category.getSubcategories()) {
                names.add(" " + subcategory.getName());
            }
        }
        // The hidden, radar and tablet-only subcategories are left out.
        assertEquals(ImmutableList.of("News", " Top Stories", " Local", " Alerts", " Photos", " Galleries", " Send Your Story",
                "Watch & Listen", " Videos", " Live", " Radio",
                "Weather & Traffic", " Forecast", " Traffic", " School Closings"), names);
        assertEquals(SubcategoryType.AUDIO_STREAM, subcategory("23").getSubcategoryType());
        // filterAsPredicate adapts the Rx Func1 type filter into the Guava predicate that anyMatch
        // takes. At least one PUSH subcategory must survive SampleApp's filters.
        assertTrue(FluentIterable.from(warden.getCategories()).transformAndConcat(Categories.TO_SUBCATS)
                .anyMatch(RxDataUtils.filterAsPredicate(com.obdaro.mlndata.content.util.Subcategories.getTypeFilter(SubcategoryType.PUSH))));
    }

    @Test
    public void settingsAreLookedUpByKey() {
        // Keys match exactly, and a missing key gives an absent Optional rather than an exception.
        assertEquals("http://api.example/content/v1/templates/article.html",
                warden.getSettingForKey("ARTICLE_HTML_TEMPLATE_URL").get());
        assertFalse(warden.getSettingForKey("NO_SUCH_SETTING").isPresent());
        // With a converter, the stored string passes through it, and STRING_AS_BOOLEAN must yield
        // false for this setting.
        assertFalse(warden.getSettingForKey("HIDE_DOAPP_BRANDING", RxDataUtils.STRING_AS_BOOLEAN).get());
        // Integer::parseInt applied to SUPPORT_EMAIL's value must leave the result absent, the
        // same as a missing key, rather than let an exception escape.
        Func1<String, Integer> failing = Integer::parseInt;
        assertFalse(warden.getSettingForKey("SUPPORT_EMAIL", failing).isPresent());
    }

    @Test
    public void subcategoryFeedsGiveTheirArticlesOnce() {
        // Local merges the top stories feed after its own.
        List<Article> local = warden.getContent(subcategory("12")).toList().toBlocking().single();
        // Local's own two articles come first, then the three top stories, each exactly once.
        assertEquals(ImmutableList.of("local-1", "local-2", "top-1", "top-2", "top-3"), guids(local));
        // local-1 carries three media entries and a publication time in the past. Its click action
        // holds a nav URI built from category 1, subcategory 12 and its own guid.
        Article market = local.get(0);
        assertEquals(3, market.getMedia().size());
        assertTrue(market.getPubEpoch() < System.currentTimeMillis());
        assertEquals("mln://nav/1/12/local-1", market.getClickAction().getContentUri().asStringUrl());
        // Articles without their own push target take the subcategory's.
        assertEquals("topic-top", warden.getContent(subcategory("11")).toBlocking().first().getPushInfo().getChannelId());
        // Passing the full current list as already known gives an empty result.
        assertTrue(warden.getContentIfNewer(subcategory("12"), local).isEmpty().toBlocking().single());
        // Passing only the first two articles gives all five back, not just the three that are
        // missing, so the whole feed is emitted once anything is new.
        assertEquals(5, warden.getContentIfNewer(subcategory("12"), local.subList(0, 2)).count().toBlocking().single().intValue());
    }

    @Test
    public void unknownAppFailsToLoad() {
        // createForApp returns an Observable. For an unknown app id it ends in an error, which
        // materialize turns into a notification the test can inspect without a thrown exception.
        assertTrue(ContentWarden.createForApp(new MlnContentSource(SampleApp.network(), new CategoryConverter.Builder().build()),
                "NO_SUCH_APP", ContentWarden.AppType.ANDROID)
                .materialize().toBlocking().first().isOnError());
    }
}
