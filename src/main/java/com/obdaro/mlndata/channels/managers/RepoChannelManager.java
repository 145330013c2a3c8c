package com.obdaro.mlndata.channels.managers;

import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.PushChannel;
import com.obdaro.mlndata.channels.data.ChannelRepo;
import com.obdaro.mlndata.channels.users.UserChannel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A ChannelManager over an ordered list of subscriptions. Every change is saved to its repo as
 * user channel records, followed by the records it keeps without tracking them (channels that
 * couldn't be resolved this time), and then announced: first to the push manager's hook, then
 * to the listener.
 */
class RepoChannelManager<T extends PushChannel> implements ChannelManager.Mutable<T> {

    private final ChannelRepo<UserChannel> repo;
    private final List<UserSubscription<T>> subscriptions;
    private final List<UserChannel> untracked;
    @Nullable private Runnable changeHook;
    @Nullable private OnSubscriptionChangedListener listener;

    private RepoChannelManager(ChannelRepo<UserChannel> repo, List<UserSubscription<T>> subscriptions, List<UserChannel> untracked) {
        this.repo = repo;
        // The lists are copied, so later changes to the caller's lists do not reach the manager.
        this.subscriptions = new ArrayList<>(subscriptions);
        this.untracked = new ArrayList<>(untracked);
    }

    /**
     * Tracks the channels in the order given. A channel's subscription comes from its record, if
     * the records have one (a channel without a record starts unsubscribed); records of channels
     * not given are kept untracked.
     */
    static <T extends PushChannel> RepoChannelManager<T> create(ChannelRepo<UserChannel> repo, List<T> channels, List<UserChannel> records) {
        // A LinkedHashMap keeps the records in the order read, so untracked records are saved back
        // in that order. When two records share an id, the later one wins.
        final Map<String, UserChannel> byId = new LinkedHashMap<>();
        for (UserChannel record : records) {
            byId.put(record.getId(), record);
        }
        final List<UserSubscription<T>> subscriptions = new ArrayList<>();
        for (T channel : channels) {
            // Removing the record means that whatever is left in byId afterwards is exactly the
            // untracked records. If a channel id is given twice, only the first copy finds a
            // record, so the second starts unsubscribed.
            final UserChannel record = byId.remove(channel.getId());
            subscriptions.add(new UserSubscription<>(channel, record != null && record.isSubscribed()));
        }
        return new RepoChannelManager<>(repo, subscriptions, new ArrayList<>(byId.values()));
    }

    /**
     * Runs after every change, before the listener is told.
     */
    void setChangeHook(@Nullable Runnable changeHook) {
        this.changeHook = changeHook;
    }

    /**
     * Subscribed channels only.
     */
    @Override
    public synchronized List<UserChannel> getUserChannels() {
        // These are new records built on each call; every one has subscribed set to true.
        final List<UserChannel> channels = new ArrayList<>();
        for (UserSubscription<T> subscription : subscriptions) {
            if (subscription.isSubscribed) {
                channels.add(UserChannel.of(subscription.channel, true));
            }
        }
        return channels;
    }

    @NotNull
    @Override
    public synchronized List<UserSubscription<T>> getAllSubscriptions() {
        // Callers get a copy, so they can iterate it without holding the lock while changes go on.
        return new ArrayList<>(subscriptions);
    }

    @Nullable
    @Override
    public synchronized UserSubscription<T> getSubscription(String channelId) {
        final int index = indexOf(channelId);
        return index < 0 ? null : subscriptions.get(index);
    }

    @Override
    public boolean isSubscribed(@NotNull String channelId) {
        final UserSubscription<T> subscription = getSubscription(channelId);
        return subscription != null && subscription.isSubscribed;
    }

    @Override
    public boolean isTrackingChannel(@NotNull String channelId) {
        return getSubscription(channelId) != null;
    }

    /**
     * @throws IllegalArgumentException when the channel is not tracked
     */
    @Override
    public void setSubscribed(@NotNull String channelId, boolean subscribe) {
        // Only the list change is made under the lock. changed() takes the lock again just long
        // enough to snapshot the list.
        synchronized (this) {
            final int index = indexOf(channelId);
            if (index < 0) {
                throw new IllegalArgumentException("Not tracking channel " + channelId);
            }
            // Setting a channel to the state it already has changes nothing: nothing is saved and
            // neither the hook nor the listener runs.
            if (subscriptions.get(index).isSubscribed == subscribe) {
                return;
            }
            subscriptions.set(index, new UserSubscription<>(subscriptions.get(index).channel, subscribe));
        }
        changed();
    }

    @Override
    public synchronized int indexOf(@NotNull String channelId) {
        for (int i = 0; i < subscriptions.size(); i++) {
            if (subscriptions.get(i).channel.getId().equals(channelId)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void setListener(OnSubscriptionChangedListener listener) {
        this.listener = listener;
    }

    /**
     * @throws IllegalArgumentException when the channel is not tracked
     */
    @NotNull
    @Override
    public T removeChannel(@NotNull String channelId) {
        final T removed;
        synchronized (this) {
            final int index = indexOf(channelId);
            if (index < 0) {
                throw new IllegalArgumentException("Not tracking channel " + channelId);
            }
            removed = subscriptions.remove(index).channel;
        }
        changed();
        return removed;
    }

    @Override
    public void addChannel(@NotNull T channel) {
        addChannel(channel, false);
    }

    /**
     * A new channel starts subscribed when it sends pushes. A channel already tracked keeps its
     * place and subscription, and takes the new data.
     */
    @Override
    public void addChannel(@NotNull T channel, boolean insertFirst) {
        synchronized (this) {
            final int index = indexOf(channel.getId());
            if (index >= 0) {
                // An already tracked channel takes the new channel object but keeps its index and
                // its subscription flag.
                subscriptions.set(index, new UserSubscription<>(channel, subscriptions.get(index).isSubscribed));
            } else {
                // With insertFirst the channel goes to index 0; otherwise it goes to the end.
                subscriptions.add(insertFirst ? 0 : subscriptions.size(), new UserSubscription<>(channel, channel.isPushEnabled()));
            }
        }
        changed();
    }

    /**
     * An index past either end moves the channel to that end.
     *
     * @throws IllegalArgumentException when the channel is not tracked
     */
    @Override
    public void moveChannel(@NotNull String channelId, int newIndex) {
        synchronized (this) {
            final int index = indexOf(channelId);
            if (index < 0) {
                throw new IllegalArgumentException("Not tracking channel " + channelId);
            }
            final UserSubscription<T> subscription = subscriptions.remove(index);
            // newIndex counts positions after the removal. With three channels, one is removed and
            // two remain, so 5 becomes 2 (the end) and -1 becomes 0.
            subscriptions.add(Math.max(0, Math.min(newIndex, subscriptions.size())), subscription);
        }
        changed();
    }

    private void changed() {
        // The records are snapshotted under the lock. The repo save and the callbacks then run
        // without holding it.
        final List<UserChannel> records = new ArrayList<>();
        synchronized (this) {
            for (UserSubscription<T> subscription : subscriptions) {
                records.add(UserChannel.of(subscription.channel, subscription.isSubscribed));
            }
            // Untracked records come after the tracked ones, so records of channels that couldn't
            // be resolved survive every save.
            records.addAll(untracked);
        }
        repo.save(records);
        // The hook is read into a local once, so a concurrent setChangeHook(null) between the
        // check and the call can't make it null.
        final Runnable hook = changeHook;
        if (hook != null) {
            hook.run();
        }
        // The listener is also read once into a local, for the same reason as the hook.
        final OnSubscriptionChangedListener current = listener;
        if (current != null) {
            current.onSubscriptionChanged();
        }
    }
}
