/*
 * Parses a push message from two JSON strings through the app's shared Gson: one for display
 * content and one for attributes. Attributes carries routing data such as url, channel, audience,
 * cross-subscription and version bounds. It turns its raw type into a PushType and its
 * click-action list into a ClickAction on each read. getUuid identifies the message by the uuid
 * that was sent or by an id built from its fields.
 */
package com.obdaro.android.mln.content.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obdaro.android.tools.data.DataUtils;
import com.obdaro.mlndata.content.data.ClickActionData;
import com.obdaro.mlndata.content.impl.ClickAction;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.List;

public class PushMessage {

    @Expose private Content content;
    @Expose private Attributes attributes;

    /**
     * A null or empty JSON string leaves its part null, which getUuid allows for; malformed JSON
     * makes Gson throw.
     */
    public PushMessage(String content, String attributes) throws IOException {
        Gson gson = DataUtils.gson();
        this.content = gson.fromJson(content, Content.class);
        this.attributes = gson.fromJson(attributes, Attributes.class);
    }

    public Content getContent() {
        return content;
    }

    public Attributes getAttributes() {
        return attributes;
    }

    /**
     * Uses the uuid when it is present and non-empty. Otherwise the key joins type, title, image
     * URL and url (a missing attributes or content part reads "null"), so identical messages map
     * to the same id.
     */
    public String getUuid() {
        // If UUID is present and non-empty, use it; otherwise build one from the message data.
        return (attributes != null && !Strings.isNullOrEmpty(getAttributes().getUuid()))
                ? getAttributes().getUuid()
                : (attributes == null ? null : attributes.getType())
                + (content == null ? null : content.getTitle() + content.getImageUrl())
                + (attributes == null ? null : attributes.getUrl());
    }

    /**
     * Read from the attributes' "crossSubscribe" object, with keys "id" and "name"; either may be
     * absent.
     */
    public static class CrossSubscription {
        @Expose
        private String type;

        @Nullable
        @SerializedName("id")
        @Expose
        private String crossSubscribeId;

        @Nullable
        @SerializedName("name")
        @Expose
        private String crossSubscribeName;

        public String getType() {
            return type;
        }

        @Nullable
        public String getCrossSubscribeId() {
            return crossSubscribeId;
        }

        @Nullable
        public String getCrossSubscribeName() {
            return crossSubscribeName;
        }
    }

    /**
     * Read from the attributes' toAudience object, with JSON keys "id" and "name".
     */
    public static class ToAudience {
        @SerializedName("id")
        @Expose
        private String audienceId;

        @SerializedName("name")
        @Expose
        private String audienceName;

        public String getAudienceId() {
            return audienceId;
        }

        public String getAudienceName() {
            return audienceName;
        }
    }

    /**
     * Field names match JSON keys except channel_id, crossSubscribe, max_version and min_version,
     * which SerializedName maps.
     */
    public static class Attributes {

        @Expose private String type;
        @Expose private String sound;
        @Expose private String url;
        @SerializedName("channel_id")
        @Expose private String channelId;
        @Expose private String uuid;
        @Expose private String appId;
        @Expose private List<ClickActionData> clickAction;
        @Expose private ToAudience toAudience;
        @SerializedName("crossSubscribe")
        @Expose
        CrossSubscription crossSubscription;
        @Expose
        @SerializedName("max_version")
        private String maxVersion;
        @Expose
        @SerializedName("min_version")
        private String minVersion;

        public String getSound() {
            return sound;
        }

        public String getUrl() {
            return url;
        }

        public String getChannelId() {
            return channelId;
        }

        public String getUuid() {
            return uuid;
        }

        public String getAppId() {
            return appId;
        }

        /**
         * Converts the raw click-action list through ClickAction.fromData on every call; the
         * result may be null.
         */
        @Nullable
        public ClickAction getClickAction() {
            return ClickAction.fromData(clickAction);
        }

        public ToAudience getAudienceInfo() {
            return toAudience;
        }

        @Nullable
        public CrossSubscription getCrossSubscription() {
            return crossSubscription;
        }

        /**
         * The version bounds stay raw strings; no comparison is made here.
         */
        public String getMinVersion() {
            return minVersion;
        }

        public String getMaxVersion() {
            return maxVersion;
        }

        /**
         * A missing or empty type gives OTHER, so this never returns null.
         */
        @NonNull
        public PushType getType() {
            return PushType.parse(type);
        }
    }

    /**
     * The display part of the message; JSON key image_url maps to imageUrl.
     */
    public static class Content {

        @Expose private String title;
        @SerializedName("image_url")
        @Expose private String imageUrl;

        public String getTitle() {
            return title;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }

}
