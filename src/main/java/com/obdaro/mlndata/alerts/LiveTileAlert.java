/*
 * Builds an alert for a live tile, adding an optional icon URL to the common alert fields.
 * fromData turns raw alert data into an alert: it parses the start and end display strings and the
 * target URI, then fills the builder. The end-alert display is never set on this path.
 */
package com.obdaro.mlndata.alerts;

import com.obdaro.mlndata.alerts.data.LiveTileAlertData;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.obdaro.mlndata.content.uri.MlnUris;
import com.obdaro.mlndata.content.util.StringUtils;
import com.google.common.base.Optional;

import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;

public class LiveTileAlert extends AppAlert.Impl {
    private final Optional<String> iconUrl;

    /**
     * Public, unlike ContentAlert's constructor, but it still runs Impl's title check.
     */
    public LiveTileAlert(LiveTileAlert.Builder builder) {
        super(builder);
        this.iconUrl = builder.iconUrl;
    }

    /**
     * Start or end strings that fail to parse become absent. An empty or null title makes build()
     * throw IllegalArgumentException.
     */
    public static LiveTileAlert fromData(LiveTileAlertData data) {
        Optional<DateTime> startDate = StringUtils.tryParseDateTime(data.getStartDisplay());
        Optional<DateTime> endDate = StringUtils.tryParseDateTime(data.getEndDisplay());
        MlnUri targetUri = MlnUris.parseUri(data.getTargetUri());
        return new Builder(data.getTitle(), targetUri)
                .iconUrl(data.getIconImage())
                .startDisplay(startDate.orNull())
                .endDisplay(endDate.orNull())
                .backgroundImage(data.getBackgroundImage())
                .build();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public Optional<String> getIconUri() {
        return iconUrl;
    }

    public static class Builder extends AppAlert.Builder<LiveTileAlert> {
        /**
         * Absent unless set, either by iconUrl or by copying an existing alert.
         */
        private Optional<String> iconUrl = Optional.absent();

        public Builder(LiveTileAlert tileAlert) {
            super(tileAlert);
            this.iconUrl = tileAlert.getIconUri();
        }

        public Builder(String title, MlnUri target) {
            super(title, target);
        }

        /**
         * null becomes absent, so calling this again with null clears an earlier icon.
         */
        public Builder iconUrl(@Nullable String iconUrl) {
            this.iconUrl = Optional.fromNullable(iconUrl);
            return this;
        }

        @Override
        public LiveTileAlert build() {
            return new LiveTileAlert(this);
        }
    }
}
