package com.obdaro.paywall.meter;

/**
 * How many items a reader may open per period, read from the paywall config (Gson):
 * {@code {"articleCount": 3, "periodInDays": 30}}. A period of 0 days or a negative count meters
 * nothing.
 */
public class MeterPolicy {

    /**
     * -1 articles over 0 days, so both rules in the class comment mark it as metering nothing.
     */
    public static final MeterPolicy UNLIMITED_POLICY = new MeterPolicy(-1, 0);

    private int articleCount;
    private long periodInDays;

    /**
     * Values are not checked, so any count and period are kept as given.
     */
    public MeterPolicy(int articleCount, long periodInDays) {
        this.articleCount = articleCount;
        this.periodInDays = periodInDays;
    }

    public long getMeterPeriodInDays() {
        return periodInDays;
    }

    public int getMeterArticleCount() {
        return articleCount;
    }
}
