package com.obdaro.mlndata.channels;

import com.obdaro.mlndata.channels.users.UserChannel;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tracks a set of push channels and whether the user is subscribed to each of them.
 */
public interface ChannelManager<T extends PushChannel>  {
    /**
     * Adds methods that reorder or change the set of tracked channels. Read-only callers should
     * use the base interface instead.
     */
    interface Mutable<T extends PushChannel> extends ChannelManager<T> {
        @NotNull T removeChannel(@NotNull String channelId);

        void addChannel(@NotNull T channel);

        /**
         * When insertFirst is true, the channel goes at the front of the ordering instead of the
         * end.
         */
        void addChannel(@NotNull T channel, boolean insertFirst);

        void moveChannel(@NotNull String channelId, int newIndex);
    }

    /**
     * Pairs a channel with the user's subscription flag. Both fields are final, so a change in
     * state needs a new instance.
     */
    static class UserSubscription<T extends PushChannel> {
        public final T channel;
        public final boolean isSubscribed;

        public UserSubscription(T channel, boolean isSubscribed) {
            this.channel = channel;
            this.isSubscribed = isSubscribed;
        }
    }
    /**
     *
     * @return A new list containing a representation of everything currently subscribed to a given channel
     */
    List<UserChannel> getUserChannels();

    /**
     *
     * @return A new list of all subscriptions the user knows about (subscribed or not)
     */
    @NotNull List<UserSubscription<T>> getAllSubscriptions();
    /**
     * Returns null when the id is not tracked by this manager.
     */
    @Nullable UserSubscription<T> getSubscription(String channelId);
    /**
     * Check if a given channel is subscribed
     * @param channelId the id channel to check
     * @return true only if the id belongs to a channel currently tracked by this instance
     */
    boolean isSubscribed(@NotNull String channelId);

    /**
     * Check if a given channel is tracked, whether subscribed or not
     * @param channelId the id of the channel
     * @return true only if the channel belongs to the channels current tracked by this instance
     */
    boolean isTrackingChannel(@NotNull String channelId);

    /**
     * After a change, the listener set through setListener is notified through
     * onSubscriptionChanged.
     */
    void setSubscribed(@NotNull String channelId, boolean subscribe);

    /**
     * Gives the position of the channel in this manager's ordering, which moveChannel can change.
     */
    int indexOf(@NotNull String channelId);

    void setListener(OnSubscriptionChangedListener listener);

    interface OnSubscriptionChangedListener {
        void onSubscriptionChanged();
    }
}
