/*
 * Builds analytics event objects for one session and stamps each with the session clock's time at
 * the moment its create method is called. The constructor reads the clock and session id from the
 * session once, so the factory stays bound to that session's clock. Create methods that take
 * content objects null-check them first. They then reduce them to names, subcategory types and
 * labels before calling the event constructors, so the events hold only strings and simple values.
 * Each method returns the result typed as Event.
 */
package com.obdaro.android.mln.session.events;

import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.generic.AppOpenEvent;
import com.obdaro.android.mln.session.events.generic.ArticleSetOpenEvent;
import com.obdaro.android.mln.session.events.generic.ArticleSwipeEvent;
import com.obdaro.android.mln.session.events.generic.CategoryOpenEvent;
import com.obdaro.android.mln.session.events.generic.MediaOpenEvent;
import com.obdaro.android.mln.session.events.generic.PushOptEvent;
import com.obdaro.android.mln.session.events.generic.PushSubscriptionEvent;
import com.obdaro.android.mln.session.events.generic.ShareEvent;
import com.obdaro.android.mln.session.events.generic.WeatherWidgetClickEvent;
import com.obdaro.android.mln.session.events.generic.WebPageViewedEvent;
import com.obdaro.android.mln.session.events.internal.InternalActivityEvent;
import com.obdaro.android.mln.session.events.view.AppOpenAdViewEvent;
import com.obdaro.android.mln.session.events.view.ArticleViewEvent;
import com.obdaro.android.mln.session.events.view.FrontPageViewEvent;
import com.obdaro.android.mln.session.events.view.ImageSlideshowViewEvent;
import com.obdaro.android.mln.session.events.view.LoadingScreenViewEvent;
import com.obdaro.android.mln.session.events.view.SettingsViewEvent;
import com.obdaro.android.mln.session.events.view.StreamScrollEvent;
import com.obdaro.android.mln.session.events.view.SubcategoryViewEvent;
import com.obdaro.android.mln.session.events.view.VideoViewEvent;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.obdaro.time.Clock;
import com.google.common.collect.Iterables;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Predicates.notNull;

public class MLNEventFactory {
	/**
	 * Source of every event timestamp; it is read on each create call rather than once, so two
	 * calls give two independent times.
	 */
	private final Clock mClock;
	private final String mSessionId;

	/**
	 * Throws NullPointerException if the session, its clock or its session id is null, so later
	 * create calls never need to guard against a missing clock.
	 */
	public MLNEventFactory(final MLNSession session) {
		checkNotNull(session);
		mClock = checkNotNull(session.getClock(), "Cannot use session with null clock");
		mSessionId = checkNotNull(session.getSessionId(), "Cannot use session with null session id");
	}

	/**
	 * The origin is fixed to push; the destination is not null-checked here and goes straight to
	 * the event.
	 */
	public Event createPushAppOpenEvent(final String destination) {
		return AppOpenEvent.fromPush(mClock.timestamp(), destination);
	}

	public Event createArticleSwipeEvent() {
		return new ArticleSwipeEvent(mClock.timestamp());
	}

	/**
	 * ShareEvent's constructor takes the content before the timestamp, unlike most events here.
	 */
	public Event createContentShareEvent(final String content) {
		return new ShareEvent(content, mClock.timestamp());
	}

	/**
	 * Both options are passed as raw ints; PushOptEvent converts them to text when building its
	 * label.
	 */
	public Event createPushOptEvent(final int oldOption, final int newOption) {
		return new PushOptEvent(mClock.timestamp(), oldOption, newOption);
	}

	public Event createPushSubscriptionEvent(final String token, final Boolean isSubscribed) {
		return new PushSubscriptionEvent(mClock.timestamp(), token, isSubscribed);
	}

	public Event createWeatherWidgetClickedEvent() {
		return new WeatherWidgetClickEvent(mClock.timestamp());
	}

	public Event createWebPageViewedEvent(final String pageUrl) {
		return new WebPageViewedEvent(pageUrl, mClock.timestamp());
	}

	/**
	 * The index string becomes the event's media name and label; the type is kept and later
	 * selects the action text.
	 */
	public Event createMediaOpen(final String category, final String subcategory,
								 final MediaItem.MediaType type, final String index) {
		checkNotNull(category);
		checkNotNull(subcategory);
		checkNotNull(index);
		return new MediaOpenEvent(mClock.timestamp(), category, subcategory, index, type);
	}

