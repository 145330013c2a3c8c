package com.obdaro.android.mln.web.signals;

import com.google.common.base.Optional;

/**
 * A page telling the app that it has finished setting itself up: {@code mln://event?type=ready}.
 */
public class PageReadySignal {
    private static final String TYPE_KEY = "type";
    private static final String TYPE_READY = "ready";

    private PageReadySignal() {
    }

    public static Optional<PageReadySignal> create(PreSignal snapshot) {
        // Only the exact lowercase value "ready" counts. A missing type, or a URL that is not a
        // signal, has empty parameters and gives absent.
        return TYPE_READY.equals(snapshot.getParameters().get(TYPE_KEY))
                ? Optional.of(new PageReadySignal())
                : Optional.<PageReadySignal>absent();
    }
}
