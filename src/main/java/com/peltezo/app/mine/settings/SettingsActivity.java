/*
 * onCreate binds the back button and three rows. opens gives each row a click listener that starts
 * the given screen.
 */
package com.peltezo.app.mine.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.peltezo.app.R;

/**
 * Settings list: the back button finishes it; the rows open the notification switches, feedback and about.
 */
public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        findViewById(R.id.settings_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        opens(R.id.settings_remind_layout, RemindSettingsActivity.class);
        opens(R.id.settings_feedback_layout, FeedbackActivity.class);
        opens(R.id.settings_about_layout, AboutActivity.class);
    }

    /**
     * screen is final so the anonymous listener can capture it. This screen stays open beneath the
     * started one, so back returns here.
     */
    private void opens(int rowId, final Class<? extends Activity> screen) {
        findViewById(rowId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, screen));
            }
        });
    }
}
