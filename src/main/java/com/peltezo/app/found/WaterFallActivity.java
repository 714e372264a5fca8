/*
 * Shows a waterfall listing filtered either by a category or by a tag. Both values come from the
 * launching intent on first creation and from the saved state bundle after recreation. onCreate
 * picks which filter applies, shows it as the title, hands it to the fragment declared in the
 * layout and then starts that fragment. onSaveInstanceState writes both values back under the same
 * keys, so a rebuilt activity makes the same choice. onResume and onPause forward lifecycle events
 * to JPush.
 */
package com.peltezo.app.found;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.peltezo.app.R;
import com.peltezo.app.custom_ui.waterfall.WaterFallFragment;

public class WaterFallActivity extends FragmentActivity
{
	public static final String PARAM_FIND_CATEGORY 	= "ParamFindCategory";
	public static final String PARAM_FIND_TAG	  	= "ParamFindTag";

	private String  	 mFindCategory;
	private String       mFindTag;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_water_fall);
		
		
		// On recreation the saved bundle wins over the intent, so the values used are the ones
		// written in onSaveInstanceState.
		mFindCategory = savedInstanceState == null ? getIntent().getStringExtra(PARAM_FIND_CATEGORY) : savedInstanceState.getString(PARAM_FIND_CATEGORY);
		mFindTag = savedInstanceState == null ? getIntent().getStringExtra(PARAM_FIND_TAG) : savedInstanceState.getString(PARAM_FIND_TAG);
		
		// The category takes precedence and a null or empty one falls back to the tag, e.g.
		// category "" with tag "shoes" gives the title "shoes" and a tag query.
		boolean isFindCategoryIsNull = mFindCategory == null || mFindCategory.equals("");
		
		TextView textView = (TextView)findViewById(R.id.water_fall_text);
		textView.setText(isFindCategoryIsNull ? mFindTag : mFindCategory);
		
		ImageButton returnBtn = (ImageButton)findViewById(R.id.waterfall_back_btn);
		returnBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		WaterFallFragment waterFallFrament = (WaterFallFragment)getSupportFragmentManager().findFragmentById(R.id.waterfall);
		
		if (isFindCategoryIsNull)
		{
			waterFallFrament.setFindTag(mFindTag);
		}
		else
		{
			waterFallFrament.setFindCategory(mFindCategory);
		}
		// startWork is called only after the filter is set, so the fragment loads with the chosen
		// category or tag.
		waterFallFrament.startWork();
	}
	
	 @Override
	 public void onSaveInstanceState(Bundle savedInstanceState) 
	 {
		 super.onSaveInstanceState(savedInstanceState);
		 
		 savedInstanceState.putString(PARAM_FIND_CATEGORY, mFindCategory);
		 savedInstanceState.putString(PARAM_FIND_TAG, mFindTag);
	 }
	 
	 @Override
	 protected void onResume() 
	 {
	 	super.onResume();
	 	JPushInterface.onResume(this);
	 }
	 
	 @Override
	 protected void onPause() 
	 {
		super.onPause();
		JPushInterface.onPause(this);
	 }
}
