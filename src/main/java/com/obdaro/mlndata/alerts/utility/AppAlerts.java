/*
 * Decides whether an alert falls inside its display window, both as a plain check and as an Rx
 * filter function. The enum has no constants, so it cannot be instantiated.
 */
package com.obdaro.mlndata.alerts.utility;

import com.obdaro.mlndata.alerts.AppAlert;
import com.google.common.base.Optional;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

import rx.functions.Func1;

public enum AppAlerts {
    ;

    public static boolean shouldShowAlert(@NotNull AppAlert alert, @NotNull DateTime currentDateTime) {
        Optional<DateTime> start = alert.getStartDisplay();
        Optional<DateTime> end = alert.getEndDisplay();

        // Both bounds are exclusive, and a missing bound leaves that side open. At exactly the
        // start time isAfter is false, so the alert is hidden, and the same holds at exactly the
        // end time. The end-alert display is not considered.
        boolean show = !start.isPresent() || currentDateTime.isAfter(start.get());
        show = show && (!end.isPresent() || currentDateTime.isBefore(end.get()));

        return show;
    }

    public static Func1<AppAlert, Boolean> isShowableAt(final DateTime time) {
        return new Func1<AppAlert, Boolean>() {
            @Override
            public Boolean call(AppAlert appAlert) {
                return shouldShowAlert(appAlert, time);
            }
        };
    }
}
