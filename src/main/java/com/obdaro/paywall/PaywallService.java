package com.obdaro.paywall;

import com.obdaro.paywall.internal.AlwaysErrorPaywall;
import com.obdaro.paywall.internal.Utils;
import com.obdaro.paywall.meter.MeterPolicy;
import com.obdaro.paywall.meter.MeterResponse;
import com.obdaro.paywall.meter.PaywallMeter;
import com.obdaro.paywall.support.debug.DebugPaywall;
import com.obdaro.paywall.support.iservices.ConfigData;
import com.obdaro.paywall.support.iservices.IServicesAuthService;
import com.obdaro.time.Clock;
import com.obdaro.time.SystemClock;
import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.gson.JsonParseException;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;

import okhttp3.OkHttpClient;

/**
 * The app's paywall: a meter of the items a reader opens, and sign-in through the iservices
 * service ({@link IServicesAuthService}); a signed-in reader passes the meter. It is built from
 * the app setting {@code PAYWALL_CONFIG_OBJECT}, a JSON object:
 * <pre>
 * {
 *   "meter": {"articleCount": 3, "periodInDays": 30},
 *   "iservices": {
 *     "url": "http://api.example", "cgiScript": "/paywall/iservices",
 *     "authControlId": "SAMPLENEWS", "privateKey": "...", "hashMethod": "MD5-CR",
 *     "loginValidDurationDays": 30, "errorInfo": true
 *   }
 * }
 * </pre>
 * {@code meter} is a {@link MeterPolicy}: so many articles per so many days; without it nothing is
 * metered. {@code iservices} is the sign-in service's {@link ConfigData} and must be there. A null
 * config means no paywall: it is not enabled and allows everything. The meter and the signed-in
 * reader are kept in files in the given folder, so they outlast the session.
 */
public class PaywallService implements Paywall {

    /**
     * All three files live in the folder given to the constructor.
     */
    private static final String METER_FILE = "meter.json";
    /**
     * The debug meter has its own file, so a tester's counts do not mix with the real meter's.
     */
    private static final String DEBUG_METER_FILE = "debug-meter.json";
    private static final String USER_FILE = "iservices-user.json";
    /** The debug service meters three articles a day, so testers soon meet the prompt. */
    private static final MeterPolicy DEBUG_POLICY = new MeterPolicy(3, 1);

    /**
     * Package-visible so FailSafePaywall can build its disabled fallback in the same folder.
     */
    final File dir;
    private final boolean enabled;
    private final AuthenticationService authService;
    private final PaywallMeter meter;
    @Nullable
    private final File meterFile;

    /**
     * @throws JsonParseException or IllegalArgumentException for a config it can't use
     */
    public PaywallService(@Nullable String configOrNull, File dir, OkHttpClient network) {
        this.dir = Preconditions.checkNotNull(dir);
        final Clock clock = SystemClock.getInstance();
        // No paywall: meterFile stays null, so saveMeter writes nothing. enabled = false makes
        // requestItemAccess return ALLOWED before the meter is asked.
        if (configOrNull == null) {
            enabled = false;
            authService = new AlwaysErrorPaywall().getAuthenticationService();
            meterFile = null;
            meter = new PaywallMeter(MeterPolicy.UNLIMITED_POLICY, clock);
        } else {
            // Malformed JSON throws JsonParseException from Gson. A null result or a missing
            // iservices object is rejected below with IllegalArgumentException.
            final Config config = Utils.gson().fromJson(configOrNull, Config.class);
            Preconditions.checkArgument(config != null && config.iservices != null,
                    "The paywall config names no iservices sign-in service");
            enabled = true;
            authService = new IServicesAuthService(config.iservices, new File(dir, USER_FILE), clock, network);
            meterFile = new File(dir, METER_FILE);
            // Without a "meter" object the policy is unlimited: -1 articles over 0 days.
            meter = loadMeter(meterFile, MoreObjects.firstNonNull(config.meter, MeterPolicy.UNLIMITED_POLICY), clock);
        }
    }

    /**
     * The debug service is always enabled and always metered with DEBUG_POLICY, whatever the app
     * setting says.
     */
    private PaywallService(File dir, AuthenticationService authService, Clock clock) {
        this.dir = Preconditions.checkNotNull(dir);
        this.enabled = true;
        this.authService = authService;
        meterFile = new File(dir, DEBUG_METER_FILE);
        meter = loadMeter(meterFile, DEBUG_POLICY, clock);
    }

