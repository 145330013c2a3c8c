/*
 * Waits for both the topic manager and the weather manager to be built, then wires them to a new
 * PushManager. Both managers call back into it on every subscription change. A failure in either
 * build fails the returned Single.
 */
package com.obdaro.mlndata.channels.managers;

import com.obdaro.mlndata.channels.PushManager;
import com.obdaro.mlndata.channels.data.PushStateRepo;
import com.obdaro.mlndata.channels.topics.TopicChannel;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.push.PushService;

import rx.Single;
import rx.functions.Func2;

/**
 * Builds the push manager from its repos and services.
 */
public final class PushManagerBuilder {

    private PushManagerBuilder() {
    }

    /**
     * Emits the push manager once its topic and weather managers are built; every later change
     * of a subscription is registered with the push service.
     */
    public static Single<PushManager> create(final PushStateRepo stateRepo, final PushService pushService,
                                             TopicManagerBuilder.Config topics,
                                             ChannelManagerBuilder.Config<WeatherContentChannel> weather) {
        // zip emits only after both Singles succeed. If either fails, the result fails and no
        // manager is made.
        return Single.zip(TopicManagerBuilder.build(topics), ChannelManagerBuilder.build(weather),
                new Func2<RepoChannelManager<TopicChannel>, RepoChannelManager<WeatherContentChannel>, PushManager>() {
                    @Override
                    public PushManager call(RepoChannelManager<TopicChannel> topicManager, RepoChannelManager<WeatherContentChannel> weatherManager) {
                        final PushManager pushManager = new PushManager(stateRepo, pushService, topicManager, weatherManager);
                        // One Runnable serves both managers. The Completable from forceUpdate is
                        // dropped here, so a failed registration after a change shows only in its
                        // log.
                        final Runnable register = new Runnable() {
                            @Override
                            public void run() {
                                pushManager.forceUpdate();
                            }
                        };
                        // The hooks are set before the PushManager is returned, so every change
                        // made through it reaches the push service.
                        topicManager.setChangeHook(register);
                        weatherManager.setChangeHook(register);
                        return pushManager;
                    }
                });
    }
}
