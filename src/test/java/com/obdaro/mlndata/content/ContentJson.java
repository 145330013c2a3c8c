/*
 * Holds a sample category JSON and three factories. category() wraps parsed category data, and
 * parseArticle() wraps parsed article data together with its raw text. article() writes a guid,
 * title, display type and click action, then hands the text to parseArticle().
 */
package com.obdaro.mlndata.content;

import com.obdaro.mlndata.content.data.ArticleData;
import com.obdaro.mlndata.content.data.CategoryData;
import com.obdaro.mlndata.content.data.PushInfo;
import com.obdaro.mlndata.content.data.RawArticleContainer;
import com.obdaro.mlndata.content.impl.BaseArticle;
import com.obdaro.mlndata.content.impl.BaseCategory;
import com.obdaro.mlndata.content.uri.MlnNavUri;
import com.obdaro.mlndata.network.util.OkUtil;

/**
 * Test helper: builds content objects from JSON as the content source does.
 */
public final class ContentJson {

    /**
     * Category 10 has subcategory 101 of type 31, with a merge path, a device list, a metered flag
     * and a push audience, and subcategory 102 of type 35 with only a path; its numbers are
     * written as JSON strings.
     */
    public static final String CATEGORY = "{\"id\":\"10\",\"name\":\"News\",\"order\":\"2\",\"live\":\"1\",\"type\":\"1\","
            + "\"subcategories\":["
            + "{\"id\":\"101\",\"name\":\"Top\",\"order\":\"1\",\"subcategory_type_id\":\"31\",\"path\":\"feeds/top\","
            + "\"mergePaths\":[\"feeds/extra\"],\"Device\":[\"android\",\"ipad\"],\"metered\":\"1\",\"pushAudienceId\":\"aud-1\"},"
            + "{\"id\":\"102\",\"name\":\"Alerts\",\"order\":\"2\",\"subcategory_type_id\":\"35\",\"path\":\"feeds/push\"}]}";

    private ContentJson() {
    }

    public static Category category(String json) {
        return new BaseCategory(OkUtil.gson().fromJson(json, CategoryData.class));
    }

    public static Article parseArticle(int order, PushInfo defaultPushInfo, String json) {
        // The feed path feeds/top and the v1 string are fixed, and the raw JSON is kept alongside
        // the parsed data.
        return new BaseArticle(order, "feeds/top", defaultPushInfo, "v1",
                new RawArticleContainer(OkUtil.gson().fromJson(json, ArticleData.class), json));
    }

    /**
     * A minimal valid article, with the given extra JSON members.
     */
    public static Article article(int order, String guid, String extraMembers) {
        // The click action targets nav URI 10/101/guid, matching the sample category. extraMembers
        // must be bare JSON members: "style":"warning" becomes one more member after a comma, and
        // an empty string adds nothing.
        return parseArticle(order, null, "{\"guid\":\"" + guid + "\",\"title\":\"Title " + guid + "\","
                + "\"displayType\":[\"article\"],"
                + "\"clickAction\":[{\"screenType\":\"article_viewer\",\"contentUri\":\"" + new MlnNavUri("10", "101", guid).asStringUrl() + "\"}]"
                + (extraMembers.isEmpty() ? "" : "," + extraMembers) + "}");
    }
}
