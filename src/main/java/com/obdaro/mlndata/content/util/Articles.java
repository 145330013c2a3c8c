package com.obdaro.mlndata.content.util;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.impl.Shareable;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;

import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;

import rx.functions.Func1;

/**
 * Ordering, filters and share data of articles.
 */
public final class Articles {

    private Articles() {
    }

    /**
     * Higher priority first, then newer publication first, then lower feed order, then by guid.
     */
    public static int compare(Article first, Article second) {
        // Priority and pubEpoch swap their arguments to sort descending. A missing pubEpoch or
        // order sorts after present ones. For example, priority 2 precedes priority 1, and at
        // equal priority epoch 200 precedes epoch 100.
        return ComparisonChain.start()
                .compare(second.getPriority(), first.getPriority())
                .compare(second.getPubEpoch(), first.getPubEpoch(), Ordering.natural().nullsLast())
                .compare(first.getOrder(), second.getOrder(), Ordering.natural().nullsLast())
                .compare(first.getGuid(), second.getGuid())
                .result();
    }

    /**
     * Lets through the articles whose display has not ended before the given time: those with no
     * end display, or one that doesn't parse, or one at or after the time.
     */
    public static Func1<Article, Boolean> filterDisplayEndingBefore(final DateTime time) {
        return new Func1<Article, Boolean>() {
            @Override
            public Boolean call(Article article) {
                final Optional<DateTime> end = StringUtils.tryParseDateTime(article.getEndDisplay());
                // isBefore is strict, so an article whose display ends exactly at the time is
                // kept.
                return !end.isPresent() || !end.get().isBefore(time);
            }
        };
    }

    /**
     * Lets through the articles published within the last maxAgeInMillis; those without a
     * publication time are dropped.
     */
    public static Func1<Article, Boolean> getNewerThanFilter(final long maxAgeInMillis) {
        return new Func1<Article, Boolean>() {
            @Override
            public Boolean call(Article article) {
                final Long pubEpoch = article.getPubEpoch();
                // A zero or negative epoch counts as missing. For example, with maxAgeInMillis
                // 3600000 at now 10000000, epochs from 6400000 on pass.
                return pubEpoch != null && pubEpoch > 0
                        && pubEpoch >= DateTimeUtils.currentTimeMillis() - maxAgeInMillis;
            }
        };
    }

    /**
     * The article's link and title; null when it has no link.
     */
    @Nullable
    public static Shareable.Share getShareData(Article article) {
        final String link = article.getLink();
        // An empty link counts as no link.
        return Strings.isNullOrEmpty(link) ? null : new Shareable.Share(link, article.getTitle());
    }

    public static boolean hasShareData(Article article) {
        return getShareData(article) != null;
    }
}
