/*
 * Static helpers for push channels. One part is a shared Gson that uses custom adapters for
 * UserChannel, TopicChannel and WeatherContentChannel. Another is a set of Guava predicates that
 * select a ChannelManager's subscriptions by their subscribed flag. A third is a set of RxJava
 * Func1 filters that match a PushChannel by type, id, name or push flag. The enum declares no
 * constants, so it is never instantiated and only holds these methods.
 */
package com.obdaro.mlndata.channels.utils;

import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.PushChannel;
import com.obdaro.mlndata.channels.topics.TopicChannel;
import com.obdaro.mlndata.channels.users.UserChannel;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.content.ChannelType;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import rx.functions.Func1;

public enum  ChannelUtils {;

    private static class INSTANCE {
        public static Gson gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapter(UserChannel.class, new UserChannel.GsonAdapter())
                .registerTypeAdapter(TopicChannel.class, new TopicChannel.GsonAdapter())
                .registerTypeAdapter(WeatherContentChannel.class, new WeatherContentChannel.GsonAdapter())
                .create();
    }

    public static Gson gson() {
        return INSTANCE.gson;
    }

    /**
     * Returns true as soon as one subscription has isSubscribed set, because anyMatch stops at the
     * first hit. An empty subscription list gives false.
     */
    public static <R extends PushChannel> boolean anyChannelHasPushOptedIn(ChannelManager<R> channelManager) {
        return FluentIterable.from(channelManager.getAllSubscriptions())
                .anyMatch(filterUserSubscribed(true));
    }

    @NotNull
    public static Predicate<ChannelManager.UserSubscription> filterUserSubscribed(final boolean checkFor) {
        return new Predicate<ChannelManager.UserSubscription>() {
            @Override
            public boolean apply(final ChannelManager.UserSubscription input) {
                return input.isSubscribed == checkFor;
            }
        };
    }

    /**
     * Keeps the order of getAllSubscriptions and returns a Guava ImmutableList. That list rejects
     * nulls, so a subscribed entry with a null channel throws NullPointerException.
     */
    public static <R extends PushChannel> List<R> getAllUserPushEnabledChannels(ChannelManager<R> channelManager) {
        return FluentIterable.from(channelManager.getAllSubscriptions())
                .filter(filterUserSubscribed(true))
                .transform(new Function<ChannelManager.UserSubscription<R>, R>() {
                    @Override
                    public R apply(ChannelManager.UserSubscription<R> rUserSubscription) {
                        return rUserSubscription.channel;
                    }
                })
                .toList();
    }

    public static Func1<PushChannel, Boolean> filterByType(final ChannelType desiredType) {
        return new Func1<PushChannel, Boolean>() {
            @Override
            public Boolean call(final PushChannel topic) {
                // Calls equals on the channel's own type, not on desiredType.
                return topic.getType().equals(desiredType);
            }
        };
    }
    public static Func1<PushChannel, Boolean> filterById(@NotNull final String desiredId) {
        // The check uses checkState, so a null or empty id throws IllegalStateException when the
        // filter is created, not when it is applied.
        Preconditions.checkState(!Strings.isNullOrEmpty(desiredId), "Unable to filter on empty topicId");
        return new Func1<PushChannel, Boolean>() {
            @Override
            public Boolean call(final PushChannel topic) {
                return topic.getId().equals(desiredId);
            }
        };
    }
    public static Func1<PushChannel, Boolean> filterByName(@NotNull final String desiredName) {
        Preconditions.checkState(!Strings.isNullOrEmpty(desiredName), "Unable to filter on an empty channel name");
        return new Func1<PushChannel, Boolean>() {
            @Override
            public Boolean call(final PushChannel topic) {
                // desiredName sits on the left of equals, so a channel with a null name, which
                // WeatherContentChannel allows, simply fails to match. filterById, by contrast,
                // calls equals on the channel's id.
                return desiredName.equals(topic.getName());
            }
        };

    }
    public static Func1<PushChannel, Boolean> filterByPushState(final boolean desiredState) {
        return new Func1<PushChannel, Boolean>() {
            @Override
            public Boolean call(final PushChannel topic) {
                // Reads the channel's own isPushEnabled flag. This is separate from the
                // isSubscribed flag of UserSubscription used by the predicates above.
                return topic.isPushEnabled() == desiredState;
            }
        };
    }


}
