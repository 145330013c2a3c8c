package com.obdaro.android.mln.debug;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.TesterLoginActivity;
import com.obdaro.android.mln.application.MLNBaseActivity;
import com.obdaro.android.mln.tester.AdvancedSettingsActivity;

/**
 * The debug screen, opened from the settings screen's hidden entry: the debug information of
 * {@link DebugUtils} (app, phone, session, location, push and weather), and the ways into the
 * tester tools, the tester settings and the tester login. The information needs the loaded app,
 * so the screen goes through the loader when the app isn't loaded.
 */
public class DebugActivity extends MLNBaseActivity {

    private TextView info;

    public static Intent newIntent(Context context) {
        return new Intent(context, DebugActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base may finish the screen during creation, sending it through the loader; the
        // layout is then skipped and info stays null.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_debug);
        info = findViewById(R.id.debug_info);
        findViewById(R.id.debug_tester_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(AdvancedSettingsActivity.newIntent(DebugActivity.this));
            }
        });
        findViewById(R.id.debug_tester_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(TesterLoginActivity.newIntent(DebugActivity.this));
            }
        });
    }

    /**
     * Written on every return, so the information follows what changed meanwhile.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Null when creation returned early; onResume still runs before the screen goes away.
        if (info != null) {
            info.setText(DebugUtils.getDebugTextBlob(this));
        }
    }
}
