package com.obdaro.mlndata.content.data;

/**
 * An article's parsed data together with the JSON it was parsed from.
 */
public class RawArticleContainer {

    private final ArticleData data;
    private final String rawJson;

    /**
     * Neither argument is checked; the getters return exactly what was passed.
     */
    public RawArticleContainer(ArticleData data, String rawJson) {
        this.data = data;
        this.rawJson = rawJson;
    }

    public ArticleData getData() {
        return data;
    }

    public String getRawJson() {
        return rawJson;
    }
}
