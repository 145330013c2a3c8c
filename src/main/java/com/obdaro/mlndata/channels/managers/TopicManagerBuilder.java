package com.obdaro.mlndata.channels.managers;

import com.obdaro.mlndata.channels.data.ChannelRepo;
import com.obdaro.mlndata.channels.topics.TopicChannel;
import com.obdaro.mlndata.channels.topics.TopicChannels;
import com.obdaro.mlndata.channels.topics.TopicOrderingService;
import com.obdaro.mlndata.channels.users.UserChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import rx.Single;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Builds the topic manager: the content's topics, ordered by the ordering service, with the
 * user's subscriptions from the user topic repo. Topics new to the user start unsubscribed.
 */
public final class TopicManagerBuilder {

    private static final Logger LOGGER = Logger.getLogger(TopicManagerBuilder.class.getSimpleName());

    private TopicManagerBuilder() {
    }

    public static class Config {
        final ChannelRepo<TopicChannel> topicRepo;
        final ChannelRepo<UserChannel> userTopicRepo;
        final List<TopicChannel> topics;
        final TopicOrderingService ordering;

        /**
         * @param topicRepo     keeps the topics as last ordered, the order used when the
         *                      ordering service can't be reached
         * @param userTopicRepo keeps the user's topic subscriptions
         * @param topics        the content's topics, in content order
         */
        public Config(ChannelRepo<TopicChannel> topicRepo, ChannelRepo<UserChannel> userTopicRepo,
                      List<TopicChannel> topics, TopicOrderingService ordering) {
            this.topicRepo = topicRepo;
            this.userTopicRepo = userTopicRepo;
            this.topics = topics;
            this.ordering = ordering;
        }
    }

    /**
     * A failure of the ordering service doesn't fail the build; the order falls back to the one
     * saved last.
     */
    static Single<RepoChannelManager<TopicChannel>> build(final Config config) {
        return config.ordering.order(config.topics)
                .doOnSuccess(new Action1<List<TopicChannel>>() {
                    @Override
                    public void call(List<TopicChannel> ordered) {
                        // Only an order the service gave is saved. Falling back therefore keeps
                        // reusing the last order the service actually served.
                        config.topicRepo.save(ordered);
                    }
                })
                .onErrorReturn(new Func1<Throwable, List<TopicChannel>>() {
                    @Override
                    public List<TopicChannel> call(Throwable throwable) {
                        LOGGER.log(Level.WARNING, "Topic order unavailable, using the last one", throwable);
                        // Saved ids come first, in saved order. Topics with no saved id follow in
                        // content order, and saved ids that are no longer in the content are
                        // dropped. With nothing saved, this is plain content order.
                        final List<String> lastOrder = new ArrayList<>();
                        for (TopicChannel topic : config.topicRepo.load()) {
                            lastOrder.add(topic.getId());
                        }
                        return TopicChannels.inOrder(config.topics, lastOrder);
                    }
                })
                .map(new Func1<List<TopicChannel>, RepoChannelManager<TopicChannel>>() {
                    @Override
                    public RepoChannelManager<TopicChannel> call(List<TopicChannel> ordered) {
                        // Records are loaded from the same repo the manager saves into. Records of
                        // topics no longer in the content stay untracked and are written back on
                        // every save.
                        return RepoChannelManager.create(config.userTopicRepo, ordered, config.userTopicRepo.load());
                    }
                });
    }
}
