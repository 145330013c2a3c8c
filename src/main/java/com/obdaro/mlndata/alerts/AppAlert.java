/*
 * Defines the common alert contract (a title, a target URI, three optional display times and an
 * optional background image), a generic builder, and an abstract base class that copies the
 * builder's state into final fields. A subclass extends Builder<T> with its own fields and
 * implements build() by calling a constructor that passes the builder up to Impl, which checks the
 * title. Builder(T alert) loads an existing alert's values, so a changed copy can be built from
 * it. Optional values start absent, and every setter turns null into absent.
 */
package com.obdaro.mlndata.alerts;

import com.obdaro.mlndata.content.uri.MlnUri;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

public interface AppAlert {

    String getTitle();

    MlnUri getTargetUri();

    Optional<DateTime> getStartDisplay();

    Optional<DateTime> getEndDisplay();

    Optional<DateTime> getEndAlertDisplay();

    Optional<String> getBackgroundImageUri();

    /**
     * Impl reads these private fields directly, which Java allows because both classes are nested
     * in the same interface.
     */
    abstract class Builder<T extends AppAlert> {
        @NotNull
        private String title;
        @NotNull
        private MlnUri targetUri;
        /**
         * Absent by default, so a builder made with the two-argument constructor yields absent
         * optionals rather than null.
         */
        private Optional<DateTime> startDisplay = Optional.absent();
        private Optional<DateTime> endDisplay = Optional.absent();
        private Optional<DateTime> endAlertDisplay = Optional.absent();
        private Optional<String> backgroundImage = Optional.absent();

        public Builder(@NotNull String title, @NotNull MlnUri target) {
            this.title = title;
            this.targetUri = target;
        }

        /**
         * Copies all six values from the given alert. The Optional instances are shared, which is
         * harmless because Guava's Optional is immutable.
         */
        public Builder(T alert) {
            title = alert.getTitle();
            targetUri = alert.getTargetUri();
            startDisplay = alert.getStartDisplay();
            endDisplay = alert.getEndDisplay();
            endAlertDisplay = alert.getEndAlertDisplay();
            backgroundImage = alert.getBackgroundImageUri();
        }

        public Builder<T> title(@NotNull String title) {
            this.title = title;
            return this;
        }

        public Builder<T> targetUri(@NotNull MlnUri uri) {
            this.targetUri = uri;
            return this;
        }

        /**
         * Passing null clears a value set earlier: startDisplay(x) followed by startDisplay(null)
         * leaves it absent.
         */
        public Builder<T> startDisplay(DateTime startDisplay) {
            this.startDisplay = Optional.fromNullable(startDisplay);
            return this;
        }

        public Builder<T> endDisplay(DateTime endDisplay) {
            this.endDisplay = Optional.fromNullable(endDisplay);
            return this;
        }

        public Builder<T> endAlertDisplay(DateTime endAlertDisplay){
            this.endAlertDisplay = Optional.fromNullable(endAlertDisplay);
            return this;
        }

        public Builder<T> backgroundImage(String backgroundImage) {
            this.backgroundImage = Optional.fromNullable(backgroundImage);
            return this;
        }

        public abstract T build();
    }

    abstract class Impl implements AppAlert {
        private final String title;
        private final MlnUri targetUri;
        private final Optional<DateTime> startDisplay;
        private final Optional<DateTime> endDisplay;
        private final Optional<DateTime> endAlertDisplay;
        private final Optional<String> backgroundImage;

        public <T extends AppAlert> Impl(Builder<T> builder) {
            // A null or empty title throws IllegalArgumentException when build() runs. The target
            // URI is not checked here.
            Preconditions.checkArgument(!Strings.isNullOrEmpty(builder.title), "Alert must have a valid title");
            this.title = builder.title;
            this.targetUri = builder.targetUri;
            this.startDisplay = builder.startDisplay;
            this.endDisplay = builder.endDisplay;
            this.endAlertDisplay = builder.endAlertDisplay;
            this.backgroundImage = builder.backgroundImage;
        }


        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public MlnUri getTargetUri() {
            return targetUri;
        }

        @Override
        public Optional<DateTime> getStartDisplay() {
            return startDisplay;
        }

        @Override
        public Optional<DateTime> getEndDisplay() {
            return endDisplay;
        }

        @Override
        public Optional<DateTime> getEndAlertDisplay() {
            return endAlertDisplay;
        }

        @Override
        public Optional<String> getBackgroundImageUri() {
            return backgroundImage;
        }

        /**
         * Holds only the title. Subclasses can add their own fields to the returned helper before
         * calling toString on it.
         */
        protected MoreObjects.ToStringHelper toStringHelper() {
            return MoreObjects.toStringHelper(this)
                    .add("title", title);
        }
    }
}