	/**
	 * Only the category and subcategory names are stored, not the content objects themselves.
	 */
	public Event createArticleSetOpenEvent(final Category category, final Subcategory subcategory) {
		checkNotNull(category);
		checkNotNull(subcategory);
		return new ArticleSetOpenEvent(mClock.timestamp(), category.getName(), subcategory.getName());
	}

	public Event createCategoryOpenEvent(final Category category) {
		checkNotNull(category);
		return new CategoryOpenEvent(mClock.timestamp(), category.getName());
	}

	public Event createAppOpenAdViewEvent() {
		return new AppOpenAdViewEvent(mClock.timestamp());
	}

	public Event createArticleViewEvent(final Category category, final Subcategory subcategory, final Article article) {
		checkNotNull(category);
		checkNotNull(subcategory);
		checkNotNull(article);
		// Uses the first non-null of title, link and the fallback, so a null title with link "a/b"
		// yields "a/b". Because the fallback literal is never null, find cannot throw
		// NoSuchElementException.
		final String label = Iterables.find(Arrays.asList(
						article.getTitle(),
						article.getLink(),
						"Unknown"),
				notNull());

		return new ArticleViewEvent(mClock.timestamp(), category.getName(), subcategory.getName(), label);

	}

	public Event createFrontPageViewEvent() {
		return new FrontPageViewEvent(mClock.timestamp());
	}

	public Event createImageSlideshowViewEvent(final Category category, final Subcategory subcategory, final Article article) {
		checkNotNull(category);
		checkNotNull(subcategory);
		checkNotNull(article);
		// Uses the same first-non-null label rule as the article view, and also records the
		// subcategory type.
		final String label = Iterables.find(Arrays.asList(
						article.getTitle(),
						article.getLink(),
						"Unknown"),
				notNull());

		return new ImageSlideshowViewEvent(mClock.timestamp(), category.getName(), subcategory.getName(),
				subcategory.getSubcategoryType(), label);

	}

	public Event createLoadingScreenViewEvent() {
		return new LoadingScreenViewEvent(mClock.timestamp());
	}

	public Event createSettingScreenViewEvent() {
		return new SettingsViewEvent(mClock.timestamp());
	}

	public Event createSubcategoryViewEvent(final Category category, final Subcategory subcategory) {
		checkNotNull(category);
		checkNotNull(subcategory);
		// This constructor takes the subcategory type before the category and subcategory names.
		return new SubcategoryViewEvent(mClock.timestamp(), subcategory.getSubcategoryType(),
				category.getName(), subcategory.getName());
	}

	public Event createVideoViewEvent(final Category category, final Subcategory subcategory, final Article article) {
		checkNotNull(category);
		checkNotNull(subcategory);
		checkNotNull(article);
		// Uses the same first-non-null label rule as the other article-based views.
		final String label = Iterables.find(Arrays.asList(
						article.getTitle(),
						article.getLink(),
						"Unknown"),
				notNull());

		return new VideoViewEvent(mClock.timestamp(), category.getName(), subcategory.getName(),
				subcategory.getSubcategoryType(), label);
	}

	public Event createVideoViewEvent(final Category category, final Subcategory subcategory, final String title, final String link) {
		checkNotNull(category);
		checkNotNull(subcategory);
		checkNotNull(title);
		checkNotNull(link);
		// Both title and link were checked non-null above, so this lookup always returns title and
		// never reaches the later entries.
		final String label = Iterables.find(Arrays.asList(
						title,
						link,
						"Unknown"),
				notNull());

		return new VideoViewEvent(mClock.timestamp(), category.getName(), subcategory.getName(),
				subcategory.getSubcategoryType(), label);
	}
	/**
	 * The annotation only informs tools and callers; checkNotNull is what enforces it at runtime.
	 */
	public Event createStreamScrollEvent(@NotNull final Subcategory subcategory, final int position) {
		checkNotNull(subcategory);
		return new StreamScrollEvent(mClock.timestamp(), subcategory.getSubcategoryType(),
				subcategory.getName(), position);
	}

	/**
	 * Neither argument is checked here, unlike the content-based create methods.
	 */
	public Event createInternalEvent(final String category, final String activity) {
		return new InternalActivityEvent(category, activity, mClock.timestamp());
	}
}
