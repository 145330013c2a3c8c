package com.obdaro.mlndata.channels;

import com.obdaro.mlndata.channels.data.PushStateRepo;
import com.obdaro.mlndata.channels.topics.TopicChannel;
import com.obdaro.mlndata.channels.users.UserChannel;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.push.PushService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

import rx.Completable;
import rx.Scheduler;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.schedulers.Schedulers;
import rx.subjects.ReplaySubject;

/**
 * The install's push state: whether push is enabled, and the topic and weather channels the
 * user follows. The registration with the push server is brought up to date on every change.
 *
 * Topic ids are the push audience ids of the content ("topic-" and a name). The app's main
 * (breaking news) topic is MAIN_TOPIC_ID: every install with push enabled gets its pushes, so it
 * takes no subscription; the push enabled flag stands for it.
 */
public class PushManager {

    public static final String MAIN_TOPIC_ID = "topic-main";

    private static final Logger LOGGER = Logger.getLogger(PushManager.class.getSimpleName());

    /**
     * One registration at a time, in the order asked for, each sending the state of its time.
     */
    private static final Scheduler REGISTRATIONS = Schedulers.from(Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            final Thread thread = new Thread(runnable, "push-registration");
            // Daemon, so a queued registration doesn't keep the JVM alive.
            thread.setDaemon(true);
            return thread;
        }
    }));

    public final ChannelManager.Mutable<WeatherContentChannel> weatherManager;
    public final ChannelManager.Mutable<TopicChannel> topicManager;

    private final PushStateRepo stateRepo;
    private final PushService pushService;

    public PushManager(PushStateRepo stateRepo, PushService pushService,
                       ChannelManager.Mutable<TopicChannel> topicManager,
                       ChannelManager.Mutable<WeatherContentChannel> weatherManager) {
        this.stateRepo = stateRepo;
        this.pushService = pushService;
        this.topicManager = topicManager;
        this.weatherManager = weatherManager;
    }

    public static boolean isMainTopic(@Nullable String channelId) {
        return MAIN_TOPIC_ID.equals(channelId);
    }

    public boolean isPushEnabled() {
        return stateRepo.isPushEnabled();
    }

    /**
     * A change is kept and registered.
     */
    public void setPushEnabled(boolean enabled) {
        // An unchanged value registers nothing; call forceUpdate to register anyway.
        if (enabled != stateRepo.isPushEnabled()) {
            stateRepo.setPushEnabled(enabled);
            forceUpdate();
        }
    }

    /**
     * Registers the push enabled flag and the subscribed topic and weather channels with the push
     * server, in the background. The Completable tells how it went; a failure is also logged, and
     * the next change or forceUpdate registers again.
     */
    public Completable forceUpdate() {
        // A ReplaySubject keeps the outcome, so a caller that subscribes after the registration
        // has ended still learns how it went.
        final ReplaySubject<Object> done = ReplaySubject.create();
        // Subscribed here rather than by the caller, so the registration runs even when the
        // returned Completable is ignored, as the change hooks do.
        Completable.defer(new Func0<Completable>() {
            @Override
            public Completable call() {
                // Channels are read inside defer, on the registration thread. A queued
                // registration therefore sends the state at the time it runs, not the time it was
                // asked.
                final List<UserChannel> channels = new ArrayList<>(topicManager.getUserChannels());
                channels.addAll(weatherManager.getUserChannels());
                return pushService.register(isPushEnabled(), channels);
            }
        }).subscribeOn(REGISTRATIONS).subscribe(new Action0() {
            @Override
            public void call() {
                done.onCompleted();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                LOGGER.log(Level.WARNING, "Push registration failed", throwable);
                done.onError(throwable);
            }
        });
        return done.toCompletable();
    }
}
