/*
 * Turns the saved channel records into a RepoChannelManager by looking each one up and sorting the
 * outcomes: a found channel is tracked along with its record, a failed lookup keeps only the
 * record, and an unknown channel loses both. The repo is read when build is called, but the
 * lookups run only once the returned Single is subscribed.
 */
package com.obdaro.mlndata.channels.managers;

import com.obdaro.mlndata.channels.PushChannel;
import com.obdaro.mlndata.channels.data.ChannelRepo;
import com.obdaro.mlndata.channels.lookups.ChannelIdLookup;
import com.obdaro.mlndata.channels.users.UserChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

import rx.Observable;
import rx.Single;
import rx.functions.Func1;

/**
 * Builds a manager of channels the user picked (weather channels): the records in the repo,
 * each looked up by id for its current data. A channel the lookup no longer knows is dropped; one
 * whose lookup fails stays in the repo, untracked, and is looked up again next time.
 */
public final class ChannelManagerBuilder {

    private static final Logger LOGGER = Logger.getLogger(ChannelManagerBuilder.class.getSimpleName());

    private ChannelManagerBuilder() {
    }

    /**
     * Pairs the repo of saved records with the id lookup for one kind of channel; build needs
     * both.
     */
    public static class Config<T extends PushChannel> {
        final ChannelRepo<UserChannel> repo;
        final ChannelIdLookup<T> lookup;

        public Config(ChannelRepo<UserChannel> repo, ChannelIdLookup<T> lookup) {
            this.repo = repo;
            this.lookup = lookup;
        }
    }

    static <T extends PushChannel> Single<RepoChannelManager<T>> build(final Config<T> config) {
        // concatMap runs the lookups one after another, so the outcomes reach toList in the order
        // of the saved records, which keeps the user's channel order.
        return Observable.from(config.repo.load())
                .concatMap(new Func1<UserChannel, Observable<Lookup<T>>>() {
                    @Override
                    public Observable<Lookup<T>> call(final UserChannel record) {
                        // take(1) keeps only the first channel a lookup emits, so each record
                        // yields exactly one outcome; a lookup that completes empty becomes null
                        // through defaultIfEmpty.
                        return config.lookup.lookupChannelById(record.getId())
                                .take(1)
                                .map(new Func1<T, Lookup<T>>() {
                                    @Override
                                    public Lookup<T> call(T channel) {
                                        return new Lookup<>(record, channel);
                                    }
                                })
                                .defaultIfEmpty(null)
                                .onErrorReturn(new Func1<Throwable, Lookup<T>>() {
                                    @Override
                                    public Lookup<T> call(Throwable throwable) {
                                        // Recovering here means one failing lookup can't fail the
                                        // whole build. The record survives with no channel and is
                                        // looked up again on the next build.
                                        LOGGER.log(Level.WARNING, "Unable to look up channel " + record.getId(), throwable);
                                        return new Lookup<>(record, null);
                                    }
                                });
                    }
                })
                .toList()
                .map(new Func1<List<Lookup<T>>, RepoChannelManager<T>>() {
                    @Override
                    public RepoChannelManager<T> call(List<Lookup<T>> lookups) {
                        final List<T> channels = new ArrayList<>();
                        final List<UserChannel> records = new ArrayList<>();
                        // For example, with records A, B and C, where A is found, B's lookup fails
                        // and C is unknown: channels holds A and records holds A and B. C is left
                        // out, so the manager's next save drops it from the repo.
                        for (Lookup<T> lookup : lookups) {
                            // null: the lookup no longer knows the channel
                            if (lookup != null) {
                                records.add(lookup.record);
                                if (lookup.channel != null) {
                                    channels.add(lookup.channel);
                                }
                            }
                        }
                        // create gives A the subscription from its record and keeps B's record
                        // untracked.
                        return RepoChannelManager.create(config.repo, channels, records);
                    }
                })
                .toSingle();
    }

    /**
     * The outcome for one record. The channel is null when the lookup failed.
     */
    private static final class Lookup<T> {
        final UserChannel record;
        @Nullable final T channel;

        Lookup(UserChannel record, @Nullable T channel) {
            this.record = record;
            this.channel = channel;
        }
    }
}
