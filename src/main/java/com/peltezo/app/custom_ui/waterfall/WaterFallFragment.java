/*
 * Shows a two-column picture feed of items fetched page by page from the server, with
 * pull-to-refresh and pull-to-load-more. A pull gesture or a sort or range change calls
 * AddItemToContainer, which starts a ContentTask. That task builds request headers from the
 * current sort, range, city, coordinates, tag and category, parses the JSON reply into DuitangInfo
 * items, and posts them to mHandler, which fills StaggeredAdapter and turns load-more on or off
 * from currentPage and mTotalPage. The background task and the main thread share the paging
 * counters and the filter fields. startWork must be called after onCreateView, because it uses the
 * list view created there.
 */
package com.peltezo.app.custom_ui.waterfall;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.peltezo.app.Network.Helper;
import com.peltezo.app.Network.HttpRun;
import com.peltezo.app.Network.HttpWork;
import com.peltezo.app.Network.UrlUtils;
import com.peltezo.app.R;
import com.peltezo.app.custom_ui.ScaleImageView;
import com.peltezo.app.data.Preferences;
import com.peltezo.app.item.ItemInfoActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaterFallFragment extends Fragment implements XListView.IXListViewListener {
    public enum SearchType {
        Hotest,
        Newest,
        Closest,
        Like,
    }
    public enum LocationType {
        All,
        City,
        Near,
    }
    /**
     * Monitor shared by setLocationType and the location callback, so a range change and an
     * arriving location result are handled one at a time.
     */
    private final Boolean mLock = true;
    private static final String TAG = "WaterFallFragment";
    private SearchType mSearchType = SearchType.Hotest;
    private LocationType mLocationType = LocationType.All;
    // 本Fragment是否已经开始过工作
    private boolean mIsWorked = false;
    /**
     * Set only by a successful location callback. A non-null value also tells parseNewsJSON that
     * mLatitude and mLongitude hold a real fix.
     */
    private String mCity;
    private double mLatitude;
    private double mLongitude;
    private ImageLoader mImageLoader = ImageLoader.getInstance();
    private DisplayImageOptions mImageLoaderOptions;
    private DisplayImageOptions mHeaderImageLoaderOptions;
    
    private XListView mAdapterView = null;
    private StaggeredAdapter mAdapter = null;
    
    /**
     * Last page requested. Both the background task and the handler read it, and
     * AddItemToContainer advances it before each load-more.
     */
    private int currentPage = 0;
    /**
     * Taken from the "total_page" field of the latest reply and compared with currentPage to
     * decide whether more pages can be pulled.
     */
    private int mTotalPage = 1;
    
    /**
     * These two tasks are never executed. They exist so getStatus() and cancel() have an object to
     * act on before the first request; the Context given to them here is read before the fragment
     * is attached.
     */
    private ContentTask mLoadMoreTask = new ContentTask(getActivity(), 2);
    private ContentTask mReflashTask = new ContentTask(getActivity(), 1);
    private static final int MSG_GET_FIRST_PAGE = 3;
    private static final int MSG_LOAD_END = 1;
    private static final int MSG_REFLASH_DATA_TO_TOP = 2;
    
    private LocationClient mLocationClient;
    private String mFindCategory;
    private String mFindTag;
    
    /**
     * Runs on the main thread and is the only place that changes the adapter's contents after the
     * background tasks finish.
     */
    Handler mHandler = new Handler() {

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_LOAD_END:
                // load end
                int type = msg.arg1;
                List<DuitangInfo> result = (List<DuitangInfo>) msg.obj;
                // A refresh clears the list and redraws it empty, then adds the new page in a
                // separate message posted behind this one.
                if (type == 1) {
                    mAdapter.clearItem();
                    mAdapter.notifyDataSetChanged();
                    Message msg2 = mHandler.obtainMessage(MSG_REFLASH_DATA_TO_TOP);
                    msg2.obj = result;
                    mHandler.sendMessage(msg2);
                } else if (type == 2) {
                    mAdapter.addItemLast(result);
                    mAdapter.notifyDataSetChanged();
                    mAdapterView.stopLoadMore();
                    
                    boolean isPullLoadEnable = mAdapterView.getPullLoadEnable();
                    // Example: on page 3 of 3, load-more is turned off. On page 1 of 4, with
                    // load-more off, it is turned on. Load-more is only re-enabled when page 1 was
                    // just loaded.
                    if ( isPullLoadEnable && currentPage >= mTotalPage ) {
                        mAdapterView.setPullLoadEnable(false);
                    } else if ( !isPullLoadEnable && currentPage == 1 && mTotalPage > 1 ) {
                        mAdapterView.setPullLoadEnable(true);
                    }
                }
                break;
            // Second half of a refresh. Refresh data is appended to the emptied list, and the
            // pull-down header is closed.
            case MSG_REFLASH_DATA_TO_TOP:
                List<DuitangInfo> result2 = (List<DuitangInfo>) msg.obj;
                mAdapter.addItemTop(result2);
                mAdapter.notifyDataSetChanged();
                mAdapterView.stopRefresh();
                boolean isPullLoadEnable = mAdapterView.getPullLoadEnable();
                if ( isPullLoadEnable && currentPage >= mTotalPage ) {
                    mAdapterView.setPullLoadEnable(false);
                } else if ( !isPullLoadEnable && currentPage == 1 && mTotalPage > 1 ) {
                    mAdapterView.setPullLoadEnable(true);
                }
                break;	
            // Posted when a range change needs a new first page, either directly or after a
            // location result.
            case MSG_GET_FIRST_PAGE:
                AddItemToContainer(1);
                break;
            }
        }

    };
    
    /**
     * Type 1 restarts from page 1 and resets mTotalPage to 1; any other type advances currentPage
     * by one. A call is ignored while a task of the same kind is RUNNING, so repeated pulls do not
     * stack requests; a refresh that a sort or range change cancelled does not hold back the new
     * first page. The page string passed to execute is not read; parseNewsJSON sends whatever
     * currentPage holds when it runs.
     */
    private void AddItemToContainer(int type) {
        if (type == 1) {
            if (mReflashTask.getStatus() != AsyncTask.Status.RUNNING || mReflashTask.isCancelled()) {
                currentPage = 1;
                mTotalPage = 1;
                mReflashTask = new ContentTask(getActivity(), 1);
                mReflashTask.execute(String.valueOf(currentPage));
            }
        } else {
            if (mLoadMoreTask.getStatus() != AsyncTask.Status.RUNNING) {
                currentPage++;
                mLoadMoreTask = new ContentTask(getActivity(), 2);
                mLoadMoreTask.execute(String.valueOf(currentPage));
            }
        }
    }
    
 
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // mAdapterView is still null at this point, because onCreateView runs after onCreate. The
        // adapter stores this null, but its shown code never reads the field.
        mAdapter = new StaggeredAdapter(getActivity(), mAdapterView);
        // Item pictures are cached in memory and on disk, follow EXIF orientation, and decode as
        // RGB_565, which takes 2 bytes per pixel instead of 4.
        mImageLoaderOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        
        // Seller avatars use the same caching, but show the default avatar while loading, for an
        // empty URI, and on failure.
        mHeaderImageLoaderOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.img_avatar_default)
                .showImageForEmptyUri(R.drawable.img_avatar_default)
                .showImageOnFail(R.drawable.img_avatar_default)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        
        // The client is only configured here. setLocationType starts it when a range needs a city.
        // Address lookup is turned on because the callback reads getCity().
        mLocationClient = new LocationClient(getActivity());
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setCoorType("bd09ll");
        option.setIsNeedAddress(true);
        mLocationClient.setLocOption(option);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        View view = inflater.inflate(R.layout.act_pull_to_refresh_sample, container ,false);
        
        mAdapterView = (XListView) view.findViewById(R.id.list);
        mAdapterView.setPullLoadEnable( false ); // 不要让onLoadMore()回调太早
        // Routes the list's pull-down and pull-up gestures to onRefresh and onLoadMore.
        mAdapterView.setXListViewListener(this);
        return view;
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onDestroy(){
        super.onDestroy();
    }
    
    @Override
    public void onRefresh() {
        AddItemToContainer(1);
    }
    
    @Override
    public void onLoadMore() {
        AddItemToContainer(2);
    }
    
    
    /**
     * The first page is fetched as a load-more (type 2), so currentPage goes from 0 to 1 and the
     * items are appended. The handler then enables load-more if mTotalPage is greater than 1.
     */
    public void startWork() {
        if (!mIsWorked) {
            mIsWorked = true;
            mAdapterView.setAdapter(mAdapter);
            AddItemToContainer(2);
        }
        
    }
    
    /**
     * Only stored. The new tag takes effect with the next request that this class starts; nothing
     * is reloaded here.
     */
    public void setFindTag(String tag) {
        mFindTag = tag;
    }
    
    public void setFindCategory(String category) {
        mFindCategory = category;
    }
    
    /**
     * cancel(false) does not stop a request that is already in flight. Its onPostExecute checks
     * isCancelled, so its stale page is dropped and only the new first page reaches the list.
     */
    public void setSearchType(SearchType searchType) {
        if (mSearchType != searchType) {
            mSearchType = searchType;
            mReflashTask.cancel(false);
            mLoadMoreTask.cancel(false);
            mAdapterView.setPullLoadEnable( false );
            AddItemToContainer(1);
        }
    }
    
    /**
     * A city or near range with no known city starts a location lookup, and the listener then
     * loads the first page. Otherwise the first page is loaded at once. After one successful fix,
     * later range changes reuse the stored city and coordinates without locating again.
     */
    public void setLocationType(LocationType locationType) {
        synchronized (mLock) {
            if (mLocationType != locationType) {
                mLocationType = locationType;
                mReflashTask.cancel(false);
                mLoadMoreTask.cancel(false);
                mAdapterView.setPullLoadEnable( false );
                if ( mLocationType != LocationType.All && 
                     (mCity == null || mCity.equals("")) ) {
                    ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "请稍等...", "定位中...", true); 
                    mLocationClient.registerLocationListener(new OnLocationEndListener(mLocationType, progressDialog));
                    mLocationClient.start();
                } else {
                    // Removing any pending first-page message before sending makes quick repeated
                    // changes collapse into one request.
                    mHandler.removeMessages(MSG_GET_FIRST_PAGE);
                    mHandler.sendEmptyMessage(MSG_GET_FIRST_PAGE);
                }
            }
        }
    }
    
    public ViewGroup getViewGroup() {
        return mAdapterView;
    }
    
    public void addHeader(View v) {
        mAdapterView.addHeaderView(v);
    }
    
    /**
     * Remembers the range that was active when location started. The client is stopped and this
     * listener removed after the first callback, and the dialog is dismissed whether or not a city
     * was found.
     */
    class OnLocationEndListener implements BDLocationListener {
        private ProgressDialog mDialog;
        private LocationType mCurType;
        
        /**
         * curType is compared with the live mLocationType when the result arrives. If the user
         * switched range in the meantime, the location is still stored but no page is loaded.
         */
        public OnLocationEndListener(LocationType curType, ProgressDialog dialog) {
            mCurType = curType;
            mDialog = dialog;
        }
        
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            synchronized (mLock) {
                mLocationClient.stop();
                mLocationClient.unRegisterLocationListener(this);
                if (bdLocation != null && bdLocation.getCity() != null && !bdLocation.getCity().equals("")) {
                    mCity = bdLocation.getCity();
                    // Appends the suffix when the reported city name lacks it, so the stored name
                    // always ends with it.
                    if (!mCity.endsWith("市")) {
                        mCity += "市";
                    }
                    mLatitude = bdLocation.getLatitude();
                    mLongitude = bdLocation.getLongitude();
                    if (mLocationType == mCurType) {
                        mHandler.removeMessages(MSG_GET_FIRST_PAGE);
                        mHandler.sendEmptyMessage(MSG_GET_FIRST_PAGE);
                    }
                    mDialog.dismiss();
                } else {
                    Toast.makeText(getActivity(), "定位失败", Toast.LENGTH_SHORT).show();
                    mDialog.dismiss();
                }
            }
            
        }
    }
    
    /**
     * mType is 1 for a refresh and 2 for a load-more. It travels to the handler as msg.arg1, which
     * chooses between replacing and appending the list.
     */
    private class ContentTask extends AsyncTask<String, Integer, List<DuitangInfo>> {

        private Context mContext;
        private int mType = 1;

        public ContentTask(Context context, int type) {
            super();
            mContext = context;
            mType = type;
        }

        @Override
        protected List<DuitangInfo> doInBackground(String... params) {
            try {
                return parseNewsJSON();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<DuitangInfo> result) {
            // A task cancelled by a sort or range change posts nothing, so its results never mix
            // with those of the new query.
            if(! isCancelled()){
                Message msg = mHandler.obtainMessage();
                msg.what = MSG_LOAD_END;
                msg.obj = result;
                msg.arg1 = mType;
                mHandler.sendMessage(msg);
            }
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * Runs on the background thread. Every failure path returns a list, possibly empty, rather
         * than null. Without a connection orderJs stays empty, the JSONObject constructor throws,
         * and the catch below returns the empty list.
         */
        public List<DuitangInfo> parseNewsJSON() throws IOException {
            List<DuitangInfo> duitangs = new ArrayList<DuitangInfo>();
            String orderJs = "";
            if (Helper.checkConnection(mContext)) {
                try {
                    Pair<Integer, String> response = null;
                    if (mSearchType != SearchType.Like) {
                        HashMap<String, String> headerMap = new HashMap<String, String>();
                        headerMap.put("Page", String.valueOf(currentPage));
                        // Enum names are sent in lowercase: "hotest", "newest" or "closest" as
                        // Sort, and "all", "city" or "near" as Range.
                        headerMap.put("Sort", mSearchType.toString().toLowerCase());
                        headerMap.put("Range", mLocationType.toString().toLowerCase());
                        if (mLocationType == LocationType.City) {
                            if (mCity != null) {
                                headerMap.put("City", mCity);
                            }
                        } else if (mLocationType == LocationType.Near) {
                            // Coordinates are only sent once a fix has set mCity; before that the
                            // range header alone is sent.
                            if (mCity != null) {
                                headerMap.put("Latitude", String.valueOf(mLatitude));
                                headerMap.put("Longitude", String.valueOf(mLongitude));
                            }
                        }
                        if (mFindTag != null && !mFindTag.equals("")) {
                            headerMap.put("Tag", mFindTag);
                        }
                        if (mFindCategory != null && !mFindCategory.equals("")) {
                            headerMap.put("Category", mFindCategory);
                        }
                        response = HttpWork.get(UrlUtils.getOderUrl(), headerMap);
                    } else {
                        String userID = Preferences.getInstance().getUserID();
                        // Without a stored user ID no request is made, and the empty list is
                        // returned.
                        if (userID == null || userID.equals("")) {
                            return duitangs;
                        }
                        
                        // send requset to server
                        HashMap<String, String> headerMap = new HashMap<String, String>();
                        headerMap.put("ID", userID);
                        headerMap.put("Page", String.valueOf(currentPage));
                        headerMap.put("Range", mLocationType.toString().toLowerCase());
                        response = HttpWork.get(UrlUtils.getLikeOderUrl(), headerMap);
                    }
                    
                    // A null reply is turned into an IOException, so the catch below handles it
                    // like a network error. The status code in response.first is not checked here,
                    // and the body is parsed whatever it is.
                    if (response == null) {
                        throw  new IOException();
                    } else {
                        orderJs = response.second;
                    }

                } catch (IOException e) {
                    Log.e("IOException is : ", e.toString());
                    e.printStackTrace();
                    return duitangs;
                }
            }
            if (orderJs != null) {
                try {
                    JSONObject listOrderObj = new JSONObject(orderJs);
                    // Written from the background thread and read on the main thread when the
                    // handler decides whether to allow load-more.
                    mTotalPage = listOrderObj.getInt("total_page");
                    JSONArray oderJArray = listOrderObj.getJSONArray("info_list");

                    // Each item is parsed on its own, so a bad entry does not drop the rest of the
                    // page.
                    for (int i = 0; i < oderJArray.length(); i++) {
                        try {
                            JSONObject jb = oderJArray.getJSONObject(i);
                            DuitangInfo newsInfo = new DuitangInfo();
                            newsInfo.setIsrc( jb.isNull("thumbnail") ? "" : jb.getString("thumbnail") );
                            newsInfo.setHeight( jb.getInt("thumbnail_h") );
                            newsInfo.setWidth( jb.getInt("thumbnail_w") );
                            // The item is added once its picture source and size are read. If a
                            // later field fails, the item stays in the list with the fields read
                            // so far.
                            duitangs.add(newsInfo);
                            newsInfo.ID = jb.getString("seller");
                            newsInfo.userThumbnail = jb.getString("seller_thumbnail");
                            newsInfo.facvo = jb.getInt("num_collect");
                            newsInfo.price = jb.getInt("cur_price");
                            newsInfo.guid = jb.getString("guid");
                            JSONArray tagsArray = jb.getJSONArray("tags");
                            int tagsLength = tagsArray.length();
                            // Only the first three tags are kept; any more are ignored.
                            if ( tagsLength > 0) {
                                newsInfo.tag1 = tagsArray.getString(0);
                            }
                            if ( tagsLength > 1) {
                                newsInfo.tag2 = tagsArray.getString(1);
                            }
                            if ( tagsLength > 2) {
                                newsInfo.tag3 = tagsArray.getString(2);
                            }                                
                        } catch (JSONException e) {
                            Log.d(TAG, e.getMessage());
                        }
                    }
                } catch (JSONException e) {
                    Log.d(TAG, e.getMessage());
                }
            }
            return duitangs;
        }
    }
    
    /**
     * Every item in mInfos maps to one cell, and cells are recycled through ViewHolder tags.
     */
    public class StaggeredAdapter extends BaseAdapter {
        private LinkedList<DuitangInfo> mInfos;
        private Context mContext;
        private XListView mListView;

        public StaggeredAdapter(Context context, XListView xListView) {
            mContext = context;
            mInfos = new LinkedList<DuitangInfo>();
            mListView = xListView;
        }
        
        @Override
        public int getCount() {
            return mInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return mInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the adapter does not expose stable ids.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final DuitangInfo duitangInfo = mInfos.get(position);
            
            if (convertView == null) { 
                // Inflated with a null parent, so the item layout's root layout parameters are not
                // applied from a parent.
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.waterfall_item, null);
                ViewHolder holder = new ViewHolder();
                holder.defaultImgView = (ImageView) convertView.findViewById(R.id.water_fall_item_loading_img);
                holder.imageView = (ScaleImageView) convertView.findViewById(R.id.waterfall_item_img);
                holder.contentView = (TextView) convertView.findViewById(R.id.waterfall_item_user);
                holder.priceView = (TextView) convertView.findViewById(R.id.waterfall_item_price_text);
                holder.likeView = (TextView) convertView.findViewById(R.id.waterfall_item_like_text);
                holder.tag1Layout = (LinearLayout) convertView.findViewById(R.id.waterfall_item_tag1_layout);
                holder.tag2Layout = (LinearLayout) convertView.findViewById(R.id.waterfall_item_tag2_layout);
                holder.tag3Layout = (LinearLayout) convertView.findViewById(R.id.waterfall_item_tag3_layout);
                holder.tag1Text = (TextView) convertView.findViewById(R.id.waterfall_item_tag1_text);
                holder.tag2Text = (TextView) convertView.findViewById(R.id.waterfall_item_tag2_text);
                holder.tag3Text = (TextView) convertView.findViewById(R.id.waterfall_item_tag3_text);
                holder.serllThumbnailView = (ImageView) convertView.findViewById(R.id.waterfall_item_user_photo);
                convertView.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            // The cell takes its size from the server-supplied thumbnail dimensions before the
            // bitmap arrives, so the staggered height is fixed up front.
            holder.imageView.setImageWidth(duitangInfo.getWidth());
            holder.imageView.setImageHeight(duitangInfo.getHeight());
            holder.contentView.setText(duitangInfo.ID);
            // A price of -1 is shown as "?".
            holder.priceView.setText(-1 == duitangInfo.price ? "?" : String.valueOf(duitangInfo.price));
            holder.likeView.setText(String.valueOf(duitangInfo.facvo));  
            
            // Each tag row is set visible or gone on every bind, because a recycled cell may still
            // show the previous item's tags.
            if ( duitangInfo.tag1 != null && !duitangInfo.tag1.equals("") ) {
                holder.tag1Layout.setVisibility(View.VISIBLE);
                holder.tag1Text.setText(duitangInfo.tag1);
            } else {
                holder.tag1Layout.setVisibility(View.GONE);
            }
            
            if ( duitangInfo.tag2 != null && !duitangInfo.tag2.equals("") ) {
                holder.tag2Layout.setVisibility(View.VISIBLE);
                holder.tag2Text.setText(duitangInfo.tag2);
            } else {
                holder.tag2Layout.setVisibility(View.GONE);
            }

            if ( duitangInfo.tag3 != null && !duitangInfo.tag3.equals("") ) {
                holder.tag3Layout.setVisibility(View.VISIBLE);
                holder.tag3Text.setText(duitangInfo.tag3);
            } else {
                holder.tag3Layout.setVisibility(View.GONE);
            }
            mImageLoader.displayImage(duitangInfo.userThumbnail,holder.serllThumbnailView, mHeaderImageLoaderOptions);
            
            final ImageView loadingImg = holder.defaultImgView;
            final ImageView orderImg = holder.imageView;
            // The picture is hidden until its load completes, and the loading image is shown at
            // start. On failure or cancel nothing changes, so the picture stays hidden.
            orderImg.setVisibility(View.INVISIBLE);
            mImageLoader.displayImage(duitangInfo.getIsrc(), holder.imageView, mImageLoaderOptions, new ImageLoadingListener() {
               
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    loadingImg.setVisibility(View.VISIBLE);
                }
                
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    
                }
                
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    loadingImg.setVisibility(View.INVISIBLE);
                    orderImg.setVisibility(View.VISIBLE);
                }
                
                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });          
            // A new listener is set on every bind, so a click on a recycled cell always uses the
            // item now bound to it.
            convertView.setOnClickListener(new View.OnClickListener() {
               
                @Override
                public void onClick(View v) {
                    
                    if ( duitangInfo.guid == null || duitangInfo.guid.equals("")) {
                        Toast.makeText(getActivity(), "获取商品详情失败!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The item and then its seller are fetched off the main thread; the toasts and
                    // the item page follow on it.
                    AsyncTask<String, Object, Pair<Integer, String>> res = new HttpReqTask() {
                        @Override
                        protected void onPostExecute(final Pair<Integer, String> s) {
                            // A 404 ends the flow with the item-removed toast. A null reply passes
                            // this check and is rejected below, after the seller lookup has run.
                            if (s != null && s.first == 404) {
                                Toast.makeText(getActivity(), "该商品已被下架", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            new AsyncTask<String, Object, String>() {
                                @Override
                                protected String doInBackground(String... params) {
                                    return HttpRun.getUserInfo(duitangInfo.ID, Preferences.getInstance().getUserID());
                                }

                                @Override
                                protected void onPostExecute(String uInfo) {
                                    // The item page opens only when the item request returned 200
                                    // and the seller info is non-empty. ItemInfoActivity receives
                                    // the raw item body and the user info string.
                                    if (s == null || s.first != 200 || uInfo == null || uInfo.equals("")) {
                                        Toast.makeText(getActivity(), "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    ItemInfoActivity.toActivity(getActivity(), s.second, uInfo);
                                }
                            }.execute();
                        }
                    };
                    res.execute(duitangInfo.guid);
                }
            });
            return convertView;
        }
        /**
         * Holds a cell's sub-views, so findViewById runs only when a cell is first inflated.
         */
        class ViewHolder {
            ImageView defaultImgView;
            ImageView serllThumbnailView;
            ScaleImageView imageView;
            TextView contentView;
            TextView priceView;
            TextView likeView;
            LinearLayout tag1Layout;
            LinearLayout tag2Layout;
            LinearLayout tag3Layout;
            TextView tag1Text;
            TextView tag2Text;
            TextView tag3Text;
        }

        public void addItemLast(List<DuitangInfo> datas) {
            mInfos.addAll(datas);
        }
        
        public void clearItem() {
            mInfos.clear();
        }

        /**
         * Appends to the end, like addItemLast. The handler calls it only right after clearItem,
         * so the refresh page becomes the whole list.
         */
        public void addItemTop(List<DuitangInfo> datas) {
            mInfos.addAll(datas);
        }
        
        /**
         * Fetches one item's details by the guid in params[0]. A logged-in user's ID is sent as a
         * header; anonymous requests send no headers.
         */
        public class HttpReqTask extends AsyncTask<String, Object, Pair<Integer, String>> {
            
            @Override
            protected Pair<Integer, String> doInBackground(String... params) {
                String userID = Preferences.getInstance().getUserID();            
                boolean isAnon = (userID == null || userID.equals("") );
                HashMap<String, String> headerMap = null;
                if (!isAnon) {
                    headerMap = new HashMap<String, String>();
                    headerMap.put("ID", userID);
                }
                return HttpWork.get(UrlUtils.getOrderInfoUrl(params[0]), isAnon == false ? headerMap : null);
            }
        }
    }
}
