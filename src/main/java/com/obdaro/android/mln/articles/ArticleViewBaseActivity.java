/*
 * Resolves a subcategory from the target URI that a subclass supplies, loads that subcategory's
 * article feed, and hands the sorted list to the subclass through onContentAvailable. onCreate
 * finishes the activity when no subcategory resolves or the load fails, and onDestroy cancels the
 * load. Subclasses read results through getArticles, getCategory and getSubcategory, which are
 * filled in only after onCreate gets past its early returns.
 */
package com.obdaro.android.mln.articles;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.application.AudioEnabledActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.FeedPathProvider;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.obdaro.mlndata.content.uri.MlnUris;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

import timber.log.Timber;

import static com.obdaro.mlndata.content.util.Articles.filterDisplayEndingBefore;
import static com.google.common.base.Optional.fromNullable;
import static com.google.common.collect.ImmutableList.copyOf;
import static com.google.common.collect.Iterables.getFirst;

/**
 * Base Activity that has some handling that every type of article view activity should have
 */
public abstract class ArticleViewBaseActivity extends AudioEnabledActivity
{
    private Category    category;
    private Subcategory        subcategory;
    private Subscription       feedSubscription;
    /**
     * Starts empty and is replaced in one step by an immutable copy when the feed arrives, so
     * getArticles never sees a partial list.
     */
    private List<Article> contentList = Collections.emptyList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Nothing is loaded when the activity is finishing or isExpiring is true. Such an early
        // return leaves category and subcategory null, so the id getters below throw while the
        // name getters return null.
        if (isFinishing() || isExpiring()) {
            return;
        }

        final ContentRetriever contentRetriever = MobileLocalNews.getContentRetriever();
        final MlnUri uri = getTargetUri();
        // Takes the first subcategory that MlnUris reports for the URI; a null URI or an empty
        // result finishes the activity.
        final Optional<Subcategory> potentialSubcategory =
                uri == null ? Optional.<Subcategory>absent() : fromNullable(getFirst(
                        MlnUris.getSubcategory(contentRetriever, uri),
                        null
                ));

        if (!potentialSubcategory.isPresent()) {
            finish();
            return;
        }

        subcategory = potentialSubcategory.get();
        category = subcategory.getParent();

        final FeedPathProvider feedPathProvider = FeedPathProviders.augment(subcategory);
        // The time is captured once, so the display-end filter compares every article against the
        // moment the screen was created.
        final DateTime now = DateTime.now();

        // Pointer articles are dropped, and toSortedList collects the rest in their natural order
        // into a single list, so onNext runs once before onCompleted on success.
        feedSubscription = contentRetriever
                .getContent(feedPathProvider)
                .filter(filterDisplayEndingBefore(now))
                .filter(new Func1<Article, Boolean>()
                {
                    @Override
                    public Boolean call(Article article) {
                        return !article.isPointer();
                    }
                })
                .toSortedList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<Article>>()
                {
                    @Override
                    public void onCompleted() {
                        // Subclasses can read getArticles here. An empty feed still reaches this
                        // point, with an empty list.
                        onContentAvailable();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.w(e, "Failed to get content for Subcategory %s", subcategory);
                        finish();
                    }

                    @Override
                    public void onNext(List<Article> articles) {
                        contentList = copyOf(articles);
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribing keeps callbacks from reaching a destroyed activity; the null check covers
        // the early returns in onCreate.
        if (feedSubscription != null) {
            feedSubscription.unsubscribe();
            feedSubscription = null;
        }
    }

    @Nullable
    public String getCategoryName() {
        return category != null ? category.getName() : null;
    }

    @Nullable
    public String getSubcategoryName() {
        return subcategory != null ? subcategory.getName() : null;
    }

    public String getCategoryId() {
        return category.getId();
    }

    public String getSubcategoryId() {
        return subcategory.getId();
    }

    public void fireArticleMetric(Article article) {
        final MLNSession session = MLNSession.getExistingInstance(this);

        // The event records this screen's category and subcategory along with the given article.
        session.recordEvent(session.getEventFactory().createArticleViewEvent(getCategory(), getSubcategory(), article));
    }

    protected abstract void onContentAvailable();

    protected Category getCategory() {
        return category;
    }

    protected Subcategory getSubcategory() {
        return subcategory;
    }

    protected List<Article> getArticles() {
        // Returns a fresh copy, which is empty before the feed completes.
        return ImmutableList.copyOf(contentList);
    }

    @Nullable
    protected abstract MlnUri getTargetUri();

}
