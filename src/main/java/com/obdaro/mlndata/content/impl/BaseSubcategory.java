/*
 * Turns a SubcategoryData record into an immutable Subcategory, all derived once in the
 * constructor. The constructor flattens the feed paths, turns a push audience id into a topic
 * PushInfo, and folds the device tags into a bitmask. deviceFlag serves both that folding and
 * supportsDevice, so parsing and querying match tags the same way.
 */
package com.obdaro.mlndata.content.impl;

import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.ChannelType;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.data.PushInfo;
import com.obdaro.mlndata.content.data.SubcategoryData;
import com.obdaro.mlndata.content.util.StringUtils;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * Subcategory built from its data. Its feed paths are the main path followed by the merge paths;
 * a push audience id makes its articles fall back to that topic channel.
 */
public class BaseSubcategory extends BaseContentStructureElement implements Subcategory {

    private final Category parent;
    private final SubcategoryType subcategoryType;
    private final List<String> paths;
    private final boolean metered;
    private final PushInfo pushInfo;
    private final String defaultImage;
    private final int itemCount;
    private final int supportedDevices;

    /**
     * The parent is stored as given, and this subcategory is expected to be listed by that parent.
     */
    public BaseSubcategory(BaseCategory parent, SubcategoryData data) {
        super(data);
        this.parent = parent;
        this.subcategoryType = SubcategoryType.getType(data.getType());
        // The main path comes first, followed by each non-empty merge path in order. For example,
        // path "news" with merge paths ["", "sports"] gives ["news", "sports"]. When the path is
        // empty, the first merge path becomes the main path. The emptiness checks also keep nulls
        // out, since ImmutableList rejects them.
        final ImmutableList.Builder<String> builder = ImmutableList.builder();
        if (!Strings.isNullOrEmpty(data.getPath())) {
            builder.add(data.getPath());
        }
        if (data.getMergePaths() != null) {
            for (String mergePath : data.getMergePaths()) {
                if (!Strings.isNullOrEmpty(mergePath)) {
                    builder.add(mergePath);
                }
            }
        }
        this.paths = builder.build();
        this.metered = StringUtils.testIntegerTruth(data.getMetered());
        // An empty or missing audience id leaves pushInfo null, and TopicChannels.fromContent
        // skips such subcategories.
        this.pushInfo = Strings.isNullOrEmpty(data.getPushAudienceId())
                ? null
                : new PushInfo(data.getPushAudienceId(), ChannelType.TOPIC, data.getName());
        this.defaultImage = data.getDefaultImage();
        this.itemCount = data.getItemCount();
        // Each tag ORs in its flag and unknown tags add 0. For example, tags ["android", "ipad"]
        // give SUPPORTS_ANDROID | SUPPORTS_IPAD.
        int devices = 0;
        if (data.getDevices() != null) {
            for (String device : data.getDevices()) {
                devices |= deviceFlag(device);
            }
        }
        this.supportedDevices = devices;
    }

    /**
     * Tags match case-insensitively. A null tag matches nothing and gives 0, because
     * equalsIgnoreCase(null) is false.
     */
    private static int deviceFlag(@Nullable String tag) {
        if (SUPPORTS_IPHONE_TAG.equalsIgnoreCase(tag)) {
            return SUPPORTS_IPHONE;
        } else if (SUPPORTS_ANDROID_TAG.equalsIgnoreCase(tag)) {
            return SUPPORTS_ANDROID;
        } else if (SUPPORTS_IPAD_TAG.equalsIgnoreCase(tag)) {
            return SUPPORTS_IPAD;
        } else if (SUPPORTS_OTT_TAG.equalsIgnoreCase(tag)) {
            return SUPPORTS_OTT;
        }
        return 0;
    }

    @Override
    public boolean isMetered() {
        return metered;
    }

    @Override
    public Category getParent() {
        return parent;
    }

    @Override
    public SubcategoryType getSubcategoryType() {
        return subcategoryType;
    }

    @Nullable
    @Override
    public String getDefaultImage() {
        return defaultImage;
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    @Nullable
    @Override
    public PushInfo getPushInfo() {
        return pushInfo;
    }

    @Override
    public List<String> getPaths() {
        return paths;
    }

    @Override
    public int getSupportedDevices() {
        return supportedDevices;
    }

    @Override
    public boolean supportsDevice(String tag) {
        final int flag = deviceFlag(tag);
        // The flag != 0 test is needed because an unknown tag gives 0, and (supportedDevices & 0)
        // == 0 would otherwise report it as supported.
        return flag != 0 && (supportedDevices & flag) == flag;
    }

    @Override
    public String toString() {
        // The parent is named by id only, since it lists this subcategory in its own toString.
        return toStringHelper(this)
                .add("parent", parent.getId())
                .add("type", subcategoryType)
                .add("paths", paths)
                .toString();
    }
}
