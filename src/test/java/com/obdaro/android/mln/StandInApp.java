package com.obdaro.android.mln;

import android.content.SharedPreferences;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.mlndata.content.warden.SampleApp;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Test helper: the app as a test runs it. Its tester proxy settings and the device's proxy point it
 * at the content server stand-in on this machine, and the process-wide state that a real process would start without
 * (the app's and the session's static fields, Picasso's singleton) is cleared first, since the
 * tests share one JVM.
 */
public class StandInApp extends MobileLocalNews {

    @Override
    public void onCreate() {
        // Runs before super.onCreate, so the app sets itself up as in a fresh process.
        clearStatics(MobileLocalNews.class, MLNSession.class);
        clearPicasso();
        final SharedPreferences preferences = getSharedPreferences(this);
        // commit writes synchronously, so the proxy settings are in place before super.onCreate
        // reads them.
        preferences.edit()
                .putBoolean(getString(R.string.PREFS_TESTER_ENABLE_PROXY), true)
                .putString(getString(R.string.PREFS_TESTER_PROXY_HOST), "127.0.0.1")
                .putString(getString(R.string.PREFS_TESTER_PROXY_PORT), String.valueOf(SampleApp.server().getPort()))
                .commit();
        // The device's proxy too, for the libraries that connect by themselves (Adobe Mobile).
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(SampleApp.server().getPort()));
        super.onCreate();
    }

    private static void clearStatics(Class<?>... classes) {
        for (Class<?> type : classes) {
            for (Field field : type.getDeclaredFields()) {
                final int modifiers = field.getModifiers();
                // The AtomicBoolean check must come before the general non-primitive branch, which
                // would set the field to null.
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && field.getType() == java.util.concurrent.atomic.AtomicBoolean.class) {
                    setField(type, field.getName(), new java.util.concurrent.atomic.AtomicBoolean(false));
                } else if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getType().isPrimitive()) {
                    clearField(type, field.getName());
                } else if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && field.getType() == boolean.class) {
                    setField(type, field.getName(), false);
                }
            }
        }
    }

    /**
     * Lets a test set its own Picasso singleton, as a new process could.
     */
    public static void clearPicasso() {
        // Picasso.setSingletonInstance throws once a singleton exists, so the field is cleared
        // first.
        clearField(Picasso.class, "singleton");
    }

    private static void clearField(Class<?> type, String name) {
        setField(type, name, null);
    }

    private static void setField(Class<?> type, String name, Object value) {
        try {
            final Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // The null target is allowed because only static fields are set here.
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            // A field name that does not exist fails the test setup.
            throw new IllegalStateException(e);
        }
    }
}
