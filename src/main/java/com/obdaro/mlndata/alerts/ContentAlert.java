/*
 * Builds an alert from an article, adding the article's style, type and click action to the common
 * alert fields. fromArticle is the usual entry point, and newBuilder copies an existing alert for
 * modification.
 */
package com.obdaro.mlndata.alerts;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.impl.ClickAction;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.obdaro.mlndata.content.util.StringUtils;

import org.jetbrains.annotations.NotNull;

public class ContentAlert extends AppAlert.Impl {
    private final Article.Style style;
    private final Article.Type type;
    private final ClickAction clickAction;

    /**
     * Private, so instances come only from Builder.build(), which passes through Impl's title
     * check.
     */
    private ContentAlert(Builder builder) {
        super(builder);
        this.style = builder.style;
        this.type = builder.contentType;
        this.clickAction = builder.clickAction;
    }

    /**
     * The target is the given actionUri, not a URI taken from the article. The start display is
     * never set, so it stays absent. An end date that fails to parse gives null, which the builder
     * stores as absent.
     */
    public static ContentAlert fromArticle(Article article, MlnUri actionUri) {
        return new Builder(article.getTitle(), actionUri, article.getStyle(), article.getType(), article.getClickAction())
                .endDisplay(StringUtils.tryParseDateTime(article.getEndDisplay()).orNull())
                .endAlertDisplay(StringUtils.tryParseDateTime(article.getEndAlertDisplay()).orNull())
                .backgroundImage(article.getThumbnailImage())
                .build();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public Article.Style getStyle() {
        return style;
    }

    public Article.Type getType() {
        return type;
    }

    @NotNull
    public ClickAction getClickAction() {
        return clickAction;
    }

    public static class Builder extends AppAlert.Builder<ContentAlert> {

        @NotNull
        private Article.Style style;
        @NotNull
        private Article.Type contentType;
        @NotNull
        private ClickAction clickAction;

        public Builder(String title, MlnUri target,
                       @NotNull Article.Style style,
                       @NotNull Article.Type type,
                       @NotNull ClickAction clickAction) {
            super(title, target);
            this.style = style;
            this.contentType = type;
            this.clickAction = clickAction;
        }

        /**
         * Reads the source alert's private fields directly, alongside the copy of the common
         * fields made by the super constructor.
         */
        public Builder(ContentAlert alert){
            super(alert);

            this.style = alert.style;
            this.contentType = alert.type;
            this.clickAction = alert.clickAction;
        }

        @Override
        public ContentAlert build() {
            return new ContentAlert(this);
        }
    }
}
