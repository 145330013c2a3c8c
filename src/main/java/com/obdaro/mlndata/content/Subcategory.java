package com.obdaro.mlndata.content;

import com.obdaro.mlndata.content.data.PushInfo;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings("ALL")
public interface Subcategory extends ContentStructureElement, FeedPathProvider {

    String SUPPORTS_IPHONE_TAG = "iphone";
    String SUPPORTS_ANDROID_TAG = "android";
    String SUPPORTS_IPAD_TAG = "ipad";
    String SUPPORTS_OTT_TAG = "ott";

    public @interface SupportTag {

    }

    /**
     * Bit flags that can be combined, for example IPHONE | IPAD = 0x0005. They parallel the tag
     * strings above.
     */
    int SUPPORTS_IPHONE = 0x0001;
    int SUPPORTS_ANDROID = 0x0002;
    int SUPPORTS_IPAD = 0x0004;
    int SUPPORTS_OTT = 0x0008;

    boolean isMetered();
    Category getParent();
    SubcategoryType getSubcategoryType();

    @Nullable
    String getDefaultImage();

    int getItemCount();

    @Override
    @Nullable
    PushInfo getPushInfo();

    /**
     * Returns an OR of the SUPPORTS_ bit flags above.
     */
    @SupportTag int getSupportedDevices();

    /**
     * Check if the subcategory supports display / interaction on a given tag.
     * @param tag the device tag to check
     * @return true if the device can supports the tag, false otherwise
     */
    boolean supportsDevice(@SupportTag String tag);
}
