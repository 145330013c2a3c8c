/*
 * Shows one push customization list, chosen by the PushType name carried in the launch intent,
 * under the title that matches it. getLaunchIntent writes that name, and onCreate reads it back,
 * sets the title and puts the matching fragment over the whole content area.
 */
package com.obdaro.android.mln.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.fragment.pushsettings.PushCustomizationFragment;
import com.obdaro.android.mln.application.ExpirableActivity;

/**
 * The push customization screen: the news topics, or the weather locations, the user can get
 * alerts for, each with its switch; the weather list can search for more locations.
 */
public class PushCustomizationActivity extends ExpirableActivity {

    /**
     * These names travel in the intent as strings, so renaming a constant changes the extra's
     * value.
     */
    public enum PushType {
        TOPIC,
        WX
    }

    private static final String EXTRA_PUSH_TYPE = PushCustomizationActivity.class.getName() + ".PUSH_TYPE";
    private static final String TAG_CUSTOMIZATION = "CUSTOMIZATION";

    public static Intent getLaunchIntent(Activity activity, PushType type) {
        return new Intent(activity, PushCustomizationActivity.class).putExtra(EXTRA_PUSH_TYPE, type.name());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before the intent is read or a fragment is added.
        if (isFinishing() || isExpiring()) {
            return;
        }
        final String typeName = getIntent().getStringExtra(EXTRA_PUSH_TYPE);
        // A missing extra falls back to TOPIC. A name no constant has makes valueOf throw
        // IllegalArgumentException.
        final PushType type = typeName == null ? PushType.TOPIC : PushType.valueOf(typeName);
        setTitle(type == PushType.WX ? R.string.push_customization_weather_title : R.string.push_customization_topics_title);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Only on first creation, because after recreation the fragment manager restores the
        // tagged fragment and a second replace would rebuild it.
        if (savedInstanceState == null) {
            final Fragment fragment = type == PushType.WX
                    ? new PushCustomizationFragment.WeatherCustomizationFragment()
                    : PushCustomizationFragment.TopicCustomizationFragment.newInstance(false);
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment, TAG_CUSTOMIZATION)
                    .commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up only finishes, returning to whatever screen is below in the task.
        finish();
        return true;
    }
}
