/*
 * Supplies a pager with one NetImageFragment per URL, in list order; a null list counts as zero
 * pages.
 */
package com.peltezo.app.item;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class NetImageFragmentAdapter extends FragmentPagerAdapter {

	private List<String> mUrlList;
	
	public NetImageFragmentAdapter(FragmentManager fm, List<String> urlList) {
		super(fm);
		mUrlList = urlList;
	}
	
	@Override
	public Fragment getItem(int i) {
		
		// A new fragment is built on each call, with the URL at position i as its argument.
		return NetImageFragment.newInstance(mUrlList.get(i));
	}
	
	@Override
	public int getCount() {
		return mUrlList == null?0:mUrlList.size();
	}


}
