/*
 * Checks when the meter's period resets, using a Clock whose time the test moves by hand through
 * nowMillis, under a policy the test drives as one item per 30 days.
 */
package com.obdaro.paywall.meter;

import com.obdaro.time.Clock;

import org.joda.time.DateTime;
import org.junit.Test;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PaywallMeterTest {

    private long nowMillis = new DateTime(2024, 3, 5, 15, 0).getMillis();

    /**
     * timestamp(), seconds() and now() all derive from nowMillis, so moving that one field moves
     * every view of the clock.
     */
    private final Clock clock = new Clock() {
        @Override
        public long timestamp() {
            return nowMillis;
        }

        @Override
        public long seconds() {
            return TimeUnit.MILLISECONDS.toSeconds(nowMillis);
        }

        @Override
        public DateTime now() {
            return new DateTime(nowMillis);
        }
    };

    @Test
    public void meterOpensAgainWhenItsPeriodEnds() {
        final PaywallMeter meter = new PaywallMeter(new MeterPolicy(1, 30), clock);
        assertTrue(meter.requestItemAccess("a").isAllowed());
        // Day 29 at 15:00 is still inside the period, so b is refused. Adding one day less 15
        // hours then reaches the start of the thirtieth day after the reset day, where b is
        // allowed again and uses up the new period.
        nowMillis += TimeUnit.DAYS.toMillis(29);
        assertFalse(meter.requestItemAccess("b").isAllowed());
        // the period runs from the start of the day the meter was reset
        nowMillis += TimeUnit.DAYS.toMillis(1) - TimeUnit.HOURS.toMillis(15);
        assertTrue(meter.requestItemAccess("b").isAllowed());
        assertFalse(meter.requestItemAccess("c").isAllowed());
    }
}
