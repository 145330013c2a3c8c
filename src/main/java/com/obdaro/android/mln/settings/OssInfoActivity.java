/*
 * Shows the app's open-source notices as one scrolling text, and closes on the action bar's up
 * arrow to go back to the screen that opened it.
 */
package com.obdaro.android.mln.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.TextView;

import com.obdaro.android.mln.R;

/**
 * Lists the open-source software the app is built with, and each one's licence.
 */
public class OssInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oss_info);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        final TextView notices = findViewById(R.id.oss_notices);
        // Each entry of the notices array becomes its own paragraph, with a blank line between
        // entries; an empty array leaves the text empty.
        notices.setText(TextUtils.join("\n\n", getResources().getStringArray(R.array.oss_notices)));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
