package com.peltezo.app.custom_ui.image_indicator;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * The three lists are parallel: index i of each belongs to page i. The URL list sets the count; the
 * other two lose their trailing empty entries when they are split, so a missing entry is "".
 */
public class ImageFragmentAdapter extends FragmentPagerAdapter {
	private List<String> mUrlList;
	private List<String> mOrderGuidList;
	private List<String> mTagList;
	
	public ImageFragmentAdapter(FragmentManager fm, 
			List<String> urlList,
			List<String> orderGuidList,
			List<String> tagList) {
		super(fm);
		mUrlList = urlList;
		mOrderGuidList = orderGuidList;
		mTagList = tagList;
	}

	@Override
	public Fragment getItem(int position) {
		// Called only when the manager holds no fragment yet for this position.
		return ImageFragment.newInstance(mUrlList.get(position),
				position < mOrderGuidList.size() ? mOrderGuidList.get(position) : "",
				position < mTagList.size() ? mTagList.get(position) : "");
	}

	@Override
	public int getCount() {
		return mUrlList.size();
	}
}
