package com.obdaro.mlndata.channels.topics;

import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.network.util.OkUtil;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.gson.annotations.Expose;

import java.util.List;

import rx.Single;
import rx.functions.Func1;

/**
 * Puts the app's topics in the order they are shown and offered in.
 */
public interface TopicOrderingService {

    /**
     * The app setting naming the ordering endpoint. It answers {"topics": [topic ids]}.
     */
    String ORDER_URL_SETTING = "PUSH_TOPIC_ORDER_URL";

    /**
     * Keeps the topics in the order given (content order).
     */
    TopicOrderingService CONTENT_ORDER = new TopicOrderingService() {
        @Override
        public Single<List<TopicChannel>> order(List<TopicChannel> topics) {
            // The given list itself is emitted, in content order.
            return Single.just(topics);
        }
    };

    /**
     * Emits the topics reordered; fails when the order can't be had.
     */
    Single<List<TopicChannel>> order(List<TopicChannel> topics);

    /**
     * Orders topics as the ordering endpoint says.
     */
    class Impl implements TopicOrderingService {

        private final OkNetwork network;
        private final String url;

        public Impl(OkNetwork network, String url) {
            this.network = network;
            this.url = url;
        }

        /**
         * The endpoint named by the ORDER_URL_SETTING setting; content order when the app has no
         * such setting.
         */
        public static TopicOrderingService from(OkNetwork network, SettingRetriever settings) {
            final Optional<String> url = settings.getSettingForKey(ORDER_URL_SETTING);
            // An empty setting value is treated like a missing one: content order is used.
            return url.isPresent() && !Strings.isNullOrEmpty(url.get()) ? new Impl(network, url.get()) : CONTENT_ORDER;
        }

        @Override
        public Single<List<TopicChannel>> order(final List<TopicChannel> topics) {
            // A network error or an unreadable body fails the Single. toSingle also fails if the
            // response stream is empty or emits more than once.
            return network.getUrl(url)
                    .compose(OkUtil.responseAsType(OrderData.class))
                    .map(new Func1<OrderData, List<TopicChannel>>() {
                        @Override
                        public List<TopicChannel> call(OrderData order) {
                            // A missing "topics" array leaves the topics in content order. Ids
                            // that match no given topic are ignored.
                            return TopicChannels.inOrder(topics, order.topics);
                        }
                    })
                    .toSingle();
        }

        private static class OrderData {
            @Expose List<String> topics;
        }
    }
}
