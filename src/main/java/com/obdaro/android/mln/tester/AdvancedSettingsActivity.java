package com.obdaro.android.mln.tester;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Hosts the tester settings ({@link AdvancedSettingsFragment}); opened from the debug screen. The
 * settings are plain preferences, so the screen needs no loaded app.
 */
public class AdvancedSettingsActivity extends AppCompatActivity {

    public static Intent newIntent(Context context) {
        return new Intent(context, AdvancedSettingsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment, so adding it again would stack
        // a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new AdvancedSettingsFragment())
                    .commit();
        }
    }
}
