/*
 * Shows a fixed set of 14 badge slots and marks which ones are owned, using a JSON array string
 * passed in by the caller. The string comes from the starting intent on first creation and from
 * the saved state after the activity is recreated, and it is saved again in onSaveInstanceState.
 * initBadge first binds each slot's views to a BadgeHandler in slot order, then walks the JSON
 * entries. Each entry's "num" picks the handler by index, which gets the reward text and, if
 * "have" is true, the owned look.
 */
package com.peltezo.app.mine;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.InstrumentedActivity;

import com.peltezo.app.R;
import com.peltezo.app.data.Preferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point of the badge screen; it expects the JSON under PARAM_BADGE_JSON in its intent.
 */
public class MyBadgeActivity extends InstrumentedActivity {
	
	/**
	 * Key used both for the intent extra and for the saved-state bundle, so one constant covers
	 * first launch and recreation.
	 */
	public static final String PARAM_BADGE_JSON = "ParamBadgeJson";
	
	/**
	 * Views of one badge slot plus the image it shows once owned. Until setHave runs, the slot
	 * keeps whatever the layout gives it.
	 */
	class BadgeHandler {
		public View mBgView;
		public ImageView mImg;
		public TextView mCoinText;
		public int mHaveImgResID;
		/**
		 * Swaps the background, the image and the reward text colour to the owned appearance;
		 * called only for entries whose "have" is true.
		 */
		public void setHave(){
			mBgView.setBackgroundResource(R.drawable.gray_white_round);
			mImg.setImageResource(mHaveImgResID);
			mCoinText.setTextColor(getResources().getColor(R.color.content_red));
		}
	}
	
