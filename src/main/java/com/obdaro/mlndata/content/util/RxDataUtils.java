package com.obdaro.mlndata.content.util;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import org.jetbrains.annotations.Nullable;

import rx.functions.Func1;

/**
 * Bridges between Rx functions and Guava predicates.
 */
public final class RxDataUtils {

    /**
     * "true" in any case, or a non-zero integer, is true; anything else is false.
     */
    public static final Func1<String, Boolean> STRING_AS_BOOLEAN = new Func1<String, Boolean>() {
        @Override
        public Boolean call(String value) {
            // "TRUE" passes the first test and "5" the second. " true " passes neither, because
            // parseBoolean doesn't trim and parseInt rejects it.
            return Boolean.parseBoolean(value) || StringUtils.testIntegerTruth(value);
        }
    };

    private RxDataUtils() {
    }

    /**
     * A null filter lets everything through.
     */
    public static <T> Predicate<T> filterAsPredicate(@Nullable final Func1<? super T, Boolean> filter) {
        if (filter == null) {
            return Predicates.alwaysTrue();
        }
        return new Predicate<T>() {
            @Override
            public boolean apply(T input) {
                // Comparing with Boolean.TRUE makes a null result from the filter count as false
                // instead of failing on unboxing.
                return Boolean.TRUE.equals(filter.call(input));
            }
        };
    }
}
