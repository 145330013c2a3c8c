package com.obdaro.paywall.meter;

import com.obdaro.time.Clock;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Counts distinct items accessed in the current period against the policy's article limit. Records
 * are keyed by item, so opening an item that is already recorded again costs nothing.
 */
public class PaywallMeter {

    /**
     * A map of previously recorded item keys and their record times (in seconds).
     */
    private Map<String, Long> records = Maps.newHashMap();
    private final long SECONDS_IN_DAY = 86400;
    /**
     * The start (in seconds) of the current metering interval, normalized to the start of the
     * day on which the meter was last reset. Used to determine if a meter reset is needed.
     * -1 is used to signal the meter is uninitialized.
     */
    private long lastPeriodStartInSeconds = -1;
    /**
     * Timestamp (in seconds) of when this meter was created.
     */
    private long createdSeconds = 0;
    /**
     * Timestamp (in seconds) of when this meter was last written to. The first write being
     * the meters creation. Not used internally.
     */
    private long writeSeconds = 0;

    /**
     * The policy that dictates meter behavior. A transient field, so it has to be set
     * again after loading.
     */
    private transient MeterPolicy policy;
    /**
     * The clock that provides access to the current timestamps.
     */
    private transient Clock clock;

    /**
     * Leaves policy and clock null. setPolicy and attachToClock must both be called before the
     * meter is used.
     */
    private PaywallMeter(){}
    /**
     * Creates a paywall meter with the designated policy (or interval) and clock.
     * @param policy The behavior this meter will abide by.
     * @param clock The system clock the meter will use.
     */
    public PaywallMeter(final MeterPolicy policy, final Clock clock){
        super();
        this.policy = Preconditions.checkNotNull(policy);
        this.clock = Preconditions.checkNotNull(clock);
        // Creation time and last write time start out equal.
        writeSeconds = createdSeconds = clock.seconds();
    }
    /**
     * Responds to the meter with an item to see if the item can be granted access or not.
     * Access is always granted when the policy has no period or a negative article count.
     * Otherwise the meter is reset if its period has elapsed, and access is granted if the
     * item was already recorded or the record count is below the article limit. Newly
     * allowed items are recorded when the article count is positive.
     *
     * @param itemKey The key (id) of the item to be requested.
     * @return A response indicating the given item was allowed and if the request decremented
     * the meter.
     */
    public MeterResponse requestItemAccess(final String itemKey){
        Preconditions.checkNotNull(itemKey);
        final long nowSeconds = clock.seconds();
        boolean allowed = false;
        boolean recorded = false;

        // A zero period or a negative article count means unmetered. Access is granted without
        // resetting the meter or checking the limit.
        if(policy.getMeterPeriodInDays()==0 || policy.getMeterArticleCount()<0) {
            allowed = true;
        } else {
            // comparing when we looked at the time
            // to when the meter actually needs a reset
            if (lastPeriodStartInSeconds == -1 ||
                    nowSeconds >= lastPeriodStartInSeconds + (policy.getMeterPeriodInDays() * SECONDS_IN_DAY)) {
                // Example: with a 30-day period starting at midnight S, the first request at or
                // after S + 2,592,000 seconds resets the meter.
                resetMeter();
            }
            recorded = alreadyRecordedItem(itemKey);
            // With a limit of 3 and three stored records, a fourth new item is denied, but any of
            // the three recorded items is still allowed.
            allowed = recorded || records.size() < policy.getMeterArticleCount();
        }


        final MeterResponse response;
        if (allowed) {
            // Only items not yet recorded, under a positive article count, are stored and reported
            // as decremented. This also applies in the zero-period branch.
            final boolean valid = !recorded && policy.getMeterArticleCount() > 0;
            if (valid) {
                records.put(itemKey, nowSeconds);
                writeSeconds = nowSeconds;
            }
            response = MeterResponse.newBuilder()
                    .allow(true)
                    .decremented(valid)
                    .status(getStatus())
                    .build();
        } else {
            response=MeterResponse.newBuilder()
                    .allow(false)
                    .decremented(false)
                    .status(getStatus())
                    .build();

        }
        return response;
    }

    /**
     * Returns true if a record of accessing the item already exists. False otherwise.
     *
     * @param itemKey The item to check for.
     * @return True if a record with this key already exists.
     */
    public boolean alreadyRecordedItem(final String itemKey) {
        return records.containsKey(itemKey);
    }

    /**
     * Reset the meter clearing all stored records, and resets the period tracking information such
     * as {@code lastPeriodStartSeconds}.
     */
    public void resetMeter(){
        // The period start is cut back to midnight in the zone of clock.now(). A reset at 15:30
        // therefore starts the period at 00:00 that day, and the next reset falls on a day
        // boundary.
        lastPeriodStartInSeconds = clock.now().withMillisOfDay(0).getMillis()/1000;
        writeSeconds = clock.seconds();
        records.clear();
    }

    /**
     * Gets all records currently stored in the meter. The map returned is the meter's own map.
     *
     * @return A map of item keys and the time (in seconds) the record was created.
     */
    public Map<String, Long> getRecords() {
        // Changing this map changes the meter's count directly.
        return records;
    }

    /**
     * Returns the start (in seconds) of the current meter period, which is the start of the
     * day on which the meter was last reset, or -1 if it was never reset.
     *
     * @return The start of the current meter period in seconds.
     */
    public Long getLastPeriodStartSeconds() {
        return lastPeriodStartInSeconds;
    }

    /**
     * Returns the cycle length and article count of this meter.
     *
     * @return The cycle length and article count of this meter.
     */
    public MeterPolicy getPolicy() {
        return policy;
    }

    /**
     * Sets the policy of the meter.
     *
     * @param policy The policy value that the meter will abide by.
     */
    public void setPolicy(final MeterPolicy policy) {
        this.policy = Preconditions.checkNotNull(policy);
    }

    /**
     * Returns the time (in seconds) when this meter was created.
     *
     * @return The time (in seconds) when this meter was created.
     */
    public long getCreateTimeSeconds() {
        return createdSeconds;
    }

    /**
     * Returns the time (in seconds) of the last time this meter was
     * written to. Note: Reading the meter will not update this value. Write
     * operation being operations where the record count or item keys change.
     *
     * @return The time (in seconds) of the last write to this meter.
     */
    public long getLastWriteTimeSeconds() {
        return writeSeconds;
    }

    public MeterStatus getStatus() {
        // Before the first reset the start is -1, which gives a reset time just before the epoch
        // plus the period. The period in days is cast to int.
        DateTime reset = new DateTime(lastPeriodStartInSeconds*1000, DateTimeZone.UTC)
                .plusDays((int)policy.getMeterPeriodInDays());

        MeterStatus status = MeterStatus.newBuilder()
                .limit(policy.getMeterArticleCount())
                .count(records.size())
                .reset(reset)
                .build();
        return status;
    }

    /**
     * Needed after loading, because clock is transient. A null value is accepted here, but
     * requestItemAccess and resetMeter would then throw NullPointerException.
     */
    public void attachToClock(final Clock clock){
        this.clock = clock;
    }

}
