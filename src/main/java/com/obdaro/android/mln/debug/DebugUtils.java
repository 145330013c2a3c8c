/*
 * Builds a plain-text debug report as a styled Spannable covering app, phone, session, location,
 * push and weather details, drawn from the application's static accessors, the current session and
 * build config values. getDebugTextBlob first runs init to cache a heap summary, then setText
 * appends each section in a fixed order to one SpannableStringBuilder, and appendHeader bolds each
 * section title. heapDebugInfo is static state shared by init, getHeapDebugInfo and the phone
 * section, so its value is whatever the most recent init call produced.
 */
package com.obdaro.android.mln.debug;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.data.CurrentWeatherState;
import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.util.List;
import java.util.Locale;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DebugUtils {

    /**
     * Prints session start and end instants down to milliseconds, followed by the numeric zone
     * offset.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormat.forPattern( "YYYY-MM-dd HH:mm:ss.SSS Z" );
    /**
     * Stays null until init runs; appendPhoneInformation skips the heap line while it is null or
     * empty.
     */
    private static String heapDebugInfo;

    /**
     * Reads the per-app memory class and large-heap memory class (both in megabytes) and the VM's
     * max heap, then caches them as one summary line. For example, classes 192 and 512 with
     * maxMemory 201326592 bytes give "class 192/512, max 192". Locale.US keeps the digits in ASCII
     * whatever the device locale is.
     */
    public static void init(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        final int memClass = activityManager.getMemoryClass();
        final int maxClass = activityManager.getLargeMemoryClass();

        final long maxHeapSize = Runtime.getRuntime().maxMemory();
        // Two integer divisions truncate to whole megabytes, so 201326592 becomes 192 and a heap
        // just under 1 MB becomes 0.
        final int prettyMaxHeapSize = (int) (maxHeapSize / 1024 / 1024);

        heapDebugInfo = String.format(Locale.US, "class %d/%d, max %d",
                memClass,
                maxClass,
                prettyMaxHeapSize);
    }


    /**
     * init runs first, so the Phone section always gets a heap line here, even if nothing else
     * ever called init. The builder itself is returned, so the bold header spans survive in the
     * result.
     */
    public static Spannable getDebugTextBlob(Context context) {
        init(context);
        SpannableStringBuilder sb = new SpannableStringBuilder();
        setText(context, sb);
        return sb;
    }

    /**
     * Returns null until init has run at least once.
     */
    public static String getHeapDebugInfo() {
        return heapDebugInfo;
    }

    /**
     * Sections appear in this order; appendDebugState adds no header of its own, so its line sits
     * under the Phone Information block.
     */
    private static void setText(Context context, SpannableStringBuilder builder) {
        // Each section's header begins with a newline, so the report starts with a blank line
        // before "App Information".
        appendAppInformation(context, builder);
        appendPhoneInformation(context, builder);
        appendDebugState(context, builder);
        appendSessionInformation(context, builder);
        appendLocationInformation(context, builder);
        appendPushInformation(context, builder);
        appendWeatherInformation(context, builder);
    }

    private static void appendPhoneInformation(Context context, SpannableStringBuilder builder) {
        appendHeader(context, builder, "Phone Information");
        builder.append("Model: ").append(MobileLocalNews.getPhoneModel()).append('\n');
        builder.append("Phone: ").append(Build.DISPLAY).append("\n");
        builder.append("Android: ").append(MobileLocalNews.getOsVersion()).append('\n');
        if (!Strings.isNullOrEmpty(heapDebugInfo)) {
            builder.append("Heap: ").append(heapDebugInfo).append('\n');
        }
        // Layout lines have no header of their own and follow the heap line in the Phone block.
        appendLayoutStats(context, builder);
    }

    private static void appendAppInformation(Context context, SpannableStringBuilder builder) {
        appendHeader(context, builder, "App Information");

        // The TEST_MODE marker goes on the same line as the id, before the newline.
        builder.append("App Id: " + MobileLocalNews.getAppId());
        if (BuildConfig.TEST_MODE) {
            builder.append(" (TEST APP)");
        }
        builder.append('\n');
        builder.append("App Name: CNR").append('\n');
        builder.append("App Version: v" + BuildConfig.VERSION_NAME).append('\n');
        builder.append("App Version Code: " + BuildConfig.VERSION_CODE).append('\n');
    }

    private static void appendDebugState(final Context context, SpannableStringBuilder builder) {
        final MLNSession session = MLNSession.getExistingInstance(context);
        // %b renders the session flag as "true" or "false".
        builder.append(String.format("Debug:\t%b", session.inDebugMode())).append('\n');
    }

    private static void appendPushInformation( final Context context, final SpannableStringBuilder builder) {

        final PushModule pushModule = MobileLocalNews.getPushModule();

        appendHeader(context, builder, "Push Information");

        builder.append("App Supports Push: " + pushModule.doesAppSupportPush()).append('\n');
        builder.append("Device Supports Push: " + pushModule.doesDeviceSupportPush()).append('\n');
        // The UUID is looked up with the context, unlike the token, which comes from the push
        // module.
        builder.append("Push UUID: ").append(MobileLocalNews.getUUID(context)).append('\n');

        // When no GCM token is held, the Optional's fallback text is printed in its place.
        builder.append("Push Token:").append('\n')
                .append(pushModule.getGcmPushToken().or("No Token Available")).append('\n');

        builder.append("Breaking News Push:").append("\n")
                .append("\t\t")
                .append(context.getString(R.string.debug_user_subscribed,
                        MobileLocalNews.getPushModule().getPushManager().isPushEnabled()))
                .append("\n");
    }

    private static void appendSessionInformation(final Context context, final SpannableStringBuilder builder) {

        final MLNSession session = MLNSession.getExistingInstance(context);

        appendHeader(context, builder, "Session Information");
        builder.append("Run Id:").append('\n')
                .append(session.getSessionId()).append('\n');
        builder.append("Session start:").append('\n')
                .append(FORMATTER.print(session.getStartDate()))
                .append('\n');
        builder.append("Session end:").append('\n')
                .append(FORMATTER.print(session.getEndDate()))
                .append('\n');
    }

    /**
     * The density is mapped to a bucket name only on an exact match to one of the six listed
     * scales. A density such as 2.625 falls through to "unknown".
     */
    private static void appendLayoutStats(final Context context, final SpannableStringBuilder builder) {

        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        final float density = metrics.density;

        final String densityType;
        if ( density == .75 ) {
            densityType = "ldpi";
        } else if ( density == 1.0 ) {
            densityType = "mdpi";
        } else if ( density == 1.5 ) {
            densityType = "hdpi";
        } else if ( density == 2.0 ) {
            densityType = "xhdpi";
        } else if ( density == 3.0) {
            densityType = "xxhdpi";
        } else if ( density == 4.0 ) {
            densityType = "xxxhdpi";
        } else {
            densityType = "unknown";
        }

        final Display display = ((WindowManager)(context.getSystemService( Context.WINDOW_SERVICE )))
                .getDefaultDisplay();
        final Point displaySize = new Point();
        display.getSize( displaySize);

        // Screen width is shown in dp, truncated toward zero; for example, 1080 px at density
        // 2.625 gives 411.4, printed as 411.
        builder.append(context.getString(R.string.debug_layout_screen_width,
                (int)(metrics.widthPixels / metrics.density)))
                .append( '\n' );
        builder.append( context.getString( R.string.debug_layout_denisty, density, densityType ) )
                .append( '\n' );
        // The viewport is whatever Display.getSize reports, in pixels, and can differ from
        // metrics.widthPixels.
        builder.append( context.getString( R.string.debug_layout_viewport_size, displaySize.x, displaySize.y ) )
                .append( '\n' );

    }

    private static void appendLocationInformation(final Context context, final SpannableStringBuilder builder) {


        final double latitude;
        final double longitude;
        final String provider;

        final Location location = MobileLocalNews.getDetectedLocation();
        // Without a detected location, the build's default coordinates are shown and the provider
        // reads "default location".
        if (location == null) {
            latitude = BuildConfig.DEFAULT_LATITUDE;
            longitude = BuildConfig.DEFAULT_LONGITUDE;
            provider = "default location";
        } else {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            provider = location.getProvider();
        }

        appendHeader(context, builder, "Location Information");

        builder.append(context.getString(R.string.debug_location_provider, provider)).append('\n');
        // Double.toString always uses a '.' decimal separator, so coordinates look the same in
        // every locale.
        builder.append(context.getString(R.string.debug_lat, Double.toString(latitude))).append('\n');
        builder.append(context.getString(R.string.debug_lng, Double.toString(longitude))).append('\n');
    }

    /**
     * The span runs from the builder's length before the append to its length after, covering the
     * leading newline, the title and the trailing newline. For example, at length 40 the header
     * "Push Information" is bolded over 40..58.
     */
    private static void appendHeader(Context context, SpannableStringBuilder builder, String section) {
        int start = builder.length();
        builder.append('\n').append(section).append('\n');
        int end = builder.length();
        // EXCLUSIVE_EXCLUSIVE keeps later appends to the builder outside the span.
        builder.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private static void appendWeatherInformation(final Context context, final SpannableStringBuilder builder) {

        appendHeader(context, builder, "Weather Channels");

        final WeatherModule weatherModule = MobileLocalNews.getWeatherModule();
        // Subscriptions are read from the push manager's weatherManager, not from the weather
        // module.
        final ChannelManager channelManager = MobileLocalNews.getPushModule()
                .getPushManager().weatherManager;
        final CurrentWeatherState weatherState = weatherModule.getState();

        String currentChannel;
        String currentChannelType;
        final Optional<String> userActivatedChannelId = weatherState.getUserActivatedChannelId();
        final Optional<WeatherContentChannel> resolvedChannel = weatherState.getResolvedLocationChannel();
        final WeatherContentChannel defaultWeatherChannel = weatherState.getDefaultChannel();
        // The current channel is chosen by priority: the user-activated id first, then the channel
        // resolved from location, then the default channel. With no user choice and a resolved
        // channel present, the line shows that channel's id with "resolved".
        if (userActivatedChannelId.isPresent()) {
            currentChannel = userActivatedChannelId.get();
            currentChannelType = "user";
        } else if (resolvedChannel.isPresent()) {
            currentChannel = resolvedChannel.get().getId();
            currentChannelType = "resolved";
        } else {
            currentChannel = defaultWeatherChannel.getId();
            currentChannelType = "default";
        }

        builder.append(context.getString(R.string.debug_current_channel,
                currentChannel, currentChannelType))
               .append("\n");

        builder.append("\n");

        String defaultChannel;
        String defaultChannelType;
        // The default line skips the user choice and prefers the location-resolved channel over
        // the settings default.
        if (resolvedChannel.isPresent()) {
            defaultChannel = resolvedChannel.get().getId();
            defaultChannelType = "from location";
        } else {
            defaultChannel = defaultWeatherChannel.getId();
            defaultChannelType = "from settings";
        }

        builder.append(context.getString(R.string.debug_default_channel,
                defaultChannel, defaultChannelType))
               .append("\n");

        appendHeader(context, builder, "User Weather Channels");
        // Each subscription's channel is cast to WeatherContentChannel, and a subscription holding
        // any other channel type throws ClassCastException.
        final List<ChannelManager.UserSubscription> weatherChannelSubscriptions =
                (List<ChannelManager.UserSubscription>) channelManager.getAllSubscriptions();
        int i = 0;
        // The header still appears when there are no subscriptions, just with no entries under it.
        for (ChannelManager.UserSubscription subscription: weatherChannelSubscriptions) {
            WeatherContentChannel channel = (WeatherContentChannel) subscription.channel;
            // "c-" is the channel's own push flag and "u-" is whether the user is subscribed;
            // "Enabled" and "Disabled" repeat the user flag.
            String channelPushEnabled = channel.isPushEnabled() ? "c-yes" : "c-no";
            final boolean userSubscribed = channelManager.isSubscribed(channel.getId());
            String userPushEnabled = userSubscribed ? "u-yes" : "u-no";
            String subscribed = userSubscribed ? "Enabled" : "Disabled";
            // Pre-incrementing i numbers the entries from 1.
            builder.append(context.getString(R.string.debug_user_channel,
                    ++i,
                    channel.getId(),
                    channelPushEnabled,
                    userPushEnabled,
                    channel.getName(),
                    subscribed));

            builder.append("\n\n");
        }
    }
}