    /**
     * A paywall that is not enabled: it allows everything and signs nobody in.
     */
    public static Paywall createDisabledService(File dir) {
        // The null network is never used, because a null config builds no sign-in service from it.
        return new PaywallService((String) null, dir, null);
    }

    /**
     * A paywall for testers: the {@link DebugPaywall} logins (pass/pass signs in) and a meter of
     * three articles a day.
     */
    public static Paywall createDebugService(File dir) {
        final Clock clock = SystemClock.getInstance();
        return new PaywallService(dir, new DebugPaywall(clock), clock);
    }

    /** A missing or unreadable meter file starts a new meter. */
    private static PaywallMeter loadMeter(File file, MeterPolicy policy, Clock clock) {
        // Stays null if the file is missing, cannot be read or parsed, or fromJson yields null.
        // Each of these starts a new meter.
        PaywallMeter meter = null;
        if (file.exists()) {
            try {
                meter = Utils.gson().fromJson(FileUtils.readFileToString(file, Charsets.UTF_8), PaywallMeter.class);
            } catch (IOException | JsonParseException e) {
                // The error is only printed, and the reader's earlier count is lost.
                e.printStackTrace();
            }
        }
        if (meter == null) {
            return new PaywallMeter(policy, clock);
        }
        // The stored meter keeps its counts, but it always takes the current policy and clock. A
        // changed config therefore applies on the next start.
        meter.setPolicy(policy);
        meter.attachToClock(clock);
        return meter;
    }

    /**
     * A write failure is only printed. The meter in memory stays right for this run, but the file
     * keeps its older state.
     */
    private void saveMeter() {
        if (meterFile != null) {
            try {
                FileUtils.writeStringToFile(meterFile, Utils.gson().toJson(meter), Charsets.UTF_8);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public AuthenticationService getAuthenticationService() {
        return authService;
    }

    @Override
    public synchronized PaywallStatus getStatus() {
        final Optional<PaywallUser> user = getActiveUser();
        return PaywallStatus.newBuilder()
                .meterStatus(meter.getStatus())
                .user(user)
                .userAuthorized(user.isPresent())
                .paywallEnabled(enabled)
                .build();
    }

    @Override
    public Optional<PaywallUser> getActiveUser() {
        return authService.getAuthorizedUser();
    }

    /**
     * ALLOWED when the paywall is not enabled, the reader is signed in, or the meter counts the
     * item already (or counts nothing); else the meter decides: ALLOWED_BY_METER, using up a view,
     * or DENIED_BY_METER.
     */
    @Override
    public synchronized PaywallResponse requestItemAccess(String itemId) {
        final Optional<PaywallUser> user = getActiveUser();
        final PaywallResponse.Builder response = PaywallResponse.newBuilder()
                .authorized(user.isPresent())
                .user(user);
        // A disabled paywall or a signed-in reader only reads the meter. The item is not counted
        // and nothing is saved.
        if (!enabled || user.isPresent()) {
            return response.meterStatus(meter.getStatus()).requestResult(PaywallResponse.Result.ALLOWED).build();
        }
        // The meter counts first and is saved straight after, so the file holds this request even
        // when it is denied.
        final MeterResponse metered = meter.requestItemAccess(itemId);
        saveMeter();
        final PaywallResponse.Result result;
        if (!metered.isAllowed()) {
            result = PaywallResponse.Result.DENIED_BY_METER;
        } else if (metered.isDecremented()) {
            result = PaywallResponse.Result.ALLOWED_BY_METER;
        } else {
            result = PaywallResponse.Result.ALLOWED;
        }
        return response.meterStatus(metered.getStatus()).requestResult(result).build();
    }

    @Override
    public Optional<MeterPolicy> getMeterPolicy() {
        // Absent when not enabled, even though the disabled meter holds the unlimited policy.
        return enabled ? Optional.of(meter.getPolicy()) : Optional.<MeterPolicy>absent();
    }

    @Override
    public boolean isActiveUserAuthorized() {
        return getActiveUser().isPresent();
    }

    @Override
    public void logout() {
        authService.logout();
    }

    /** The config's JSON form (Gson). */
    private static final class Config {
        @Nullable
        MeterPolicy meter;
        @Nullable
        ConfigData iservices;
    }
}
