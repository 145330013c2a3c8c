package com.obdaro.android.mln.web.signals;

import android.net.Uri;
import android.support.annotation.Nullable;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * A URL that a page asked to load, read as a possible app signal. Signals are {@code mln:} URLs of
 * the form {@code mln://<action>[/<more>][?<parameters>]}: {@code mln://open?type=url&url=...},
 * {@code mln://event?name=...}, and navigation links such as {@code mln://nav/<category>/<subcategory>},
 * which are MlnUris themselves.
 */
public class PreSignal {
    private static final String SCHEME = "mln";

    private final Optional<Uri> uri;

    private PreSignal(Optional<Uri> uri) {
        this.uri = uri;
    }

    public static PreSignal create(@Nullable String url) {
        // A null or empty url gives an absent uri, which every reader takes as "not a signal".
        return new PreSignal(Strings.isNullOrEmpty(url) ? Optional.<Uri>absent() : Optional.of(Uri.parse(url)));
    }

    public boolean isMLNSignal() {
        // The scheme may be in any case ("MLN:" counts). Opaque URIs such as mln:open are
        // rejected, because Android's getQueryParameterNames throws for them.
        return uri.isPresent() && SCHEME.equalsIgnoreCase(uri.get().getScheme()) && uri.get().isHierarchical();
    }

    /**
     * The signal's host and path, with a leading and without a trailing slash: "/open" for
     * {@code mln://open?type=url}, "/nav/1/12" for {@code mln://nav/1/12}. Absent for a URL that
     * is not a signal or names no action.
     */
    public Optional<String> getAction() {
        if (!isMLNSignal() || Strings.isNullOrEmpty(uri.get().getAuthority())) {
            return Optional.absent();
        }
        String action = "/" + uri.get().getAuthority() + Strings.nullToEmpty(uri.get().getPath());
        while (action.endsWith("/")) {
            action = action.substring(0, action.length() - 1);
        }
        return Optional.of(action);
    }

    /**
     * The signal's query parameters, decoded; the first value of a parameter given twice. Empty for
     * a URL that is not a signal.
     */
    public Map<String, String> getParameters() {
        if (!isMLNSignal()) {
            return ImmutableMap.of();
        }
        final ImmutableMap.Builder<String, String> parameters = ImmutableMap.builder();
        // The names come as a set, so each is put only once; ImmutableMap.Builder would throw on a
        // duplicate key.
        for (String name : uri.get().getQueryParameterNames()) {
            // getQueryParameter gives the first decoded value. nullToEmpty keeps every name in the
            // map with a non-null value.
            parameters.put(name, Strings.nullToEmpty(uri.get().getQueryParameter(name)));
        }
        return parameters.build();
    }

    public Optional<Uri> getUri() {
        return uri;
    }
}
