/*
 * Models one app run's session: a random id, start and end timestamps in milliseconds, a closed
 * flag, coordinates and a link to the previous session. The factory methods stamp a new session
 * from a Clock, and updateEndTime and close advance it. getSessionInfoFile names where a session
 * is stored under the app's files directory. getExistingMostRecentSession reads the newest file in
 * that directory back with Gson. NULL_SESSION stands in when none can be read: it answers with
 * fixed values and ignores every setter.
 */
package com.obdaro.android.mln.session;

import android.content.Context;

import com.obdaro.time.Clock;
import com.obdaro.time.SystemClock;
import com.obdaro.time.TimeUtils;
import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.hash.Hashing;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;
import org.joda.time.Duration;

import timber.log.Timber;

public class SessionInfo implements ReadableSessionInfo {

    /**
     * Sentinel for unknown coordinates; -999 lies outside the latitude range of -90 to 90 and the
     * longitude range of -180 to 180, and both coordinate fields start at it.
     */
    public static final long INVALID_LAT_LNG = -999;

    private static final String SESSION_JSON_DIRECTORY_NAME = ".sessions";
    private static final String SESSION_JSON_FILE_NAME_FORMAT = "session-info-%s";
    @Expose
    private Integer id;
    @Expose
    private long startTime = 0;
    @Expose
    private long endTime = 0;
    @Expose
    private boolean closed = false;
    @Expose
    private double latitude = INVALID_LAT_LNG;
    @Expose
    private double longitude = INVALID_LAT_LNG;
    @Expose
    private String sessionId;
    private SessionInfo lastSession = null;

    /**
     * Both the id and the clock must be non-null or Preconditions throws NullPointerException;
     * lastSession may be null.
     */
    static SessionInfo create(final String sessionId, final Clock clock, SessionInfo lastSession) {
        Preconditions.checkNotNull(sessionId);
        Preconditions.checkNotNull(clock);
        return new SessionInfo(sessionId, clock, lastSession);
    }

    /**
     * Hashes a fresh random UUID string with MD5 and returns the 128-bit digest as 32 lowercase
     * hex characters, so each call yields a new id.
     */
    private static String generateRunId(final Context context, final Clock clock) {
        final String uuid = UUID.randomUUID().toString();
        return Hashing.md5().hashString(uuid, Charsets.UTF_8).toString();
    }

    /**
     * Builds a session with a newly generated id, linked to lastSessionInfo; firstNonNull falls
     * back to the invalid-session singleton if the result is null.
     */
    static SessionInfo getNewSessionInfo(final Context context, final Clock clock, final SessionInfo lastSessionInfo) {
        final String runId = generateRunId(context, clock);
        final SessionInfo runInfo = create(runId, clock, lastSessionInfo);
        return MoreObjects.firstNonNull(runInfo, InvalidSessionInfo.getInstance());
    }

    /**
     * No-argument constructor used by Gson and by the NULL_SESSION subclass; every field keeps its
     * declared default.
     */
    public SessionInfo() {
    }

    /**
     * Start and end come from two separate clock reads, so the initial duration is zero or the few
     * milliseconds between them.
     */
    SessionInfo(final String sessionId, final Clock clock, SessionInfo lastSession) {
        this.sessionId = sessionId;
        startTime = clock.timestamp();
        endTime = clock.timestamp();
        closed = false;
        this.lastSession = lastSession;
    }

    void close() {
        closed = true;
    }

    @Override
    public Duration getDuration() {
        // Difference of two millisecond timestamps; for example, a start of 1000 and an end of
        // 4500 give 3500 ms, and the duration grows each time updateEndTime moves the end forward.
        return new Duration(endTime - startTime);
    }

    @Override
    public DateTime getEndDate() {
        return TimeUtils.millisToUtcDateTime(endTime);
    }

