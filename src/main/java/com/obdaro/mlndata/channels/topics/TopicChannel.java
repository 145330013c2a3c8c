/*
 * An immutable topic channel plus a Gson adapter that converts it to and from JSON. equals,
 * hashCode and toString go through PushChannels, which compares type, id, name and push flag, so
 * the content uri never affects equality or hashing. The adapter reads and writes through the
 * private Data record. Deserializing requires an id. Serializing writes the type name from
 * getType, so every written topic carries "topic".
 */
package com.obdaro.mlndata.channels.topics;

import com.obdaro.mlndata.channels.PushChannel;
import com.obdaro.mlndata.channels.utils.PushChannels;
import com.obdaro.mlndata.content.ChannelType;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.obdaro.mlndata.content.uri.MlnUris;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.Expose;

import java.lang.reflect.Type;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An immutable push topic: a push audience of the app's content, with the content it belongs
 * to. The id is the audience id (for example "topic-top"); see PushManager.isMainTopic.
 */
public class TopicChannel implements PushChannel {

    /**
     * The id is what TopicChannels.inOrder matches order entries against, and what fromContent
     * uses to drop duplicate audiences.
     */
    @NotNull private final String id;
    @Nullable private final String name;
    private final boolean isPushEnabled;
    /**
     * This field is left out of equality and hashing, so two topics that differ only in content
     * uri are equal and hash alike.
     */
    @Nullable private final MlnUri contentUri;

    public TopicChannel(@NotNull String id, @Nullable String name, boolean isPushEnabled, @Nullable MlnUri contentUri) {
        this.id = id;
        this.name = name;
        this.isPushEnabled = isPushEnabled;
        this.contentUri = contentUri;
    }

    @NotNull
    @Override
    public ChannelType getType() {
        return ChannelType.TOPIC;
    }

    @Nullable
    @Override
    public String getName() {
        return name;
    }

    @NotNull
    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean isPushEnabled() {
        return isPushEnabled;
    }

    /**
     * The content the topic's pushes come from, or null when the topic names none.
     */
    @Nullable
    public MlnUri contentUri() {
        return contentUri;
    }

    @Override
    public int hashCode() {
        // This hash covers the same four fields that areEqual compares, which keeps the
        // equals/hashCode contract, including against other PushChannel classes.
        return PushChannels.hashCode(this);
    }

    @Override
    public boolean equals(@Nullable Object o) {
        // Any PushChannel with the same type, id, name and push flag counts as equal, not only
        // another TopicChannel.
        return o instanceof PushChannel && PushChannels.areEqual(this, (PushChannel) o);
    }

    @Override
    public String toString() {
        // The content uri is printed in its string form, or as null when there is none.
        return PushChannels.toStringHelper(this).add("content", contentUri == null ? null : contentUri.asStringUrl()).toString();
    }

    /**
     * Reads and writes {"type": "topic", "id", "name", "hasPush", "contentUri"}, the content uri
     * in its MlnUri string form. An unreadable content uri is left out.
     */
    public static class GsonAdapter implements JsonDeserializer<TopicChannel>, JsonSerializer<TopicChannel> {

        @Override
        public TopicChannel deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
            // Gson fills Data from the JSON. A missing hasPush stays false, and the "type" key is
            // read but never checked.
            final Data data = context.deserialize(json, Data.class);
            // data is null when the element is JSON null. A topic with no id is rejected, because
            // the constructor's id is @NotNull.
            if (data == null || data.id == null) {
                throw new JsonParseException("Unable to deserialize TopicChannel without id");
            }
            // tryParseUri gives an Optional, and orNull turns an unreadable or missing uri into a
            // null contentUri instead of a failure.
            return new TopicChannel(data.id, data.name, data.hasPush, MlnUris.tryParseUri(data.contentUri).orNull());
        }

        @Override
        public JsonElement serialize(final TopicChannel src, final Type typeOfSrc, final JsonSerializationContext context) {
            final Data data = new Data();
            // Writing the type keeps the output in the same shape that UserChannel and the other
            // channel JSON use.
            data.type = src.getType().contentType;
            data.id = src.id;
            data.name = src.name;
            data.hasPush = src.isPushEnabled;
            data.contentUri = src.contentUri == null ? null : src.contentUri.asStringUrl();
            return context.serialize(data);
        }

        private static class Data {
            @Expose String type;
            @Expose String id;
            @Expose String name;
            @Expose boolean hasPush;
            @Expose String contentUri;
        }
    }
}
