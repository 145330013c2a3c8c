/*
 * Gathers articles for alerts from every push subscription's feed and from the target
 * subcategory's paths. It drops articles by display end and by age, and, if enabled, by push
 * subscription. The remaining articles are sorted and each is turned into a ContentAlert whose
 * target is a jump URI into the push subcategory, keyed by the article's guid.
 */
package com.obdaro.mlndata.alerts;

import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.PushChannel;
import com.obdaro.mlndata.channels.PushManager;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.data.PushInfo;
import com.obdaro.mlndata.content.impl.FeedPathContainer;
import com.obdaro.mlndata.content.uri.MlnJumpUri;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.obdaro.mlndata.content.util.Articles;
import com.obdaro.mlndata.content.util.Categories;
import com.obdaro.mlndata.content.util.RxDataUtils;
import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.joda.time.DateTime;

import rx.Observable;
import rx.functions.Func1;

public class ContentAlertService {
    /**
     * toSortedList emits one list, and this re-emits its items one by one in sorted order. Sorting
     * with no comparator uses natural ordering, so Article must implement Comparable.
     */
    public static Func1<List<Article>, Observable<Article>> EXTRACT_FROM_SORTED = new Func1<List<Article>, Observable<Article>>() {
        @Override
        public Observable<Article> call(List<Article> articles) {
            return Observable.from(articles);
        }
    };
    public static Func1<Article, ContentAlert> ALERT_CONVERTER = new Func1<Article, ContentAlert>() {
        @Override
        public ContentAlert call(Article article) {
            return ContentAlert.fromArticle(article, new MlnJumpUri(SubcategoryType.PUSH, article.getGuid()));
        }
    };

    private final ContentRetriever contentRetriever;
    private final PushManager pushManager;
    private final Boolean filter;

    public ContentAlertService(ContentRetriever contentRetriever, PushManager pushManager, Boolean filterUsingPush) {
        this.contentRetriever = contentRetriever;
        this.pushManager = pushManager;
        this.filter = filterUsingPush;
    }

    /**
     * Flattens all categories into their subcategories and returns the first one that matches the
     * URI's filter, or absent if none does.
     */
    public Optional<Subcategory> getAlertTarget(MlnUri target) {
        return FluentIterable.from(contentRetriever.getCategories())
                .transformAndConcat(Categories.TO_SUBCATS)
                .firstMatch(RxDataUtils.filterAsPredicate(target.getSubcategoryFilter()));
    }

    public Observable<ContentAlert> getAlerts(MlnUri target, DateTime referenceTime, long maxAgeInMillis) {
        Optional<Subcategory> targetSubcat = getAlertTarget(target);
        ImmutableList.Builder feeds = ImmutableList.builder();
        //Always add all subscriptions
        for (ChannelManager.UserSubscription channel : pushManager.weatherManager.getAllSubscriptions()) {
            // Each subscription's channel must be a PushChannel.Content, or the cast throws
            // ClassCastException. Channels without a feed are skipped.
            if (((PushChannel.Content) channel.channel).getChannelFeed() != null) {
                feeds.add(((PushChannel.Content) channel.channel).getChannelFeed());
            }
        }
        // Stays null when no subcategory matches, and in that case the feeds come from
        // subscriptions alone.
        PushInfo pushInfo = null;
        if (targetSubcat.isPresent()) {
            feeds.addAll(targetSubcat.get().getPaths());
            pushInfo = targetSubcat.get().getPushInfo();
        }
        Observable<Article> content = contentRetriever.getContent(new FeedPathContainer(pushInfo, feeds.build()))
                .filter(Articles.filterDisplayEndingBefore(referenceTime))
                .filter(Articles.getNewerThanFilter(maxAgeInMillis));

        // filter is a Boolean, so it must not be null: unboxing null throws NullPointerException.
        if (filter) {
            content = content.filter(filterNotSubscribed(pushManager));
        }
        // Nothing is emitted until the content observable completes, because all articles must be
        // collected before sorting.
        return content.toSortedList()
                .flatMap(EXTRACT_FROM_SORTED)
                .map(ALERT_CONVERTER);
    }

    /**
     * Keeps an article if it was pushed to the main topic, or if channelId stays null (not NEWS,
     * no push info, or the main-topic channel). Otherwise it keeps the article only if the channel
     * is both tracked and subscribed. For example, a NEWS article on an unsubscribed non-main
     * channel returns false and is dropped.
     */
    public static Func1<Article, Boolean> filterNotSubscribed(final PushManager pushManager) {
        return new Func1<Article, Boolean>() {
            @Override
            public Boolean call(Article article) {
                PushInfo pushInfo = article.getPushInfo();
                String channelId = null;
                if (article.getType() == Article.Type.NEWS && pushInfo != null && !PushManager.isMainTopic(pushInfo.getChannelId())) {

                    channelId = pushInfo.getChannelId();
                }
                return article.wasPushedToMainTopic() || channelId == null ||
                        (
                                pushManager.topicManager.isTrackingChannel(channelId)
                                        &&
                                        pushManager.topicManager.isSubscribed(channelId)
                        );
            }
        };
    }
}
