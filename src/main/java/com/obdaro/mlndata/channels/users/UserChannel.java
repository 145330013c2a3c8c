/*
 * A value record of one channel's subscription state, with a hand-written JsonObject adapter.
 * Equality covers the subscribed flag as well, so the same channel with its flag flipped is a
 * different value. The adapter writes exactly the three keys it reads, so a serialize/deserialize
 * round trip gives back an equal UserChannel. The type is stored as ChannelType.contentType and
 * mapped back by exact name match.
 */
package com.obdaro.mlndata.channels.users;

import com.obdaro.mlndata.channels.PushChannel;
import com.obdaro.mlndata.content.ChannelType;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.jetbrains.annotations.NotNull;

/**
 * The user's record of one channel: which channel, and whether the user is subscribed to it.
 * This is what the repos keep and what is registered with the push server.
 */
public class UserChannel {

    /**
     * The type is part of identity, so a weather and a topic channel that share an id stay
     * distinct.
     */
    @NotNull private final ChannelType type;
    @NotNull private final String id;
    private final boolean subscribed;

    public UserChannel(@NotNull ChannelType type, @NotNull String id, boolean subscribed) {
        this.type = type;
        this.id = id;
        this.subscribed = subscribed;
    }

    /**
     * Only the type and id are taken from the channel. Its name and push flag are not kept here.
     */
    public static UserChannel of(PushChannel channel, boolean subscribed) {
        return new UserChannel(channel.getType(), channel.getId(), subscribed);
    }

    @NotNull
    public ChannelType getType() {
        return type;
    }

    @NotNull
    public String getId() {
        return id;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UserChannel)) {
            return false;
        }
        final UserChannel other = (UserChannel) o;
        // For example, (TOPIC, "topic-top", true) is not equal to (TOPIC, "topic-top", false). A
        // PushChannel is never equal to a UserChannel.
        return type == other.type && id.equals(other.id) && subscribed == other.subscribed;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(type, id, subscribed);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("type", type).add("id", id).add("subscribed", subscribed).toString();
    }

    /**
     * Reads and writes {"type": "topic" or "weather", "id": ..., "subscribed": ...}.
     */
    public static class GsonAdapter implements JsonDeserializer<UserChannel>, JsonSerializer<UserChannel> {

        @Override
        public UserChannel deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
            // Arrays, primitives and JSON null are rejected here, before any key is read.
            if (!json.isJsonObject()) {
                throw new JsonParseException("A user channel is an object: " + json);
            }
            final JsonObject object = json.getAsJsonObject();
            // typeOf returns null for a missing type, a non-primitive type or an unknown name, and
            // all of these fail the check below.
            final ChannelType type = typeOf(object.get("type"));
            final JsonElement id = object.get("id");
            // The id only has to be a primitive, so a numeric id of 42 is read as the string "42".
            if (type == null || id == null || !id.isJsonPrimitive()) {
                throw new JsonParseException("A user channel needs a known type and an id: " + json);
            }
            final JsonElement subscribed = object.get("subscribed");
            // A missing "subscribed" key reads as not subscribed.
            return new UserChannel(type, id.getAsString(), subscribed != null && subscribed.getAsBoolean());
        }

        @Override
        public JsonElement serialize(final UserChannel src, final Type typeOfSrc, final JsonSerializationContext context) {
            final JsonObject object = new JsonObject();
            // Writing the type's contentType is what lets typeOf map it back on read.
            object.addProperty("type", src.type.contentType);
            object.addProperty("id", src.id);
            object.addProperty("subscribed", src.subscribed);
            return object;
        }

        /**
         * This scans the ChannelType values for a case-sensitive match on contentType. "Topic"
         * would not match "topic".
         */
        private static ChannelType typeOf(JsonElement type) {
            if (type != null && type.isJsonPrimitive()) {
                for (ChannelType channelType : ChannelType.values()) {
                    if (channelType.contentType.equals(type.getAsString())) {
                        return channelType;
                    }
                }
            }
            return null;
        }
    }
}
