package com.obdaro.android.mln.web.signals;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.util.Map;

/**
 * An event that a page reports to the app, {@code mln://event?name=<event>&...}, with the other
 * parameters as its values.
 */
public class AppEventSignal {
    private static final String NAME_KEY = "name";

    private final String name;
    private final Map<String, String> parameters;

    private AppEventSignal(String name, Map<String, String> parameters) {
        this.name = name;
        // The name stays among the parameters, so they hold everything the URL gave.
        this.parameters = parameters;
    }

    /**
     * Absent when the signal names no event.
     */
    public static Optional<AppEventSignal> create(PreSignal snapshot) {
        final Map<String, String> parameters = snapshot.getParameters();
        final String name = parameters.get(NAME_KEY);
        return Strings.isNullOrEmpty(name)
                ? Optional.<AppEventSignal>absent()
                : Optional.of(new AppEventSignal(name, parameters));
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("name", name).add("parameters", parameters).toString();
    }
}
