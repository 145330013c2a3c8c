package com.obdaro.android.mln;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.obdaro.android.mln.application.loading.AppLoadingActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: runs the app's activities as the system would. It starts each activity the app
 * asks for on top of the others, finishes and delivers results as the app asks, and lets the main
 * looper and the background loading run until the app settles on a screen.
 */
public final class AppHost {

    /**
     * A screen of the back stack: an activity, or the intent of one that an app's startActivities
     * put below its top and that is created only once it comes to the top, as Android does.
     */
    private static final class Entry {
        /**
         * Null while the entry is an intent that has not been created yet.
         */
        ActivityController<? extends Activity> controller;
        final Intent intent;
        final Activity caller;
        /**
         * -1 when the activity was not started for a result.
         */
        final int requestCode;
        /**
         * True only once the activity got past onCreate without finishing. Only started activities
         * get paused and stopped.
         */
        boolean started;

        Entry(Intent intent, Activity caller, int requestCode) {
            this.intent = intent;
            this.caller = caller;
            this.requestCode = requestCode;
        }

        Activity get() {
            return controller == null ? null : controller.get();
        }
    }

    private final Deque<Entry> stack = new ArrayDeque<>();

    /**
     * Starts the intent and returns the screen the app settles on.
     */
    public Activity launch(Intent intent) {
        start(new Entry(intent, null, -1));
        return settle();
    }

    /**
     * The user leaves the top screen and comes back to it after whileAway has run.
     */
    public Activity leaveAndReturn(Runnable whileAway) {
        // Expects at least one created screen on the stack.
        final ActivityController<? extends Activity> top = stack.peek().controller;
        top.pause().stop();
        whileAway.run();
        top.restart().resume();
        return settle();
    }

    /**
     * The user goes back from the top screen at once, before what the app posted to the main
     * thread has run.
     */
    public Activity back() {
        // Finishes and pops the screen right away, before settle idles the looper, so nothing the
        // app posted runs first.
        top().finish();
        finishTop();
        return settle();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /**
     * Runs until no activity is starting or finishing and no loading is under way.
     */
    public Activity settle() {
        // Wall-clock limit of 60 s, since AppLoadingActivity waits on background work.
        final long deadline = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < deadline) {
            // Runs what the app posted before the stack is inspected.
            shadowOf(Looper.getMainLooper()).idle();
            final Activity top = top();
            final List<ShadowActivity.IntentForResult> started = new ArrayList<>();
            // Drains every start the top activity asked for since the last pass.
            for (ShadowActivity.IntentForResult next = top == null ? null : shadowOf(top).getNextStartedActivityForResult();
                 next != null; next = shadowOf(top).getNextStartedActivityForResult()) {
                started.add(next);
            }
            if (!started.isEmpty()) {
                // Robolectric hands out the newest first. All but the last started wait below it,
                // uncreated.
                Collections.reverse(started);
                for (ShadowActivity.IntentForResult below : started.subList(0, started.size() - 1)) {
                    // pauseTop passes over entries that were never started, so only the real
                    // caller is paused, and only once.
                    pauseTop();
                    stack.push(new Entry(below.intent, top, below.requestCode));
                }
                final ShadowActivity.IntentForResult last = started.get(started.size() - 1);
                start(new Entry(last.intent, top, last.requestCode));
            } else if (top != null && top.isFinishing()) {
                finishTop();
            } else if (top instanceof AppLoadingActivity) {
                // Background loading runs off the main looper, so the host waits on the wall clock
                // instead of spinning.
                sleep();
            } else {
                return top;
            }
        }
        throw new AssertionError("The app did not settle; top is " + top());
    }

    /**
     * With CLEAR_TOP, screens are removed until one of the intent's class is on top, or until the
     * stack is empty. Uncreated entries are simply dropped, and created ones are finished.
     */
    private void start(Entry entry) {
        final Intent intent = entry.intent;
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            while (!stack.isEmpty() && !intent.getComponent().getClassName().equals(stack.peek().intent.getComponent().getClassName())) {
                if (stack.peek().controller == null) {
                    stack.pop();
                } else {
                    stack.peek().get().finish();
                    finishTop();
                }
            }
        }
        // The current top is paused before the new activity is created, as Android orders it.
        pauseTop();
        create(entry);
        stack.push(entry);
    }

    private void create(Entry entry) {
        // This only builds the activity. The lifecycle calls follow.
        entry.controller = Robolectric.buildActivity(activityClass(entry.intent), entry.intent);
        // As Android does, an activity started for a result knows its caller.
        if (entry.caller != null && entry.requestCode >= 0) {
            shadowOf(entry.get()).setCallingActivity(entry.caller.getComponentName());
        }
        entry.controller.create();
        // As Android does, an activity that finishes in onCreate is not started.
        if (!entry.get().isFinishing()) {
            entry.controller.start().postCreate(null).resume().visible();
            entry.started = true;
        }
    }

    private void pauseTop() {
        final Entry top = stack.peek();
        // An activity that is already finishing is left for finishTop to stop.
        if (top != null && top.started && !top.get().isFinishing()) {
            top.controller.pause().stop();
        }
    }

    private void finishTop() {
        final Entry done = stack.pop();
        // Kept before destroy so its result can still be read below.
        final Activity activity = done.get();
        if (done.started) {
            done.controller.pause().stop();
        }
        // Destroyed even if it never started, for example when it finished in onCreate.
        done.controller.destroy();
        final Entry next = stack.peek();
        if (next == null) {
            return;
        }
        if (next.controller == null) {
            // A deferred intent comes to the top and is created only now.
            create(next);
        } else {
            // A result goes only to the activity that asked for one, with a request code of 0 or
            // more.
            if (done.caller == next.get() && done.requestCode >= 0) {
                shadowOf(next.get()).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            }
            // The caller may finish in onActivityResult. It is then not resumed, and settle
            // finishes it.
            if (!next.get().isFinishing()) {
                next.controller.restart().resume();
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
            // Keeps the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }
    }
}
