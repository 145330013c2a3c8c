/*
 * Serves Joda-Time zones from an in-memory map seeded with UTC, and falls back to a provider built
 * from Joda's bundled zone data. That provider is built on first need and then kept. getZone adds
 * each zone it finds to the map, while getAvailableIDs goes to the zone data on every call and so
 * also triggers that build. If the bundled data can't be read, a UTC-only provider takes its place
 * for the rest of the run.
 */
package com.obdaro.android.common;

import org.joda.time.DateTimeZone;
import org.joda.time.tz.Provider;
import org.joda.time.tz.ZoneInfoProvider;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Joda zone provider that answers UTC at once and reads any other zone from Joda's own zone data
 * only when it is first asked for, keeping each zone once read.
 */
public class FastDateTimeZoneProvider implements Provider {

    private static final String ZONE_DATA = "org/joda/time/tz/data";

    private final ConcurrentHashMap<String, DateTimeZone> zones = new ConcurrentHashMap<>();
    /**
     * Volatile, so the double-checked creation in zoneData hands other threads a fully built
     * provider.
     */
    private volatile Provider zoneData;

    public FastDateTimeZoneProvider() {
        zones.put("UTC", DateTimeZone.UTC);
    }

    @Override
    public DateTimeZone getZone(String id) {
        if (id == null) {
            return null;
        }
        DateTimeZone zone = zones.get(id);
        if (zone == null) {
            // Unknown ids are not stored, so each lookup of one asks the zone data again.
            zone = zoneData().getZone(id);
            if (zone != null) {
                zones.put(id, zone);
            }
        }
        return zone;
    }

    @Override
    public Set<String> getAvailableIDs() {
        return zoneData().getAvailableIDs();
    }

    private Provider zoneData() {
        if (zoneData == null) {
            synchronized (this) {
                if (zoneData == null) {
                    try {
                        zoneData = new ZoneInfoProvider(ZONE_DATA);
                    } catch (IOException e) {
                        zoneData = new UtcOnly();
                    }
                }
            }
        }
        return zoneData;
    }

    private static class UtcOnly implements Provider {
        @Override
        public DateTimeZone getZone(String id) {
            return "UTC".equals(id) ? DateTimeZone.UTC : null;
        }

        @Override
        public Set<String> getAvailableIDs() {
            return Collections.singleton("UTC");
        }
    }
}
