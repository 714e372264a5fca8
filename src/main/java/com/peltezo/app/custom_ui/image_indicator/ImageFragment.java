/*
 * A pager page that shows one banner image and acts on taps. The URL, order GUID and tag come from
 * the arguments set by newInstance and are read in onCreate. onCreateView loads the image through
 * a shared ImageLoader and installs a click handler. A tap with a tag opens the waterfall screen.
 * Otherwise, a tap with an order GUID fetches the order in HttpReqTask, then a user-info lookup in
 * a second task, and opens the item page with both results.
 */
package com.peltezo.app.custom_ui.image_indicator;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.peltezo.app.Network.HttpRun;
import com.peltezo.app.Network.HttpWork;
import com.peltezo.app.Network.UrlUtils;
import com.peltezo.app.R;
import com.peltezo.app.data.Preferences;
import com.peltezo.app.found.WaterFallActivity;
import com.peltezo.app.item.ItemInfoActivity;

import java.util.HashMap;

public class ImageFragment extends Fragment{
	
    private static final String KEY_CONTENT = "TestFragment:Content";
    private static final String ARG_URL = "url";
    private static final String ARG_ORDER_GUID = "orderGuid";
    private static final String ARG_TAG = "tag";
    /**
     * This is static, so every instance shares one set of display options, built by the first
     * onCreate.
     */
    private static DisplayImageOptions mImageLoaderOptions = null;
    private ImageLoader mImageLoader = ImageLoader.getInstance();
    
    private String mUrl; //图片路径
    private String mContent = "???";
    private String mOrderGuid;
    private String mTag;

    /**
     * Values go in the arguments, which the system keeps for an instance that it recreates.
     */
    public static ImageFragment newInstance(String url, String orderGuid, String tag) {
    	ImageFragment fragment = new ImageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putString(ARG_ORDER_GUID, orderGuid);
        args.putString(ARG_TAG, tag);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments exist only when the fragment was built through newInstance, which stores these
        // three keys.
        mUrl = getArguments().getString(ARG_URL);
        mOrderGuid = getArguments().getString(ARG_ORDER_GUID);
        mTag = getArguments().getString(ARG_TAG);

        if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
        	mContent = savedInstanceState.getString(KEY_CONTENT);
        }
        
        if(mImageLoaderOptions == null){
	        // RGB_565 stores 2 bytes per pixel instead of 4, so an 800 by 400 banner takes 640,000
	        // bytes rather than 1,280,000. The same loading drawable stands in while loading, for
	        // an empty URL and on failure.
	        mImageLoaderOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.img_item_loading).showImageForEmptyUri(R.drawable.img_item_loading)
			.showImageOnFail(R.drawable.img_item_loading).cacheInMemory(true).cacheOnDisk(true)
			.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        }
    }
    

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.banner_item, container, false);
        final ImageView img = (ImageView)v.findViewById(R.id.banner_item_img);
        // The image loads asynchronously and is cached in memory and on disk, so a page the pager
        // recreates can reuse the cached image.
        mImageLoader.displayImage(mUrl, img, mImageLoaderOptions);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	// A non-empty tag wins, so when both a tag and an order GUID are present only the
            	// tag is used. The adapter pads missing entries with empty strings, which count as
            	// absent here.
            	if((mTag != null) && !("".equals(mTag))){
	    	        Intent intent = new Intent();  
	                intent.putExtra("ParamFindTag", mTag);
	                intent.setClass(getActivity(), WaterFallActivity.class);  
	                getActivity().startActivity(intent);
	                return;
            	}
            	
            	// With neither value set, the tap does nothing.
            	if((mOrderGuid != null) && !("".equals(mOrderGuid))){
            		// The order and then the official account are fetched off the main thread; the
            		// toasts and the item page follow on it.
            		AsyncTask<String, Object, Pair<Integer, String>> res = new HttpReqTask() {
            			@Override
            			protected void onPostExecute(final Pair<Integer, String> s) {
            				// If the task fails, s is null and the network-error toast is shown. A 404 means
            				// the item was taken down. It is checked before the user-info request is made.
            				if(s != null && s.first == 404){
            					Toast.makeText(getActivity(), "该商品已被下架", Toast.LENGTH_SHORT).show();
            					return;
            				}
            				// This task is started from onPostExecute, so it is created and
            				// executed on the main thread.
            				new AsyncTask<String, Object, String>() {
            					@Override
            					protected String doInBackground(String... strings) {
            						return HttpRun.getUserInfo("衣闺蜜官方", Preferences.getInstance().getUserID());
            					}

            					@Override
            					protected void onPostExecute(String uinfo) {
            						// s is the final parameter captured from the outer task. Any
            						// status other than 200 and 404 (for example 500), or an empty
            						// user-info reply, ends in the network-error toast.
            						if(s == null || s.first != 200 || uinfo==null || uinfo.equals("")){
            							Toast.makeText(getActivity(), "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
            							return;
            						}
            						ItemInfoActivity.toActivity(getActivity(), s.second, uinfo);
            					}
            				}.execute();
            			}
            		};
            		res.execute(mOrderGuid);
            	}
            }
        });
        
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate restores this value under the same key when the fragment is recreated.
        outState.putString(KEY_CONTENT, mContent);
    }
    
	public class HttpReqTask extends AsyncTask<String, Object, Pair<Integer, String>> {
		@Override
		protected Pair<Integer, String> doInBackground(String... arg0) {
			String userID = Preferences.getInstance().getUserID();
			// A null or empty user ID means the user is not logged in, and then no header map is
			// sent.
			boolean isUserLogin = ((userID == null) || userID.equals("")) ? false : true;
			HashMap<String, String> reqHeader = null;
			if(isUserLogin){
				reqHeader = new HashMap<String, String>();
				reqHeader.put("ID", userID);
			}
			
			String url = UrlUtils.getOrderInfoUrl(arg0[0]);
	        // The caller compares the first value with 404 and 200 and passes the second to the
	        // item page.
	        return HttpWork.get(url, isUserLogin ? reqHeader : null);
		}
	}
}