	/**
	 * Index i holds slot my_badge_(i+1), so the order of the adds in initBadge is what maps a JSON
	 * "num" to a slot.
	 */
	private List<BadgeHandler> mBadgeHandlerList;
	private String mBadgeJson;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_badge);
		
		// On recreation the extra is not read again; the bundle written in onSaveInstanceState is
		// used instead.
		mBadgeJson = savedInstanceState == null ? getIntent().getStringExtra(
				PARAM_BADGE_JSON) : savedInstanceState.getString(PARAM_BADGE_JSON);
		
		// Runs after setContentView, since it looks up the slot views by id.
		initBadge();
		
		findViewById(R.id.my_badge_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Keeps the raw JSON so the badges can be rebuilt from it after recreation without asking
		// the caller again.
		savedInstanceState.putString(PARAM_BADGE_JSON, mBadgeJson);
	}
	
	/**
	 * All 14 handlers must be in the list before the JSON loop, because the loop indexes into it.
	 */
	private void initBadge(){
		mBadgeHandlerList = new ArrayList<BadgeHandler>();
		BadgeHandler badge1 = new BadgeHandler();
		badge1.mBgView = findViewById(R.id.my_badge_1_bg);
		badge1.mImg = (ImageView) findViewById(R.id.my_badge_1_img);
		badge1.mCoinText = (TextView) findViewById(R.id.my_badge_1_text);
		badge1.mHaveImgResID = R.drawable.icon_badge_phone_active;
		mBadgeHandlerList.add(badge1);
		BadgeHandler badge2 = new BadgeHandler();
		badge2.mBgView = findViewById(R.id.my_badge_2_bg);
		badge2.mImg = (ImageView) findViewById(R.id.my_badge_2_img);
		badge2.mCoinText = (TextView) findViewById(R.id.my_badge_2_text);
		badge2.mHaveImgResID = R.drawable.icon_badge_qq_active;
		mBadgeHandlerList.add(badge2);
		BadgeHandler badge3 = new BadgeHandler();
		badge3.mBgView = findViewById(R.id.my_badge_3_bg);
		badge3.mImg = (ImageView) findViewById(R.id.my_badge_3_img);
		badge3.mCoinText = (TextView) findViewById(R.id.my_badge_3_text);
		badge3.mHaveImgResID = R.drawable.icon_badge_weibo_active;
		mBadgeHandlerList.add(badge3);
		BadgeHandler badge4 = new BadgeHandler();
		badge4.mBgView = findViewById(R.id.my_badge_4_bg);
		badge4.mImg = (ImageView) findViewById(R.id.my_badge_4_img);
		badge4.mCoinText = (TextView) findViewById(R.id.my_badge_4_text);
		badge4.mHaveImgResID = R.drawable.icon_badge_identify_active;
		mBadgeHandlerList.add(badge4);
		BadgeHandler badge5 = new BadgeHandler();
		badge5.mBgView = findViewById(R.id.my_badge_5_bg);
		badge5.mImg = (ImageView) findViewById(R.id.my_badge_5_img);
		badge5.mCoinText = (TextView) findViewById(R.id.my_badge_5_text);
		badge5.mHaveImgResID = R.drawable.icon_badge_cloth_active;
		mBadgeHandlerList.add(badge5);
		BadgeHandler badge6 = new BadgeHandler();
		badge6.mBgView = findViewById(R.id.my_badge_6_bg);
		badge6.mImg = (ImageView) findViewById(R.id.my_badge_6_img);
		badge6.mCoinText = (TextView) findViewById(R.id.my_badge_6_text);
		badge6.mHaveImgResID = R.drawable.icon_badge_buy_active;
		mBadgeHandlerList.add(badge6);
		BadgeHandler badge7 = new BadgeHandler();
		badge7.mBgView = findViewById(R.id.my_badge_7_bg);
		badge7.mImg = (ImageView) findViewById(R.id.my_badge_7_img);
		badge7.mCoinText = (TextView) findViewById(R.id.my_badge_7_text);
		badge7.mHaveImgResID = R.drawable.icon_badge_sell_active;
		mBadgeHandlerList.add(badge7);
		BadgeHandler badge8 = new BadgeHandler();
		badge8.mBgView = findViewById(R.id.my_badge_8_bg);
		badge8.mImg = (ImageView) findViewById(R.id.my_badge_8_img);
		badge8.mCoinText = (TextView) findViewById(R.id.my_badge_8_text);
		badge8.mHaveImgResID = R.drawable.icon_badge_guess_active;
		mBadgeHandlerList.add(badge8);
		BadgeHandler badge9 = new BadgeHandler();
		badge9.mBgView = findViewById(R.id.my_badge_9_bg);
		badge9.mImg = (ImageView) findViewById(R.id.my_badge_9_img);
		badge9.mCoinText = (TextView) findViewById(R.id.my_badge_9_text);
		badge9.mHaveImgResID = R.drawable.icon_badge_star_active;
		mBadgeHandlerList.add(badge9);
		BadgeHandler badge10 = new BadgeHandler();
		badge10.mBgView = findViewById(R.id.my_badge_10_bg);
		badge10.mImg = (ImageView) findViewById(R.id.my_badge_10_img);
		badge10.mCoinText = (TextView) findViewById(R.id.my_badge_10_text);
		badge10.mHaveImgResID = R.drawable.icon_badge_share_active;
		mBadgeHandlerList.add(badge10);
		BadgeHandler badge11 = new BadgeHandler();
		badge11.mBgView = findViewById(R.id.my_badge_11_bg);
		badge11.mImg = (ImageView) findViewById(R.id.my_badge_11_img);
		badge11.mCoinText = (TextView) findViewById(R.id.my_badge_11_text);
		badge11.mHaveImgResID = R.drawable.icon_badge_cloth_active_2;
		mBadgeHandlerList.add(badge11);
		BadgeHandler badge12 = new BadgeHandler();
		badge12.mBgView = findViewById(R.id.my_badge_12_bg);
		badge12.mImg = (ImageView) findViewById(R.id.my_badge_12_img);
		badge12.mCoinText = (TextView) findViewById(R.id.my_badge_12_text);
		badge12.mHaveImgResID = R.drawable.icon_badge_buy_active_2;
		mBadgeHandlerList.add(badge12);
		BadgeHandler badge13 = new BadgeHandler();
		badge13.mBgView = findViewById(R.id.my_badge_13_bg);
		badge13.mImg = (ImageView) findViewById(R.id.my_badge_13_img);
		badge13.mCoinText = (TextView) findViewById(R.id.my_badge_13_text);
		badge13.mHaveImgResID = R.drawable.icon_badge_sell_active_2;
		mBadgeHandlerList.add(badge13);
		BadgeHandler badge14 = new BadgeHandler();
		badge14.mBgView = findViewById(R.id.my_badge_14_bg);
		badge14.mImg = (ImageView) findViewById(R.id.my_badge_14_img);
		badge14.mCoinText = (TextView) findViewById(R.id.my_badge_14_text);
		badge14.mHaveImgResID = R.drawable.icon_badge_guess_active_2;
		mBadgeHandlerList.add(badge14);
		JSONArray badges;
		try {
			badges = new JSONArray(mBadgeJson);
			// At most the first 14 entries are read, e.g. an array of 20 stops after index 13.
			// Entries are read in array order but placed by their "num", not by position.
			int length = badges.length() > 14 ? 14 : badges.length();
			for(int i = 0; i < length; i++ ){
				JSONObject jObj = badges.getJSONObject(i);
				int num = jObj.getInt("num");
				// A num of 14 or more has no slot and the entry is skipped. Example: num 3 with
				// coin 50 reaches the fourth handler, whose text gets 50 in the reward format.
				if(mBadgeHandlerList.size() > num ){
					int coin = jObj.getInt("coin");
					BadgeHandler bh = mBadgeHandlerList.get(num);
					bh.mCoinText.setText(String.format("奖励%d毛线团", coin));
					boolean isHave = jObj.getBoolean("have");
					if(isHave){
						bh.setHave();
					}
					// Owning the badge at index 3 (the slot with the identify image) also records
					// the flag in Preferences.
					if(isHave && 3 == num){
						Preferences.getInstance().setIsVaildIDCard(true);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
