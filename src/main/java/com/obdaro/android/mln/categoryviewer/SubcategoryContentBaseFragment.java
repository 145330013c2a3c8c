/*
 * Loads the article list for one subcategory and keeps it current for a subclass that renders it.
 * onCreate resolves the category and subcategory from the ids read by the base class, then starts
 * the first content request; requestSubcategoryUpdate later asks for newer content. Both go
 * through subscribeUpdates, which keeps one live subscription and delivers on the main thread.
 * Results go to ContentSubscriber, which replaces the stored list and calls the subclass hooks.
 * onDestroy ends the subscription.
 */
package com.obdaro.android.mln.categoryviewer;

import android.os.Bundle;
import android.support.annotation.CallSuper;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.articles.FeedPathProviders;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.FeedPathProvider;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.util.Articles;
import com.obdaro.mlndata.content.util.ContentUtils;
import com.obdaro.mlndata.content.warden.ContentWarden;
import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

import timber.log.Timber;

public abstract class SubcategoryContentBaseFragment extends SubcategoryBaseFragment {

  private Category category;
  private Subcategory subcategory;
  /**
   * Starts empty so the first request's switchIfEmpty fallback and the emptiness check in
   * requestSubcategoryUpdate work before any content arrives; it is only ever replaced by an
   * immutable copy.
   */
  private List<Article> contentArticles = Collections.emptyList();
  private Subscription updateSubscription = null;

  protected Category getCategory() {
    return category;
  }

  protected Subcategory getSubcategory() {
    return subcategory;
  }

  protected List<Article> getContentArticles() {
    return ImmutableList.copyOf(contentArticles);
  }

  protected abstract String getLoggingTag();

  @CallSuper
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ContentRetriever contentRetriever = MobileLocalNews.getContentRetriever();
    // Searches every category for the subcategory matching both ids and takes the first hit; the
    // category is taken from that subcategory's parent. If nothing matches, no content is
    // requested.
    if (subcategory == null || category == null) {
      Optional<Subcategory> subcategoryOptional = FluentIterable.from(contentRetriever.getCategories())
              .transformAndConcat(ContentUtils.getSubcategoryItr(getCategoryId(), getSubcategoryId())).first();
      if (subcategoryOptional.isPresent()) {
        subcategory = subcategoryOptional.get();
        category = subcategory.getParent();
      }
    }
    if (subcategory != null) {
      Timber.i("Requesting Articles with subcategory = " + subcategory);
      final Observable<Article> contentObservable = contentRetriever.getContent(FeedPathProviders.augment(subcategory));

      final DateTime filterTime = DateTime.now();

      // An empty source falls back to the stored articles; articles are filtered against the time
      // captured above, then sorted into one list. Unlike requestSubcategoryUpdate, an empty list
      // still reaches onNext here.
      subscribeUpdates(
              contentObservable.switchIfEmpty(Observable.from(contentArticles))
                      .filter(Articles.filterDisplayEndingBefore(filterTime))
                      .toSortedList());
    }
  }

  @CallSuper
  @Override
  public void onDestroy() {
    super.onDestroy();
    if (updateSubscription != null) {
      updateSubscription.unsubscribe();
      updateSubscription = null;
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  /**
   * Relies on the subcategory resolved in onCreate. With nothing loaded yet it goes straight to
   * the source; otherwise it passes the current articles so the retriever can return only newer
   * content.
   */
  protected void requestSubcategoryUpdate() {
    final ContentRetriever contentRetriever = MobileLocalNews.getContentRetriever();
    FeedPathProvider pathProvider = FeedPathProviders.augment(subcategory);
    final DateTime filterTime = DateTime.now();

    final Observable<Article> getContentObservable;
    if (contentArticles.isEmpty()) {
      getContentObservable = contentRetriever.getContent(pathProvider, ContentWarden.CachePolicy.SOURCE_ONLY);
    } else {
      getContentObservable = contentRetriever.getContentIfNewer(pathProvider, contentArticles);
    }

    subscribeUpdates(getContentObservable
            .switchIfEmpty(Observable.from(contentArticles))
            .filter(Articles.filterDisplayEndingBefore(filterTime))
            .toSortedList().filter(new Func1<List<Article>, Boolean>() {
              @Override
              public Boolean call(List<Article> articles) {
                // Drops an empty result so the current list is kept and onContentUpdated is not
                // called; onCompleted still fires, so onContentUpdateComplete runs either way.
                return !articles.isEmpty();
              }
            }));
  }

  /* if you want to know if this was done because of an update or initial refresh then please change the method parameters and surrounding logic. */
  public abstract void onContentUpdated();

  public abstract void onContentUpdateError();

  /**
   * This method will get called even if we do not receive any new content.
   * If there was an error getting new updates however, this method will  not be called
   */
  public void onContentUpdateComplete() {
    if (isVisibleToUser()) {
      contentBecomesVisible();
    }
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
  }

  private void subscribeUpdates(Observable<List<Article>> observable) {
    // Unsubscribing first stops a late result from an earlier request from overwriting the list
    // after a newer request starts.
    if (updateSubscription != null) {
      updateSubscription.unsubscribe();
    }
    updateSubscription = observable
            .observeOn(AndroidSchedulers.mainThread()).subscribe(new ContentSubscriber());
  }

  private class ContentSubscriber implements Observer<List<Article>> {

    @Override
    public void onCompleted() {
      Timber.i("Content update complete");
      onContentUpdateComplete();
    }

    @Override
    public void onError(Throwable e) {
      Timber.e(e, "Failed to update content");
      // Under the Rx contract onCompleted does not follow an error, so onContentUpdateComplete is
      // skipped.
      onContentUpdateError();
    }

    @Override
    public void onNext(List<Article> articleList) {
      Timber.i("New Content found with %s articles", articleList.size());
      contentArticles = ImmutableList.copyOf(articleList);
      onContentUpdated();
    }
  }
}
