package com.peltezo.app.custom_ui.image_indicator;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * The three lists are parallel: index i of each belongs to page i. The URL list sets the count, so
 * the other two must be at least as long.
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
				mOrderGuidList.get(position), mTagList.get(position));
	}

	@Override
	public int getCount() {
		return mUrlList.size();
	}
}
