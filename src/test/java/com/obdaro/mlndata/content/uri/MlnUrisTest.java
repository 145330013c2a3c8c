package com.obdaro.mlndata.content.uri;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.ContentJson;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.FeedPathProvider;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import org.junit.Test;

import java.util.List;

import rx.Observable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MlnUrisTest {

    private final Category news = ContentJson.category(ContentJson.CATEGORY);
    private final Category sports = ContentJson.category(ContentJson.CATEGORY.replace("\"10\"", "\"20\"")
            .replace("\"101\"", "\"201\"").replace("\"102\"", "\"202\"").replace("\"35\"", "\"2\""));

    /** Serves the two categories; every feed holds articles a1 and a2, tagged with the feed's first path. */
    private final ContentRetriever retriever = new ContentRetriever() {
        @Override
        public Iterable<Category> getCategories() {
            return ImmutableList.of(news, sports);
        }

        @Override
        public Observable<Article> getContent(FeedPathProvider provider) {
            String path = provider.getPaths().get(0);
            return Observable.just(ContentJson.article(0, "a1", "\"link\":\"" + path + "\""),
                    ContentJson.article(1, "a2", "\"link\":\"" + path + "\""));
        }

        @Override
        public Observable<Article> getContentIfNewer(FeedPathProvider provider, List<Article> current) {
            return Observable.empty();
        }
    };

    @Test
    public void stringFormsRoundTrip() {
        MlnUri nav = MlnUris.parseUri("mln://nav/10/101/http%3A%2F%2Fsite%2Fa%2F1");
        assertEquals("mln://nav/10/101/http%3A%2F%2Fsite%2Fa%2F1", new MlnNavUri("10", "101", "http://site/a/1").asStringUrl());
        assertTrue(nav.getArticleFilter().call(ContentJson.article(0, "http://site/a/1", "")));
        assertEquals("mln://nav/10", new MlnNavUri("10", null).asStringUrl());

        MlnUri jump = new MlnJumpUri(SubcategoryType.PUSH, "g 1");
        assertEquals("mln://jump/35/g+1", jump.asStringUrl());
        assertEquals(jump.asStringUrl(), MlnUris.parseUri(jump.asStringUrl()).asStringUrl());
    }

    @Test
    public void malformedStringsDoNotParse() {
        for (String bad : new String[]{null, "", "http://nav/1", "mln://nav", "mln://nav//2", "mln://nav/1/2/3/4",
                "mln://jump/999/g", "mln://jump/35", "mln://other/1", "mln://nav/%zz"}) {
            assertFalse(bad, MlnUris.tryParseUri(bad).isPresent());
        }
    }

    @Test
    public void navUriResolvesItsCategorySubcategoryAndArticle() {
        MlnUri categoryOnly = new MlnNavUri("20", null);
        assertNull(categoryOnly.getSubcategoryFilter());
        assertNull(categoryOnly.getArticleFilter());
        assertEquals(ImmutableList.of(sports), ImmutableList.copyOf(MlnUris.getCategory(retriever, categoryOnly)));
        assertEquals(2, Iterables.size(MlnUris.getSubcategory(retriever, categoryOnly)));

        MlnUri article = new MlnNavUri("20", "202", "a2");
        Subcategory subcategory = Iterables.getOnlyElement(MlnUris.getSubcategory(retriever, article));
        assertEquals("202", subcategory.getId());
        Article found = MlnUris.getArticle(retriever, article).toBlocking().single();
        assertEquals("a2", found.getGuid());
        assertEquals("feeds/push", found.getLink());

        // A subcategory id under the wrong category matches nothing.
        assertTrue(Iterables.isEmpty(MlnUris.getSubcategory(retriever, new MlnNavUri("10", "202"))));
    }

    @Test
    public void jumpUriFindsTheArticleInTheSubcategoryOfItsType() {
        MlnUri jump = new MlnJumpUri(SubcategoryType.PUSH, "a1");
        assertEquals(ImmutableList.of(news), ImmutableList.copyOf(MlnUris.getCategory(retriever, jump)));
        assertEquals("102", Iterables.getOnlyElement(MlnUris.getSubcategory(retriever, jump)).getId());
        assertEquals("a1", MlnUris.getArticle(retriever, jump).toBlocking().single().getGuid());
    }
}
