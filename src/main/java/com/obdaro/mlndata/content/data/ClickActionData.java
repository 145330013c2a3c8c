package com.obdaro.mlndata.content.data;

import com.google.gson.annotations.Expose;

/**
 * What a tap on an item opens: a screen type such as "article_viewer" and the MlnUri string of
 * the content it shows.
 */
public class ClickActionData {

    @Expose
    private String screenType;
    /**
     * ClickAction.fromData skips an entry whose value MlnUris.tryParseUri rejects.
     */
    @Expose
    private String contentUri;

    public String getScreenType() {
        return screenType;
    }

    public String getContentUri() {
        return contentUri;
    }
}
