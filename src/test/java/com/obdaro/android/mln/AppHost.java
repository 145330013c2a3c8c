package com.obdaro.android.mln;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.obdaro.android.mln.application.loading.AppLoadingActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: runs the app's activities as the system would. It starts each activity the app
 * asks for on top of the others, finishes and delivers results as the app asks, and lets the main
 * looper and the background loading run until the app settles on a screen.
 */
public final class AppHost {

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Map<Activity, Activity> callers = new HashMap<>();

    /**
     * Starts the intent and returns the screen the app settles on.
     */
    public Activity launch(Intent intent) {
        start(intent, null, -1);
        return settle();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /**
     * Runs until no activity is starting or finishing and no loading is under way.
     */
    public Activity settle() {
        final long deadline = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            final Activity top = top();
            final ShadowActivity.IntentForResult next = top == null ? null : shadowOf(top).getNextStartedActivityForResult();
            if (next != null) {
                start(next.intent, top, next.requestCode);
            } else if (top != null && top.isFinishing()) {
                finishTop();
            } else if (top instanceof AppLoadingActivity) {
                sleep();
            } else {
                return top;
            }
        }
        throw new AssertionError("The app did not settle; top is " + top());
    }

    private void start(Intent intent, Activity caller, int requestCode) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            while (!stack.isEmpty() && !stack.peek().get().getClass().getName().equals(intent.getComponent().getClassName())) {
                stack.peek().get().finish();
                finishTop();
            }
        }
        if (!stack.isEmpty()) {
            stack.peek().pause().stop();
        }
        final ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(intent), intent).setup();
        if (caller != null && requestCode >= 0) {
            callers.put(controller.get(), caller);
        }
        stack.push(controller);
    }

    private void finishTop() {
        final ActivityController<? extends Activity> done = stack.pop();
        final Activity activity = done.get();
        final Activity caller = callers.remove(activity);
        done.pause().stop().destroy();
        if (!stack.isEmpty()) {
            final ActivityController<? extends Activity> resumed = stack.peek();
            if (caller == resumed.get()) {
                shadowOf(caller).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            }
            if (!resumed.get().isFinishing()) {
                resumed.restart().resume();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
