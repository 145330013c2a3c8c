/*
 * Turns raw category records into an immutable list of categories, with filters chosen once
 * through the Builder. convert sorts the categories by their order value and drops null, id-less
 * and, when asked, non-live ones. It then sorts each surviving category's subcategories and runs
 * them through keep, and only then applies the empty-category filter. The converter holds nothing
 * but its final filter settings, so one instance can serve any number of convert calls.
 */
package com.obdaro.mlndata.content.warden;

import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.data.CategoryData;
import com.obdaro.mlndata.content.data.ContentStructureElementData;
import com.obdaro.mlndata.content.data.SubcategoryData;
import com.obdaro.mlndata.content.impl.BaseCategory;
import com.obdaro.mlndata.content.util.StringUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Turns an app's category records into categories, leaving out what its filters name. The
 * subcategory filters run first, so an empty category is one with no subcategory left. Categories
 * and subcategories come out in their order.
 */
public class CategoryConverter {

    private final boolean filterDead;
    private final boolean filterEmpty;
    /**
     * Holds lower-cased device types; an empty set turns the device filter off, and that is the
     * Builder's default.
     */
    private final Set<String> deviceTypes;
    private final boolean filterUnknown;
    private final boolean filterUnsupportedRadar;

    private CategoryConverter(Builder builder) {
        this.filterDead = builder.filterDead;
        this.filterEmpty = builder.filterEmpty;
        this.deviceTypes = builder.deviceTypes;
        this.filterUnknown = builder.filterUnknown;
        this.filterUnsupportedRadar = builder.filterUnsupportedRadar;
    }

    /**
     * Records without an id are dropped, since they can't be built.
     */
    public List<Category> convert(List<CategoryData> categories) {
        final List<Category> result = new ArrayList<>();
        for (CategoryData categoryData : sorted(categories)) {
            // With filterDead on, a non-live category is dropped together with all its
            // subcategories, which are then never examined.
            if (categoryData == null || categoryData.getId() == null || (filterDead && !isLive(categoryData))) {
                continue;
            }
            final List<SubcategoryData> subcategories = new ArrayList<>();
            // sorted gives an empty list for a null subcategory list, so such a category ends up
            // with no subcategories.
            for (SubcategoryData subcategoryData : sorted(categoryData.getSubcategories())) {
                if (subcategoryData != null && subcategoryData.getId() != null && keep(subcategoryData)) {
                    subcategories.add(subcategoryData);
                }
            }
            // Runs after subcategory filtering, so a category with only radar subcategories counts
            // as empty when filterUnsupportedRadar is on.
            if (filterEmpty && subcategories.isEmpty()) {
                continue;
            }
            result.add(new BaseCategory(categoryData, subcategories));
        }
        return ImmutableList.copyOf(result);
    }

    /**
     * A subcategory is kept only if it passes all four tests, and a filter that is switched off
     * passes everything.
     */
    private boolean keep(SubcategoryData data) {
        final SubcategoryType type = SubcategoryType.getType(data.getType());
        return !(filterDead && !isLive(data))
                && !(filterUnknown && type == SubcategoryType.UNKNOWN)
                && !(filterUnsupportedRadar && type == SubcategoryType.RADAR)
                && (deviceTypes.isEmpty() || supportsAnyDevice(data));
    }

    /**
     * Device names are lower-cased with Locale.US to match the set, so "Phone" matches a filter
     * built from "PHONE". A null device list or null entries never match, so such a subcategory is
     * dropped whenever a device filter is set.
     */
    private boolean supportsAnyDevice(SubcategoryData data) {
        if (data.getDevices() != null) {
            for (String device : data.getDevices()) {
                if (device != null && deviceTypes.contains(device.toLowerCase(Locale.US))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isLive(ContentStructureElementData data) {
        return StringUtils.testIntegerTruth(data.getLive());
    }

    /**
     * Returns a sorted copy and leaves the input list as it is. Null elements go last and are then
     * skipped by convert. Guava's sortedCopy is stable, so elements with equal order keep their
     * input order.
     */
    private static <T extends ContentStructureElementData> List<T> sorted(List<T> elements) {
        if (elements == null) {
            return Collections.emptyList();
        }
        return Ordering.from(new Comparator<T>() {
            @Override
            public int compare(T first, T second) {
                // Integer.compare avoids the overflow that subtracting -1 from Integer.MAX_VALUE
                // would cause.
                return Integer.compare(order(first), order(second));
            }
        }).nullsLast().sortedCopy(elements);
    }

    /**
     * A missing order sorts first and an unparseable one last. For example, orders null, "3" and
     * "x" sort as -1, 3 and MAX_VALUE, and an explicit "-1" ties with null.
     */
    private static int order(ContentStructureElementData data) {
        try {
            return data.getOrder() == null ? -1 : Integer.parseInt(data.getOrder());
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Every filter starts off and the device set starts empty, so a plain build() keeps every
     * record that has an id.
     */
    public static class Builder {
        private boolean filterDead;
        private boolean filterEmpty;
        private Set<String> deviceTypes = ImmutableSet.of();
        private boolean filterUnknown;
        private boolean filterUnsupportedRadar;

        /**
         * Drops categories and subcategories that are not live.
         */
        public Builder filterDead(boolean filterDead) {
            this.filterDead = filterDead;
            return this;
        }

        /**
         * Drops categories left without subcategories.
         */
        public Builder filterEmpty(boolean filterEmpty) {
            this.filterEmpty = filterEmpty;
            return this;
        }

        /**
         * Keeps only subcategories that name one of these device types; none keeps all.
         */
        public Builder filterDeviceTypes(String... deviceTypes) {
            final ImmutableSet.Builder<String> types = ImmutableSet.builder();
            for (String deviceType : deviceTypes) {
                types.add(deviceType.toLowerCase(Locale.US));
            }
            // Each call replaces the earlier set, and a call with no arguments turns the device
            // filter off again.
            this.deviceTypes = types.build();
            return this;
        }

        /**
         * Drops subcategories of a type this app doesn't know.
         */
        public Builder filterUnknown(boolean filterUnknown) {
            this.filterUnknown = filterUnknown;
            return this;
        }

        /**
         * Drops radar subcategories, for devices that can't show the radar.
         */
        public Builder filterUnsupportedRadar(boolean filterUnsupportedRadar) {
            this.filterUnsupportedRadar = filterUnsupportedRadar;
            return this;
        }

        public CategoryConverter build() {
            return new CategoryConverter(this);
        }
    }
}
