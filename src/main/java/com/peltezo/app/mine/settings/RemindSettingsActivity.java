/*
 * Shows the user's five notification switches and sends each change to the server. On start it
 * fetches the current flags in the background and copies them into the five boolean fields. Only
 * then does each toggle get its checked state and a shared click listener. A tap sends the
 * opposite of the field's value, not the toggle's own checked state. The field is flipped only
 * when the server reports success, so the fields follow the values the server has accepted.
 */
package com.peltezo.app.mine.settings;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.jpush.android.api.InstrumentedActivity;

import com.peltezo.app.Network.HttpRun;
import com.peltezo.app.R;
import com.peltezo.app.data.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

public class RemindSettingsActivity extends InstrumentedActivity {
    private static final String TAG = "RemindSettingsActivity";
	/**
	 * Field names match the JSON keys read in onPostExecute; they start false and stay false until
	 * the fetch has been parsed.
	 */
	boolean is_notify_seller_lower;
	boolean is_notify_buyer_deadline;
	boolean is_notify_buyer_have_high;
	boolean is_notify_new_comment;
	boolean is_notify_private_msg;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remind_settings);
		
		findViewById(R.id.remind_settings_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				RemindSettingsActivity.this.finish();
			}
		});
		
		// The settings are fetched off the main thread; the toggles are set up when they arrive.
		new AsyncTask<String, Object, String>() {
			@Override
			protected String doInBackground(String... params) {
				// The id and session from Preferences go with the request; a null or empty reply
				// is treated as a network failure below.
				return HttpRun.getNotifyInfo(Preferences.getInstance().getUserID(), Preferences.getInstance().getSession());
			}

			@Override
			protected void onPostExecute(String notifyJson) {
				if (null == notifyJson || notifyJson.equals("")) {
					Toast.makeText(RemindSettingsActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
					// finish() does not end this method. The return keeps the toggles from being set up.
					finish();
					return;
				}
				try {
					// Every key is read before any toggle is touched, so a missing or unreadable
					// key throws before setup and leaves all five toggles without a loaded state
					// or a listener.
					JSONObject jObj = new JSONObject(notifyJson);
					is_notify_seller_lower = jObj.getBoolean("is_notify_seller_lower");
					is_notify_buyer_deadline = jObj.getBoolean("is_notify_buyer_deadline");
					is_notify_buyer_have_high = jObj.getBoolean("is_notify_buyer_have_high");
					is_notify_new_comment = jObj.getBoolean("is_notify_new_comment");
					is_notify_private_msg = jObj.getBoolean("is_notify_private_msg");
			
					// Listeners are attached only here, after the flags are known, so taps made
					// while the fetch is running reach no listener and send nothing.
					OnToggleClickedListener l = new OnToggleClickedListener();
			
					ToggleButton low_guess_toggle = (ToggleButton)findViewById(R.id.remind_settings_low_guess_toggle);
					low_guess_toggle.setChecked(is_notify_seller_lower);
					low_guess_toggle.setOnClickListener(l);
			
					ToggleButton buyer_deadline_toggle = (ToggleButton)findViewById(R.id.remind_settings_buyer_deadline_toggle);
					buyer_deadline_toggle.setChecked(is_notify_buyer_deadline);
					buyer_deadline_toggle.setOnClickListener(l);

					ToggleButton user_have_high_toggle = (ToggleButton)findViewById(R.id.remind_settings_uyer_have_high_toggle);
					user_have_high_toggle.setChecked(is_notify_buyer_have_high);
					user_have_high_toggle.setOnClickListener(l);
			
					ToggleButton new_comment_toggle = (ToggleButton)findViewById(R.id.remind_settings_new_comment_toggle);
					new_comment_toggle.setChecked(is_notify_new_comment);
					new_comment_toggle.setOnClickListener(l);
			
					ToggleButton private_msg_toggle = (ToggleButton)findViewById(R.id.remind_settings_private_msg_toggle);
					private_msg_toggle.setChecked(is_notify_private_msg);
					private_msg_toggle.setOnClickListener(l);
			
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
					Toast.makeText(RemindSettingsActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		}.execute();
		
	}
	
	private class OnToggleClickedListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			boolean isEnable;
			ToggleButton toggleBtn = (ToggleButton)view;
			// The toggle has already changed its checked state when this runs, but that state is
			// only logged; the value sent comes from the stored field.
			Log.d(TAG, "" + toggleBtn.isChecked());
			String headerStr = null;
			int isOpen = 0;
			switch (view.getId()) {
			case R.id.remind_settings_low_guess_toggle:
				headerStr = "NotifySellerLower";
				// Example: with is_notify_seller_lower false, isEnable is true and isOpen is 1, so
				// the request asks to turn that notification on.
				isEnable = !is_notify_seller_lower;
				isOpen = isEnable ? 1 : 0;
				break;
			case R.id.remind_settings_buyer_deadline_toggle:
				headerStr = "NotifyBuyerDeadline";
				isEnable = !is_notify_buyer_deadline;
				isOpen = isEnable ? 1 : 0;
				break;
			case R.id.remind_settings_uyer_have_high_toggle:
				headerStr = "NotifyBuyerHaveHigh";
				isEnable = !is_notify_buyer_have_high;
				isOpen = isEnable ? 1 : 0;
				break;
			case R.id.remind_settings_new_comment_toggle:
				headerStr = "NotifyNewComment";
				isEnable = !is_notify_new_comment;
				isOpen = isEnable ? 1 : 0;
				break;
			case R.id.remind_settings_private_msg_toggle:
				headerStr = "NotifyPrivateMsg";
				isEnable = !is_notify_private_msg;
				isOpen = isEnable ? 1 : 0;
				break;
			}
			
			// headerStr stays null for a view whose id matches none of the five toggles, and then
			// nothing is sent.
			if (null != headerStr) {
				// The update runs off the main thread. The toggle takes no tap until its reply is in,
				// so each tap is sent from the flag the previous reply left.
				final int open = isOpen;
				toggleBtn.setEnabled(false);
				new AsyncTask<String, Object, Boolean>() {
					@Override
					protected Boolean doInBackground(String... params) {
						// params[0] is the headerStr passed to execute, naming the setting to
						// change, and open is the 0 or 1 value sent for it.
						return HttpRun.modifyNotitySetting(Preferences.getInstance().getUserID(), 
								Preferences.getInstance().getSession(), params[0], open);
					}

					@Override
					protected void onPostExecute(Boolean isSuccess) {
						toggleBtn.setEnabled(true);
						if (!isSuccess) {
							// On failure the toggle is reset to the stored value. open 0 means the
							// stored flag was true.
							toggleBtn.setChecked(open == 0);
						} else {
							// view is the tapped toggle, so the same id mapping picks the one
							// field to flip; after a success from false, the field becomes true
							// and matches the checked toggle.
							switch (view.getId()) {
							case R.id.remind_settings_low_guess_toggle:
								is_notify_seller_lower = !is_notify_seller_lower;
								break;
							case R.id.remind_settings_buyer_deadline_toggle:
								is_notify_buyer_deadline = !is_notify_buyer_deadline;
								break;
							case R.id.remind_settings_uyer_have_high_toggle:
								is_notify_buyer_have_high = !is_notify_buyer_have_high;
								break;
							case R.id.remind_settings_new_comment_toggle:
								is_notify_new_comment = !is_notify_new_comment;
								break;
							case R.id.remind_settings_private_msg_toggle:
								is_notify_private_msg = !is_notify_private_msg;
								break;
							}
						}
					}
				}.execute(headerStr);
			}
		}
		
	};
	
}
