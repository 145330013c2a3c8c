package com.obdaro.mlndata.channels.utils;

import com.obdaro.mlndata.channels.PushChannel;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

/**
 * Equality, hashing and printing of push channels by their common fields (type, id, name and
 * push flag), so channels of different classes with the same fields compare equal.
 */
public final class PushChannels {

    private PushChannels() {
    }

    public static int hashCode(PushChannel channel) {
        // Hashing uses the fields areEqual compares, so equal channels of different classes hash
        // alike.
        return Objects.hashCode(channel.getType(), channel.getId(), channel.getName(), channel.isPushEnabled());
    }

    public static boolean areEqual(PushChannel a, PushChannel b) {
        // Objects.equal lets a null name equal another null name.
        return a == b || (a.getType() == b.getType()
                && Objects.equal(a.getId(), b.getId())
                && Objects.equal(a.getName(), b.getName())
                && a.isPushEnabled() == b.isPushEnabled());
    }

    public static MoreObjects.ToStringHelper toStringHelper(PushChannel channel) {
        return MoreObjects.toStringHelper(channel)
                .add("type", channel.getType())
                .add("id", channel.getId())
                .add("name", channel.getName())
                .add("push", channel.isPushEnabled());
    }
}
