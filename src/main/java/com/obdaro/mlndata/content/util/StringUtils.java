package com.obdaro.mlndata.content.util;

import com.google.common.base.Optional;
import com.google.common.base.Strings;

import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;

/**
 * Parsing of the string values in content data.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * An ISO-8601 date and time; absent when the value is null, empty or malformed.
     */
    public static Optional<DateTime> tryParseDateTime(@Nullable String value) {
        if (Strings.isNullOrEmpty(value)) {
            return Optional.absent();
        }
        try {
            // Trimmed first, so padding around an otherwise valid value doesn't make it absent.
            return Optional.of(DateTime.parse(value.trim()));
        } catch (IllegalArgumentException e) {
            return Optional.absent();
        }
    }

    /**
     * True for an integer other than zero, so "1" and "-2" are true and "0", "yes" and null are
     * false.
     */
    public static boolean testIntegerTruth(@Nullable String value) {
        if (Strings.isNullOrEmpty(value)) {
            return false;
        }
        try {
            // Values outside the int range, such as "9999999999", fail to parse and count as
            // false.
            return Integer.parseInt(value.trim()) != 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
