/*
 * Builds the immutable Article model in one of two ways: the public constructor validates parsed
 * ArticleData and derives push target, media, thumbnail and summary from it, while the Builder
 * copies values in without checks, and builder(Article) seeds one from an existing article so a
 * few fields can be changed. Once built, every field is final, and the getters fill in defaults
 * for a missing epoch, priority or media list. Media queries all go through getMedia(types), which
 * filters the stored items by type; equality and hashing rest on the GUID alone, and ordering on
 * Articles.compare.
 */
package com.obdaro.mlndata.content.impl;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.ChannelType;
import com.obdaro.mlndata.content.data.ArticleData;
import com.obdaro.mlndata.content.data.MediaItemData;
import com.obdaro.mlndata.content.data.PushInfo;
import com.obdaro.mlndata.content.data.RawArticleContainer;
import com.obdaro.mlndata.content.util.Articles;
import com.obdaro.mlndata.content.util.MediaItems;
import com.google.common.base.MoreObjects;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BaseArticle implements Article {

    /**
     * Fallbacks returned by getPubEpoch and getPriority when the source had no value.
     */
    private static final long DEFAULT_EPOCH = 0L;
    /**
     * Reluctant match from '<' to the nearest '>', so each tag is removed on its own: "<p>Hi
     * <b>there</b></p>" becomes "Hi there".
     */
    private static final String HTML_STRIP_REGEX = "\\<.*?>";
    private static final int DEFAULT_PRIORITY = 0;
    private final String guid;
    private final String title;
    private final String pubDate;
    private final String link;
    private final String content;
    private final String author;
    private final Long pubEpoc;
    /**
     * Push target chosen by the data constructor from channel, audience or the caller's default;
     * may be null.
     */
    private final PushInfo pushInfo;
    private final String audienceName;
    private final boolean wasPushedToMainTopic;
    private final List<MediaItem> mediaItems;
    private final Integer priority;
    /**
     * Position supplied by the caller, not read from the article data.
     */
    private final Integer order;
    private final Style style;
    private final Type type;
    private final boolean isPointer;
    private final String endDisplay;
    private final String endAlertDisplay;
    private final String version;
    private final String sourceVersion;
    private final String sourcePath;
    /**
     * Never empty when built from data, since the constructor rejects an empty list.
     */
    private final List<DisplayType> displayTypes;
    private final ClickAction clickAction;
    private final String rawJson;
    private final String thumbnailUrl;
    private final String summary;

    /**
     * Checks GUID, display types and click action first and throws IllegalArgumentException before
     * assigning the remaining fields; when several checks fail, the message names the last one.
     * The order is the caller's position for this article, and defaultPushInfo is used only when
     * the data names neither a channel nor an audience.
     */
    public BaseArticle(final int order, final String sourcePath, @Nullable final PushInfo defaultPushInfo, final String sourceVersion, final RawArticleContainer rawArticleContainer) {
        ArticleData articleData = rawArticleContainer.getData();

        String problem = null;
        if (Strings.isNullOrEmpty(articleData.getGuid())) {
            problem = "Article data found without a GUID";
        }

        this.displayTypes = DisplayType.fromData(articleData.getDisplayTypes());
        if (this.displayTypes.size() <= 0) {
            problem = "Article data found without display type";
        }

        this.clickAction = ClickAction.fromData(articleData.getClickActions());
        if (this.clickAction == null) {
            problem = "Article data found without a clickAction";
        }

        // If we have Any problems, fail, fail hard and loudly.
        if (problem != null) {
            // Title, link and date are included because the GUID itself may be what is missing.
            throw new IllegalArgumentException(String.format("%s : Title %s, Link %s, pubDate %s", problem, articleData.getTitle(), articleData.getLink(), articleData.getPubDate()));
        }

        this.order = order;
        this.guid = articleData.getGuid();
        this.title = articleData.getTitle();
        this.pubDate = articleData.getPubDate();
        this.link = articleData.getLink();
        this.content = articleData.getContent();
        this.author = articleData.getAuthor();
        this.pubEpoc = articleData.getPubEpoc();
        // Channel id wins over audience id: data with both becomes a WEATHER push on the channel,
        // the audience id only gives a TOPIC push when no channel is set, and with neither the
        // caller's default, possibly null, is kept.
        if (articleData.getChannelId() != null) {
            this.pushInfo = new PushInfo(articleData.getChannelId(), ChannelType.WEATHER, articleData.getAudienceName());
        } else if (articleData.getAudienceId() != null) {
            this.pushInfo = new PushInfo(articleData.getAudienceId(), ChannelType.TOPIC, articleData.getAudienceName());
        } else {
            this.pushInfo = defaultPushInfo;
        }
        this.audienceName = articleData.getAudienceName();
        this.wasPushedToMainTopic = articleData.getWasPushedToMainTopic();
        this.priority = articleData.getPriority();
        // Style and Type are parsed from their raw strings here; what null or unknown values turn
        // into is decided by their parse methods.
        this.style = Style.parse(articleData.getStyle());
        this.type = Type.parse(articleData.getType());
        this.isPointer = articleData.isPointer();
        this.endDisplay = articleData.getEndDisplay();
        this.endAlertDisplay = articleData.getEndAlertDisplay();
        this.version = articleData.getVersion();
        this.sourcePath = sourcePath;
        this.sourceVersion = sourceVersion;
        // Each MediaItemData is wrapped, in order, into an immutable list; missing media gives an
        // empty list, not null.
        final ImmutableList.Builder<MediaItem> builder = ImmutableList.builder();
        if (articleData.getMedia() != null) {
            for (MediaItemData mediaItemData : articleData.getMedia()) {
                builder.add(new MediaItem(mediaItemData));
            }
        }

        this.mediaItems = builder.build();
        // Keeps the original JSON text from the container alongside the parsed values.
        this.rawJson = rawArticleContainer.getRawJson();

        // Must come after mediaItems is assigned, because it reads them through getMedia.
        this.thumbnailUrl = createThumbnailUrl();

        // If there is no summary, use the reduced content value
        if (articleData.getSummary() == null) {
            // Reads this.content, so content has to be set first; null or empty content gives an
            // empty summary.
            this.summary = createContentWithoutHtml();
        } else {
            this.summary = articleData.getSummary();
        }
    }

    /**
     * Used only by Builder.build; unlike the data constructor it runs no checks, so the caller
     * must set guid, order, display types and click action for the NotNull getters to hold, and
     * the thumbnail is taken as given rather than derived from media.
     */
    private BaseArticle(Builder builder) {
        this.order = builder.order;
        this.sourceVersion = builder.sourceVersion;
        this.sourcePath = builder.sourcePath;
        this.guid = builder.guid;
        this.title = builder.title;
        this.pubDate = builder.pubDate;
        this.link = builder.link;
        this.content = builder.content;
        this.author = builder.author;
        this.pubEpoc = builder.pubEpoc;
        this.pushInfo = builder.pushInfo;
        this.audienceName = builder.audienceName;
        this.wasPushedToMainTopic = builder.wasPushedToMainTopic;
        this.mediaItems = builder.mediaItems;
        this.priority = builder.priority;
        this.style = builder.style;
        this.type = builder.type;
        this.isPointer = builder.isPointer;
        this.endDisplay = builder.endDisplay;
        this.endAlertDisplay = builder.endAlertDisplay;
        this.version = builder.version;
        this.rawJson = builder.rawJson;
        this.thumbnailUrl = builder.thumbnailUrl;
        // A null summary is derived from content as in the data constructor, which relies on
        // content being assigned above.
        if (builder.summary != null) {
            summary = builder.summary;
        } else {
            summary = createContentWithoutHtml();
        }
        this.clickAction = builder.clickAction;
        this.displayTypes = builder.displayTypes;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Copies an existing article's fields so a caller can change a few and build a new one;
     * summary and thumbnail come across already derived, and display types are set on the field
     * directly, so the list is shared as returned instead of going through the copy that
     * displayTypes() makes.
     */
    public static Builder builder(Article article) {
        Builder builder = new Builder()
            .order(article.getOrder())
            .sourceVersion(article.getSourceVersion())
            .sourcePath(article.getSourcePath())
            .guid(article.getGuid()).title(article.getTitle())
            .pubDate(article.getPubDate())
            .pushInfo(article.getPushInfo())
            .audienceName(article.getAudienceName())
            .wasPushedToMainTopic(article.wasPushedToMainTopic())
            .link(article.getLink())
            .content(article.getContent())
            .author(article.getAuthor())
            .pubEpoc(article.getPubEpoch())
            .mediaItems(article.getMedia())
            .priority(article.getPriority())
            .style(article.getStyle())
            .type(article.getType())
            .isPointer(article.isPointer())
            .endDisplay(article.getEndDisplay())
            .endAlertDisplay(article.getEndAlertDisplay())
            .rawJson(article.getRawJson())
            .thumbnailUrl(article.getThumbnailImage())
            .summary(article.getSummary())
            .clickAction(article.getClickAction());
        builder.displayTypes = article.getDisplayTypes();
        return builder;
    }

    @Override
    @Nullable
    public String getAuthor() {
        return author;
    }

    @Override
    @NotNull
    public String getGuid() {
        return guid;
    }

    @Override
    @Nullable
    public String getTitle() {
        return title;
    }

    @Override
    @Nullable
    public String getPubDate() {
        return pubDate;
    }

    @Override
    @Nullable
    public String getLink() {
        return link;
    }

    @Override
    @Nullable
    public String getContent() {
        return content;
    }

    @Override
    @NotNull
    public List<MediaItem> getMedia() {
        // Hands out a copy so callers cannot change the stored list; an article built without
        // media has none.
        return mediaItems == null ? ImmutableList.<MediaItem>of() : ImmutableList.copyOf(mediaItems);
    }

    @Override
    @NotNull
    public Long getPubEpoch() {
        return MoreObjects.firstNonNull(pubEpoc, DEFAULT_EPOCH);
    }

    @Override
    @Nullable
    public PushInfo getPushInfo() {
        return pushInfo;
    }

    @Override
    @Nullable
    public String getAudienceName() {
        return audienceName;
    }

    @Override
    public boolean wasPushedToMainTopic() {
        return wasPushedToMainTopic;
    }

    @Override
    @Nullable
    public String getThumbnailImage() {
        return thumbnailUrl;
    }

    @Override
    @NotNull
    public String getSummary() {
        return summary;
    }

    @NotNull
    @Override
    public Integer getPriority() {
        // A missing priority reads as 0, so data without a priority key ranks as 0.
        return MoreObjects.firstNonNull(priority, DEFAULT_PRIORITY);
    }

    @NotNull
    @Override
    public Integer getOrder() {
        return order;
    }

    @NotNull
    @Override
    public Style getStyle() {
        return style;
    }

    @NotNull
    @Override
    public Type getType() {
        return type;
    }

    @Override
    public boolean isPointer() {
        return isPointer;
    }

    @Nullable
    @Override
    public String getEndDisplay() {
        return endDisplay;
    }

    @Nullable
    @Override
    public String getEndAlertDisplay() {
        return endAlertDisplay;
    }

    @Nullable
    @Override
    public String getVersion() {
        return version;
    }

    @NotNull
    @Override
    public Iterable<MediaItem> getMedia(MediaItem.MediaType... mediaTypes) {
        // Keeps each item matching any of the given types by OR-ing one type predicate per
        // argument onto alwaysFalse, so calling it with no arguments matches nothing. The result
        // is a lazy view over the stored list, not a copy: getMedia(VIDEO, AUDIO) yields the video
        // and audio items in their stored order.
        Iterable<MediaItem> mediaItems = ImmutableList.of();
        if (this.mediaItems != null) {
            Predicate<MediaItem> predicate = Predicates.alwaysFalse();
            for (MediaItem.MediaType mediaType : mediaTypes) {
                predicate = Predicates.or(new MediaItems.MediaItemOfTypePredicate(mediaType), predicate);
            }
            mediaItems = Iterables.filter(this.mediaItems, predicate);
        }
        return mediaItems;
    }

    @NotNull
    @Override
    public MediaItem.MediaType getPrimaryMediaType() {
        // Video takes precedence over audio and audio over image; an article with no media at all
        // still reports IMAGE.
        return hasVideoMedia() ? MediaItem.MediaType.VIDEO : hasAudioMedia() ? MediaItem.MediaType.AUDIO : MediaItem.MediaType.IMAGE;
    }

    @Override
    public boolean hasAudioMedia() {
        return !Iterables.isEmpty(getMedia(MediaItem.MediaType.AUDIO));
    }

    @Override
    public boolean hasImage() {
        return !Iterables.isEmpty(getMedia(MediaItem.MediaType.IMAGE));
    }

    @Override
    public boolean hasMultimedia() {
        return !Iterables.isEmpty(getMedia(MediaItem.MediaType.VIDEO, MediaItem.MediaType.AUDIO));
    }

    @Override
    public boolean hasMultipleImages() {
        // Needs at least two image items; a single image gives false.
        return Iterables.size(getMedia(MediaItem.MediaType.IMAGE)) >= 2;
    }

    @Override
    public boolean hasVideoMedia() {
        return !Iterables.isEmpty(getMedia(MediaItem.MediaType.VIDEO));
    }

    @NotNull
    @Override
    public String getRawJson() {
        return rawJson;
    }

    @NotNull
    @Override
    public String getSourceVersion() {
        return sourceVersion;
    }

    @NotNull
    @Override
    public String getSourcePath() {
        return sourcePath;
    }

    @NotNull
    @Override
    public List<DisplayType> getDisplayTypes() {
        return displayTypes;
    }

    @NotNull
    @Override
    public ClickAction getClickAction() {
        return clickAction;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("Guid", getGuid()).add("Title", getTitle()).toString();
    }

    @Override
    public int hashCode() {
        // Consistent with equals, which also compares only GUIDs.
        return getGuid().hashCode();
    }

    @Override
    public boolean equals(Object other) {
        // Any Article with the same GUID is equal, whatever its implementation; titles, content
        // and other fields may differ.
        if (other != null && other instanceof Article) {
            // Compares the GUIDs themselves, so two GUIDs with equal hashes stay apart.
            return getGuid().equals(((Article) other).getGuid());
        }
        return false;
    }

    private String createThumbnailUrl() {
        String url = null;
        // Takes the first image item in stored order; no image, or an image without an entry,
        // leaves the thumbnail null.
        MediaItem mediaItem = Iterables.getFirst(getMedia(MediaItem.MediaType.IMAGE), null);
        if (mediaItem != null) {
            MediaEntry image = mediaItem.getEntry();
            if (image != null) {
                url = image.getUrl();
            }
        }
        return url;
    }

    private String createContentWithoutHtml() {
        String summary = "";

        if (!Strings.isNullOrEmpty(content)) {
            // Strip HTML tags
            summary = content.replaceAll(HTML_STRIP_REGEX, "").trim();
        }
        return summary;
    }

    @Override
    public int compareTo(@NotNull Article other) {
        // Ordering is delegated to Articles.compare; this class adds no rule of its own.
        return Articles.compare(this, other);
    }

    /**
     * Mutable, unchecked collector of values for the private constructor; every setter returns
     * this for chaining, and each build call makes a separate article from the current values.
     */
    public static final class Builder {
        private String guid;
        private String title;
        private String pubDate;
        private String link;
        private String content;
        private String summary;
        private String author;
        private Long pubEpoc;
        private String crossSubscribeAudienceId;
        private List<MediaItem> mediaItems;
        private Integer priority;
        private Integer order;
        private Style style;
        private Type type;
        private boolean isPointer;
        private String endDisplay;
        private String endAlertDisplay;
        private String version;
        private String sourceVersion;
        private String sourcePath;
        private String rawJson;
        private String audienceName;
        private String thumbnailUrl;
        private boolean wasPushedToMainTopic;
        private PushInfo pushInfo;
        private List<DisplayType> displayTypes;
        private ClickAction clickAction;

        private Builder() {
        }

        public BaseArticle.Builder sourceVersion(String sourceVersion) {
            this.sourceVersion = sourceVersion;
            return this;
        }

        public BaseArticle.Builder sourcePath(String sourcePath) {
            this.sourcePath = sourcePath;
            return this;
        }

        public BaseArticle.Builder guid(String guid) {
            this.guid = guid;
            return this;
        }

        public BaseArticle.Builder title(String title) {
            this.title = title;
            return this;
        }

        public BaseArticle.Builder pubDate(String pubDate) {
            this.pubDate = pubDate;
            return this;
        }

        public BaseArticle.Builder link(String link) {
            this.link = link;
            return this;
        }

        public BaseArticle.Builder content(String content) {
            this.content = content;
            return this;
        }

        public BaseArticle.Builder author(String author) {
            this.author = author;
            return this;
        }

        public BaseArticle.Builder pubEpoc(Long pubEpoc) {
            this.pubEpoc = pubEpoc;
            return this;
        }

        public BaseArticle.Builder pushInfo(@Nullable PushInfo pushInfo) {
            this.pushInfo = pushInfo;
            return this;
        }

        public BaseArticle.Builder audienceName(String audienceName) {
            this.audienceName = audienceName;
            return this;
        }

        public BaseArticle.Builder wasPushedToMainTopic(boolean wasPushedToMainTopic) {
            this.wasPushedToMainTopic = wasPushedToMainTopic;
            return this;
        }

        public BaseArticle.Builder crossSubscribeAudienceId(String crossSubscribeAudienceId) {
            this.crossSubscribeAudienceId = crossSubscribeAudienceId;
            return this;
        }

        /**
         * The list is stored as passed, not copied, so later changes to it show through
         * getMedia(types) and through the copy that getMedia() makes at call time.
         */
        public BaseArticle.Builder mediaItems(List<MediaItem> mediaItems) {
            this.mediaItems = mediaItems;
            return this;
        }

        public BaseArticle.Builder priority(Integer priority) {
            this.priority = priority;
            return this;
        }

        public BaseArticle.Builder order(Integer order) {
            this.order = order;
            return this;
        }

        public BaseArticle.Builder style(Style style) {
            this.style = style;
            return this;
        }

        public BaseArticle.Builder type(Type type) {
            this.type = type;
            return this;
        }

        public BaseArticle.Builder isPointer(boolean isPointer) {
            this.isPointer = isPointer;
            return this;
        }

        public BaseArticle.Builder endDisplay(String endDisplay) {
            this.endDisplay = endDisplay;
            return this;
        }

        public BaseArticle.Builder endAlertDisplay(String endAlertDisplay) {
            this.endAlertDisplay = endAlertDisplay;
            return this;
        }

        public BaseArticle.Builder version(String version) {
            this.version = version;
            return this;
        }

        public BaseArticle.Builder rawJson(String rawJson) {
            this.rawJson = rawJson;
            return this;
        }

        public BaseArticle.Builder thumbnailUrl(String thumbnailUrl) {
            this.thumbnailUrl = thumbnailUrl;
            return this;
        }

        public BaseArticle.Builder summary(String summary) {
            this.summary = summary;
            return this;
        }

        public BaseArticle.Builder clickAction(ClickAction clickAction) {
            this.clickAction = clickAction;
            return this;
        }

        public BaseArticle.Builder displayTypes(List<DisplayType> displayTypes) {
            // Copies the list, so later changes by the caller do not reach the article;
            // ImmutableList.copyOf throws on a null list or a null element.
            this.displayTypes = ImmutableList.copyOf(displayTypes);
            return this;
        }

        public BaseArticle build() {
            return new BaseArticle(this);
        }
    }
}
