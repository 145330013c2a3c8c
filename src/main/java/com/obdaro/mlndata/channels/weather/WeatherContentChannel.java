/*
 * An immutable weather push channel. It holds an id, an optional name and feed URL, a push flag
 * and a latitude/longitude pair, and its type is always WEATHER. equals, hashCode and toString
 * delegate to PushChannels helpers, so it compares with other PushChannel implementations by their
 * shared rules. GsonAdapter reads and writes it through a flat Data holder, which renames the
 * coordinates to "lat" and "lng" and requires an id when reading.
 */
package com.obdaro.mlndata.channels.weather;

import com.obdaro.mlndata.channels.PushChannel;
import com.obdaro.mlndata.channels.utils.PushChannels;
import com.obdaro.mlndata.content.ChannelType;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WeatherContentChannel implements PushChannel.Content, PushChannel.Location {

    @NotNull private final String id;
    @Nullable private final String name;
    private final boolean isPushEnabled;
    @Nullable private final String feed;
    private final double latitude;
    private final double longitude;

    public WeatherContentChannel (@NotNull final String id, @Nullable final String name, final boolean isPushEnabled, @Nullable final String feed, final double latitude, final double longitude) {
        this.id = id;
        this.name = name;
        this.isPushEnabled = isPushEnabled;
        this.feed = feed;
        this.latitude = latitude;
        this.longitude = longitude;
    }


    @SuppressWarnings("ResultOfMethodCallIgnored")
    @NotNull
    @Override
    public ChannelType getType() {
        // The type is fixed in code, so any "type" value in JSON is ignored when reading.
        return ChannelType.WEATHER;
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

    @Nullable
    @Override
    public String getChannelFeed() {
        return feed;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public int hashCode() {
        return PushChannels.hashCode(this);
    }

    @Override
    @SuppressWarnings("NonFinalFieldReferenceInEquals")
    public boolean equals(@Nullable Object o) {
        // Accepts any PushChannel, not only this class, so equality is whatever
        // PushChannels.areEqual decides. hashCode uses the matching PushChannels helper and must
        // stay consistent with it.
        return null != o && o instanceof PushChannel && PushChannels.areEqual(this, (PushChannel) o);
    }

    @Override
    public String toString () {
        return PushChannels.toStringHelper(this).toString();
    }

    public static class GsonAdapter implements JsonDeserializer<WeatherContentChannel>, JsonSerializer<WeatherContentChannel> {

        @Override
        public WeatherContentChannel deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
            // Any keys missing from the JSON leave Data at its defaults: null strings, false for
            // hasPush and 0.0 for lat and lng. For example, {"id":"w1"} gives a channel at 0.0,
            // 0.0 with push off.
            final Data data = context.deserialize(json, Data.class);

            // id is the only required key; a missing name or feedUrl is allowed and stays null.
            if (null == data.id) {
                throw new JsonParseException("Unable to deserialize WeatherContentChannel without id");
            }

            return new WeatherContentChannel(data.id, data.name, data.hasPush, data.feedUrl, data.latitude, data.longitude);
        }

        @Override
        public JsonElement serialize(final WeatherContentChannel src, final Type typeOfSrc, final JsonSerializationContext context) {
            // Also writes a "type" key taken from WEATHER's contentType, which deserialize never
            // reads. With Gson's default settings, a null name or feed is left out of the output.
            final Data data = new Data(src.getType().contentType, src.name, src.id, src.isPushEnabled, src.feed, src.latitude, src.longitude);
            return context.serialize(data);
        }


        private static class Data {
            @Expose String type;
            @Expose String name;
            @Expose String id;
            @Expose boolean hasPush;
            @Expose String feedUrl;
            @Expose @SerializedName("lat") double latitude;
            @Expose @SerializedName("lng") double longitude;

            public Data(final String type, final String name, final String id, final boolean hasPush, final String feedUrl, final double latitude, final double longitude) {
                this.type = type;
                this.name = name;
                this.id = id;
                this.hasPush = hasPush;
                this.feedUrl = feedUrl;
                this.latitude = latitude;
                this.longitude = longitude;
            }
        }
    }
}
