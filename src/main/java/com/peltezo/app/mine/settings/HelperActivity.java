/*
 * Builds a help page of eight collapsible entries, with at most one entry open at a time. Each
 * entry's layout sends its clicks to one shared listener. The listener maps the clicked view to an
 * entry number from 1 to 8, collapses the entry it last opened and then opens the new one. Opening
 * an entry turns its arrow to -90 and shows its text. Closing one turns the arrow to 90 and hides
 * the text with GONE, so the text takes no space.
 */
package com.peltezo.app.mine.settings;

import android.os.Bundle;
import android.view.View;

import cn.jpush.android.api.InstrumentedActivity;

import com.peltezo.app.R;
import com.peltezo.app.custom_ui.UponRotateImageView;

public class HelperActivity extends InstrumentedActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_helper);
		
		findViewById(R.id.helper_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				HelperActivity.this.finish();
			}
		});
		
		// One listener instance serves all eight layouts, so its mCurNum is the single record of
		// which entry is open; a separate listener per layout could not close the entry another
		// one opened.
		OnHelperLayoutClickedListener l = new OnHelperLayoutClickedListener();
		findViewById(R.id.helper_1_layout).setOnClickListener(l);
		findViewById(R.id.helper_2_layout).setOnClickListener(l);
		findViewById(R.id.helper_3_layout).setOnClickListener(l);
		findViewById(R.id.helper_4_layout).setOnClickListener(l);
		findViewById(R.id.helper_5_layout).setOnClickListener(l);
		findViewById(R.id.helper_6_layout).setOnClickListener(l);
		findViewById(R.id.helper_7_layout).setOnClickListener(l);
		findViewById(R.id.helper_8_layout).setOnClickListener(l);
	}
	
    private class OnHelperLayoutClickedListener implements View.OnClickListener {
    	
    	/**
    	 * Number of the entry this listener last opened, or -1 before any entry has been tapped;
    	 * until then every entry keeps the state the layout gives it.
    	 */
    	private int mCurNum = -1;

		@Override
		public void onClick(View v) {
			int num = -1;
			switch(v.getId()) {
				case R.id.helper_1_layout:
					num = 1;
					break;
				case R.id.helper_2_layout:
			    	num = 2;
			    	break;
				case R.id.helper_3_layout:
					num = 3;
					break;
				case R.id.helper_4_layout:
					num = 4;
					break;
				case R.id.helper_5_layout:
					num = 5;
					break;
				case R.id.helper_6_layout:
					num = 6;
					break;
				case R.id.helper_7_layout:
					num = 7;
					break;
				case R.id.helper_8_layout:
					num = 8;
					break;
			}
			// An id outside the eight layouts leaves num at -1 and changes nothing. Tapping the
			// open entry collapses and reopens it, so it stays open. Tapping entry 5 while entry 2
			// is open closes 2, opens 5 and sets mCurNum to 5.
			if (-1 != num) {
				if (-1 !=mCurNum) {
					unexpandLayout(mCurNum);
				}
				expandLayout(num);
				mCurNum = num;
			}
		}
		
		/**
		 * Maps an entry number to its arrow and text ids; numbers outside 1 to 8 do nothing, and
		 * unexpandLayout below uses the same table.
		 */
		private void expandLayout(int num) {
			if (num == 1)
				expandLayout(R.id.helper_arrow_1_img, R.id.helper_content_1_text);
			else if (num == 2)
				expandLayout(R.id.helper_arrow_2_img, R.id.helper_content_2_text);
			else if (num == 3)
				expandLayout(R.id.helper_arrow_3_img, R.id.helper_content_3_text);
			else if (num == 4)
				expandLayout(R.id.helper_arrow_4_img, R.id.helper_content_4_text);
			else if (num == 5)
				expandLayout(R.id.helper_arrow_5_img, R.id.helper_content_5_text);
			else if (num == 6)
				expandLayout(R.id.helper_arrow_6_img, R.id.helper_content_6_text);
			else if (num == 7)
				expandLayout(R.id.helper_arrow_7_img, R.id.helper_content_7_text);
			else if (num == 8)
				expandLayout(R.id.helper_arrow_8_img, R.id.helper_content_8_text);
		}
		
		private void unexpandLayout(int num) {
			if (num == 1)
				unexpandLayout(R.id.helper_arrow_1_img, R.id.helper_content_1_text);
			else if (num == 2)
				unexpandLayout(R.id.helper_arrow_2_img, R.id.helper_content_2_text);
			else if (num == 3)
				unexpandLayout(R.id.helper_arrow_3_img, R.id.helper_content_3_text);
			else if (num == 4)
				unexpandLayout(R.id.helper_arrow_4_img, R.id.helper_content_4_text);
			else if (num == 5)
				unexpandLayout(R.id.helper_arrow_5_img, R.id.helper_content_5_text);
			else if (num == 6)
				unexpandLayout(R.id.helper_arrow_6_img, R.id.helper_content_6_text);
			else if (num == 7)
				unexpandLayout(R.id.helper_arrow_7_img, R.id.helper_content_7_text);
			else if (num == 8)
				unexpandLayout(R.id.helper_arrow_8_img, R.id.helper_content_8_text);
		}
		
		private void expandLayout(int arrowID, int textID) {
			UponRotateImageView v = (UponRotateImageView)findViewById(arrowID);
			v.setAngle(-90);
			// invalidate requests a redraw so the arrow is drawn at its new angle.
			v.invalidate();
			findViewById(textID).setVisibility(View.VISIBLE);
		}
		
		private void unexpandLayout(int arrowID, int textID) {
			UponRotateImageView v = (UponRotateImageView)findViewById(arrowID);
			v.setAngle(90);
			v.invalidate();
			findViewById(textID).setVisibility(View.GONE);
		}
    };
}
