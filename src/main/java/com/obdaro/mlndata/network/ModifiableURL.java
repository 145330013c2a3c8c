package com.obdaro.mlndata.network;

import org.jetbrains.annotations.Nullable;

import okhttp3.HttpUrl;

/**
 * A URL whose query values can be replaced one at a time.
 */
public class ModifiableURL {

    private HttpUrl url;

    private ModifiableURL(HttpUrl url) {
        this.url = url;
    }

    /**
     * Null unless the string is an http or https URL.
     */
    @Nullable
    public static ModifiableURL parse(String url) {
        // HttpUrl.parse returns null for other schemes and for malformed text.
        final HttpUrl parsed = url == null ? null : HttpUrl.parse(url);
        return parsed == null ? null : new ModifiableURL(parsed);
    }

    /**
     * Sets the first query parameter whose value is the placeholder to the given value; the URL
     * stays as it is when no value matches.
     */
    public void replaceFirstMatchingValue(String placeholder, String value) {
        // Only values are matched, not names.
        for (int i = 0; i < url.querySize(); i++) {
            if (placeholder.equals(url.queryParameterValue(i))) {
                // The query is rebuilt in full so the other parameters, including repeated names,
                // keep their order. Setting by name would replace every parameter of that name.
                final HttpUrl.Builder builder = url.newBuilder().query(null);
                for (int j = 0; j < url.querySize(); j++) {
                    builder.addQueryParameter(url.queryParameterName(j), j == i ? value : url.queryParameterValue(j));
                }
                url = builder.build();
                return;
            }
        }
    }

    @Override
    public String toString() {
        return url.toString();
    }
}
