/*
 * Displays one network image as a square as wide as the screen, for use as a pager page;
 * newInstance stores the URL in the arguments, and onCreateView reads it back and starts the load.
 */
package com.peltezo.app.item;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.peltezo.app.R;

public class NetImageFragment extends Fragment {
	
	private static final String ARG_URL = "url";
	private String mUrl;
	private ImageLoader mImageLoader = ImageLoader.getInstance();
	/**
	 * Static, so one options object is built on the first onCreateView and shared by every
	 * instance; the loading image also stands in for empty URIs and failures.
	 */
	private static DisplayImageOptions mImageLoaderOptions;
	
	/**
	 * The URL goes in the arguments, which the system keeps for a fragment that it recreates.
	 */
	public static NetImageFragment newInstance(String url) {
		final NetImageFragment f = new NetImageFragment();
		Bundle args = new Bundle();
		args.putString(ARG_URL, url);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mUrl = getArguments().getString(ARG_URL);
		if(mImageLoaderOptions == null) {
		
			mImageLoaderOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.img_item_loading)
			.showImageForEmptyUri(R.drawable.img_item_loading)
			.showImageOnFail(R.drawable.img_item_loading).cacheInMemory(true)
			.cacheOnDisk(true).considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565).build();
		}
		View view = inflater.inflate(R.layout.item_info_banner_item, container,
				false);
		ImageView img = (ImageView)view.findViewById(R.id.item_info_banner_img);
		ViewGroup.LayoutParams params = img.getLayoutParams();
		DisplayMetrics dm = new DisplayMetrics();  
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);  
		// Both sides are set to the screen width in pixels, so a screen 1080 pixels wide gives a
		// 1080 by 1080 image; the same params object is applied to the root view and the image.
		int screenWidth = dm.widthPixels; 
		params.height = screenWidth;
		params.width = screenWidth;
		view.setLayoutParams(params);
		img.setLayoutParams(params);
		mImageLoader.displayImage(mUrl, img, mImageLoaderOptions);
		
		return view;
	}
}
