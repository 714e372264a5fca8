/*
 * The submit handler reads the text at the moment of the tap. It posts the text through HttpRun
 * with the stored user id and session. The back button finishes the screen without sending
 * anything.
 */
package com.peltezo.app.mine.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.jpush.android.api.InstrumentedActivity;

import com.peltezo.app.Network.HttpRun;
import com.peltezo.app.R;
import com.peltezo.app.data.Preferences;

/**
 * Sends the typed suggestion under the stored user. An empty text sends nothing; a sent one
 * closes the screen.
 */
public class FeedbackActivity extends InstrumentedActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		
		findViewById(R.id.feedback_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FeedbackActivity.this.finish();
			}
		});
		
		findViewById(R.id.feedback_submit_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String textStr = ((EditText)findViewById(R.id.feedback_edit_text)).getText().toString();
				// Only an exactly empty text is ignored, and silently; whitespace-only text is
				// sent.
				if(textStr.equals(""))
					return;
				
				// A failed send keeps the screen and the typed text, so the user can retry.
				if(!HttpRun.sendFeedback(Preferences.getInstance().getUserID(), Preferences.getInstance().getSession(), textStr)) {
					Toast.makeText(FeedbackActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
					return;
				}
				// The thank-you toast shows only after the server has accepted the feedback.
				Toast.makeText(FeedbackActivity.this, "感谢您的反馈", Toast.LENGTH_SHORT).show();
				FeedbackActivity.this.finish();
			}
		});
	}
}
