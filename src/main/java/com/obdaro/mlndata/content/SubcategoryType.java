/*
 * Converts between the numeric subcategory ids used in raw data, the enum constants and
 * human-readable labels. getType parses a string id, getTypeId maps a constant back to its number,
 * and getDisplayableName gives a label. UNKNOWN is the fallback whenever an id or a label has no
 * match.
 */
package com.obdaro.mlndata.content;

public enum  SubcategoryType {
    ARTICLE,
    VIDEO,
    AUDIO_STREAM,
    TRAFFIC,
    RADAR,
    WEB_VIEW,
    SINGLE_ITEM,
    SLIDESHOW,
    MULTI_SLIDESHOW,
    WEATHER,
    ARTICLE_STREAM,
    PUSH,
    UGC,
    VOD,
    LIVE_VIDEO,
    PLAY_NOW,
    UNKNOWN;

    /**
     * Null, non-numeric text such as "1a" or " 1", and numbers with no case all return UNKNOWN
     * instead of throwing. For example, "28" gives WEATHER and "3" gives UNKNOWN.
     */
    public static SubcategoryType getType(String rawSubcategoryType) {
        try {
            int typeId = Integer.parseInt(rawSubcategoryType);
            switch (typeId) {
                case 1:
                    return ARTICLE;
                case 2:
                    return VIDEO;
                // Both 5 and 26 map to SLIDESHOW, while getTypeId returns only 26. So "5" becomes
                // SLIDESHOW and then 26, and does not come back as 5.
                case 5:
                case 26:
                    return SLIDESHOW;
                case 11:
                    return AUDIO_STREAM;
                case 14:
                    return SINGLE_ITEM;
                case  15:
                    return WEB_VIEW;
                case 16:
                    return TRAFFIC;

                case 17:
                    return MULTI_SLIDESHOW;
                case 19:
                    return UGC;
                case 28:
                    return WEATHER;
                case 31:
                    return ARTICLE_STREAM;
                case 30:
                    return RADAR;
                case 35:
                    return PUSH;
                case 36:
                    return VOD;
                case 37:
                    return LIVE_VIDEO;
                case 38:
                    return PLAY_NOW;
                default:
                    return UNKNOWN;
            }
        } catch (NumberFormatException pe) {
            return UNKNOWN;
        } catch (NullPointerException npe) {
            return UNKNOWN;
        }
    }

    /**
     * UNKNOWN falls to the default and gets -1, which getType("-1") turns back into UNKNOWN.
     * Passing a null type throws NullPointerException at the switch.
     */
    public static int getTypeId(SubcategoryType type) {
        switch (type) {
            case ARTICLE:
                return 1;
            case VIDEO:
                return 2;
            case SLIDESHOW:
                return 26;
            case AUDIO_STREAM:
                return 11;
            case SINGLE_ITEM:
                return 14;
            case WEB_VIEW:
                return 15;
            case TRAFFIC:
                return 16;
            case MULTI_SLIDESHOW:
                return 17;
            case UGC:
                return 19;
            case WEATHER:
                return 28;
            case ARTICLE_STREAM:
                return 31;
            case RADAR:
                return 30;
            case PUSH:
                return 35;
            case VOD:
                return 36;
            case LIVE_VIDEO:
                return 37;
            case PLAY_NOW:
                return 38;

            default:
                return -1;
        }
    }

    /**
     * SLIDESHOW is shown as "Image Gallery". Constants with no case here, such as SINGLE_ITEM,
     * VOD, LIVE_VIDEO and PLAY_NOW, reach the default and get "Unknown", the same label as
     * UNKNOWN.
     */
    public static String getDisplayableName(SubcategoryType type) {
        switch (type) {
            case ARTICLE:
                return "Article";
            case VIDEO:
                return "Video";
            case AUDIO_STREAM:
                return "Audio Stream";
            case TRAFFIC:
                return "Traffic";
            case RADAR:
                return "Radar";
            case WEB_VIEW:
                return "Web View";
            case SLIDESHOW:
                return "Image Gallery";
            case MULTI_SLIDESHOW:
                return "Multi Gallery";
            case WEATHER:
                return "Weather";
            case ARTICLE_STREAM:
                return "Article Stream";
            case PUSH:
                return "Push";
            case UGC:
                return "UGC";
            case UNKNOWN:
            default:
                return "Unknown";
        }
    }
}
