/*
 * onCreate fills the version line once, from the app name resource and the build's version name
 * joined by one space. The back button finishes the screen.
 */
package com.peltezo.app.mine.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.jpush.android.api.InstrumentedActivity;

import com.peltezo.app.BuildConfig;
import com.peltezo.app.R;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends InstrumentedActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		
		findViewById(R.id.about_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AboutActivity.this.finish();
			}
		});
		
		((TextView)findViewById(R.id.about_version_text)).setText(getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME);
	}
}
