/*
 * Plain Gson model of one article as read from the feed JSON; BaseArticle reads it through these
 * getters and turns it into an immutable Article. Every field carries @Expose, which matters when
 * Gson is built to skip unexposed fields. Getters return fields as stored, with no defaults:
 * object-typed fields, including all three lists, are null when the key is absent, while the two
 * boolean fields fall back to false.
 */
package com.obdaro.mlndata.content.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ArticleData {

    @Expose
    private String guid;
    @Expose
    private String title;
    @Expose
    private String pubDate;
    @Expose
    private String link;
    @Expose
    private String content;
    @Expose
    private String summary;
    @Expose
    private String author;
    /**
     * Read from the JSON key pubDateEpochMs rather than from the field name; BaseArticle turns a
     * null value into 0.
     */
    @Expose
    @SerializedName("pubDateEpochMs")
    private Long pubEpoc;
    @Expose
    private String pushId;
    @Expose
    private String channelId;
    @Expose
    private String audienceId;
    @Expose
    private String audienceName;
    @Expose
    private boolean wasPushedToMainTopic;
    /**
     * May be null when the JSON has no media; BaseArticle checks for that before wrapping each
     * item.
     */
    @Expose
    private List<MediaItemData> media;
    /**
     * Stays null when absent; BaseArticle reports a missing priority as 0.
     */
    @Expose
    private Integer priority;
    @Expose
    private String style;
    @Expose
    private String type;
    @Expose
    private boolean isPointer;
    @Expose
    private String endDisplay;
    @Expose
    private String endAlertDisplay;
    @Expose
    private String version;
    @Expose
    private List<String> displayType;
    @Expose
    private List<ClickActionData> clickAction;

    public String getGuid() {
        return this.guid;
    }

    public String getTitle() {
        return this.title;
    }

    public String getPubDate() {
        return this.pubDate;
    }

    public String getLink() {
        return this.link;
    }

    public String getContent() {
        return this.content;
    }

    public String getSummary() {
        return this.summary;
    }

    public String getAuthor() {
        return this.author;
    }

    public Long getPubEpoc() {
        return this.pubEpoc;
    }

    public String getPushId() {
        return this.pushId;
    }

    public String getChannelId() {
        return this.channelId;
    }

    public String getAudienceId() {
        return this.audienceId;
    }

    public String getAudienceName() {
        return this.audienceName;
    }

    public boolean getWasPushedToMainTopic() {
        return this.wasPushedToMainTopic;
    }

    public List<MediaItemData> getMedia() {
        return this.media;
    }

    public Integer getPriority() {
        return this.priority;
    }

    public String getEndDisplay() {
        return endDisplay;
    }

    public String getEndAlertDisplay() {
        return endAlertDisplay;
    }

    public String getStyle() {
        return style;
    }

    public String getVersion() {
        return version;
    }

    public String getType() {
        return type;
    }

    public boolean isPointer() {
        return isPointer;
    }

    public List<String> getDisplayTypes() {
        return displayType;
    }

    public List<ClickActionData> getClickActions() {
        return clickAction;
    }
}