    @Override
    public SessionInfo getLastSession() {
        return lastSession;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public DateTime getStartDate() {
        return TimeUtils.millisToUtcDateTime(startTime);
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    void updateEndTime(final Clock clock) {
        endTime = clock.timestamp();
    }

    void setLastSession(SessionInfo lastSession) {
        this.lastSession = lastSession;
    }

    void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Resolves to <files dir>/.sessions/session-info-<sessionId>, the same directory that
     * getMostRecentSessionFile scans; for id abc the file is session-info-abc.
     */
    File getSessionInfoFile(final Context context) {
        final File sessionInfoLoc = getSessionDirectory(context);
        return new File(sessionInfoLoc, String.format(SESSION_JSON_FILE_NAME_FORMAT, sessionId));
    }

    private static File getSessionDirectory(final Context context) {
        Preconditions.checkNotNull(context);
        // Goes through the application context, so the path is the same whichever Context was
        // passed.
        return new File(context.getApplicationContext().getFilesDir(), SESSION_JSON_DIRECTORY_NAME);
    }

    /**
     * Returns NULL_SESSION when there is no session file or it cannot be opened or parsed. Gson may also
     * return null for an empty file, so callers can get null here.
     */
    static SessionInfo getExistingMostRecentSession(final Context context, final Gson gson) {
        // Starts as the fallback, so a missing directory, a missing file and a parse error all
        // return NULL_SESSION.
        SessionInfo resultSession = NULL_SESSION;

        final File sessionFile = getMostRecentSessionFile(context);

        if (sessionFile != null) {
            final FileReader reader;
            try {
                reader = new FileReader(sessionFile);

                try {
                    // The reader is closed in finally whether parsing succeeds or throws, and this
                    // happens before either catch runs.
                    resultSession = gson.fromJson(reader, SessionInfo.class);
                } finally {
                    IOUtils.closeQuietly(reader);
                }
            } catch (FileNotFoundException e) {
                // Covers a file that vanished between listing and opening; exceptions outside
                // these two types propagate to the caller.
                Timber.d("Unable to read persisted session: " + sessionFile.getAbsolutePath());
            } catch (JsonParseException e) {
                // A truncated or malformed file, e.g. after an interrupted write.
                Timber.d(e, "Unable to parse persisted session: " + sessionFile.getAbsolutePath());
            }
        }
        return resultSession;
    }

    static File getMostRecentSessionFile(final Context context) {
        final File directory = getSessionDirectory(context);
        File storedFile = null;

        // Returns null when the directory is absent or cannot be listed.
        if (directory.exists() && directory.listFiles() != null) {
            final File[] files = directory.listFiles(new FileFilter() {
                @Override
                public boolean accept(final File file) {
                    return file.isFile();
                }
            }); //get all non-dir files

            // Starts below any real timestamp so the first file always wins. The strict > keeps
            // the earlier-listed file when two share a modification time, and the listing order is
            // up to the file system.
            long latestMod = Long.MIN_VALUE;
            for (final File file : files) {//find most recently modified session
                if (file.lastModified() > latestMod) {
                    latestMod = file.lastModified();
                    storedFile = file;
                }
            }
        }
        return storedFile;
    }

    /**
     * Fallback session with fixed answers: zero duration, start and end at the current time on
     * each call, invalid coordinates, a fixed id, closed, and no file. Its setters and
     * updateEndTime do nothing.
     */
    private static SessionInfo NULL_SESSION = new SessionInfo() {

        private final Clock mClock = SystemClock.getInstance();

        @Override
        public Duration getDuration() {
            return Duration.ZERO;
        }

        @Override
        public DateTime getEndDate() {
            return mClock.now();
        }

        @Override
        public SessionInfo getLastSession() {
            // Returns itself, so a loop that follows getLastSession until null never ends on this
            // object.
            return NULL_SESSION;
        }

        @Override
        void setLastSession(SessionInfo lastSession) {

        }

        @Override
        public DateTime getStartDate() {
            return mClock.now();
        }

        @Override
        public double getLatitude() {
            return INVALID_LAT_LNG;
        }

        @Override
        public double getLongitude() {
            return INVALID_LAT_LNG;
        }

        @Override
        void setLatitude(double latitude) {

        }

        @Override
        void setLongitude(double longitude) {

        }

        @Override
        public String getSessionId() {
            return "INVALID_SESSION";
        }

        @Override
        File getSessionInfoFile(Context context) {
            return null;
        }

        @Override
        public boolean isClosed() {
            return true;
        }

        @Override
        void updateEndTime(Clock clock) {
            //do nothing
        }
    };
}
