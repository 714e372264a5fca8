/*
 * Shows the user's trade messages as a paged list with pull-to-refresh and load-more. onCreate
 * sets up the list and asks for the first page through AddItemToContainer. Each ContentTask
 * fetches one page in the background, parses the JSON into TradeMsgInfo rows and posts them to
 * mHandler. On the main thread, mHandler updates mDataSourceList, the list shared with
 * StaggeredAdapter, and turns load-more on or off by comparing currentPage with mTotalPage.
 * Tapping a row opens a different screen depending on its exact action_msg text, and some of those
 * taps fetch order or seller data first.
 */
package com.peltezo.app.mine;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.InstrumentedActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.peltezo.app.Network.Helper;
import com.peltezo.app.Network.HttpRun;
import com.peltezo.app.Network.HttpWork;
import com.peltezo.app.Network.UrlUtils;
import com.peltezo.app.R;
import com.peltezo.app.custom_ui.waterfall.XListView;
import com.peltezo.app.data.Preferences;
import com.peltezo.app.item.ItemInfoActivity;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TradeMsgActivity extends InstrumentedActivity implements
		XListView.IXListViewListener {
	private StaggeredAdapter mAdapter;
	private XListView mAdapterView;
	/**
	 * The adapter keeps this same list instance, so clearing or adding through the adapter changes
	 * the activity's data directly.
	 */
	LinkedList<TradeMsgInfo> mDataSourceList = new LinkedList<TradeMsgActivity.TradeMsgInfo>();
	private static final int MSG_LOAD_END = 1;
	private static final int MSG_REFLASH_DATA_TO_TOP = 2;
	private DisplayImageOptions mImageLoaderOptions;
	private ImageLoader mImageLoader = ImageLoader.getInstance();
	/**
	 * Only used in getView on the main thread. onCreate pins its zone to GMT+8, so shown times do
	 * not follow the device's zone.
	 */
	private SimpleDateFormat mSdf = new SimpleDateFormat("MM-dd HH:mm:ss");

	/**
	 * Holds the last page requested, less a load-more that failed. It stays 0 until the first
	 * load, which raises it to 1.
	 */
	private int currentPage = 0;
	/**
	 * Overwritten with total_page by every parsed response and reset to 1 on refresh. The handler
	 * compares currentPage with it to decide whether load-more stays enabled.
	 */
	private int mTotalPage = 1;

	/**
	 * These first instances are never executed; they are only checked for status, and their
	 * PENDING status lets the first request of each kind through. AddItemToContainer builds a new
	 * task for each run because an AsyncTask can execute only once.
	 */
	private ContentTask mReflashTask = new ContentTask(this, 1);
	private ContentTask mGetMoreTask = new ContentTask(this, 2);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_trade_msg);

		mSdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		// RGB_565 stores no alpha and uses two bytes per pixel instead of four, which halves
		// bitmap memory for thumbnails.
		mImageLoaderOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_item_loading)
				.showImageForEmptyUri(R.drawable.img_item_loading)
				.showImageOnFail(R.drawable.img_item_loading)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		ImageButton returnBtn = (ImageButton) findViewById(R.id.trade_msg_back_btn);
		returnBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mAdapterView = (XListView) findViewById(R.id.list);
		mAdapterView.setXListViewListener(this);
		// Stays off until the handler sees currentPage 1 with more than one page in total.
		mAdapterView.setPullLoadEnable(false);
		LayoutInflater inflater = getLayoutInflater();
		View v = inflater.inflate(R.layout.chat_header_space, mAdapterView,
				false);
		mAdapterView.addHeaderView(v);
		mAdapter = new StaggeredAdapter(mDataSourceList);
		mAdapterView.setAdapter(mAdapter);

		// The first load goes through the load-more path: currentPage goes from 0 to 1, page "1"
		// is requested, and its rows are appended to the empty list.
		AddItemToContainer(2);
	}

	/**
	 * type == 2 asks for the next page; any other value restarts from page 1. A request is dropped
	 * while a task of the same kind is running, but a refresh and a load-more can still overlap.
	 */
	private void AddItemToContainer(int type) {
		if (type == 2) {// load-more
			if (mGetMoreTask.getStatus() != AsyncTask.Status.RUNNING) {
				// Raised before the task starts, which sends this page. A failed load-more
				// lowers it again.
				currentPage++;
				mGetMoreTask = new ContentTask(this, 2);
				mGetMoreTask.execute(String.valueOf(currentPage));
			}
		} else {// reflash
			if (mReflashTask.getStatus() != AsyncTask.Status.RUNNING) {
				currentPage = 1;
				mTotalPage = 1;
				mReflashTask = new ContentTask(this, 1);
				mReflashTask.execute(String.valueOf(currentPage));
			}
		}
	}

	@Override
	public void onRefresh() {
		AddItemToContainer(1);
	}

	@Override
	public void onLoadMore() {
		AddItemToContainer(2);
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Worked example with total_page 3: after page 1, load-more is off, currentPage is 1
			// and 3 > 1, so it is enabled. After page 3, 3 >= 3, so it is disabled. With
			// total_page 1 it never turns on.
			case MSG_LOAD_END: {
				int type = msg.arg1;
				List<TradeMsgInfo> result = (List<TradeMsgInfo>) msg.obj;

				// A refresh clears the list first and posts the new rows as a second message. The
				// list is therefore empty before the new page is added. A failed request (null)
				// keeps the rows shown.
				if (type == 1) {//reflash
					if (result != null)
						mAdapter.clearItem();
					mAdapter.notifyDataSetChanged();

					Message msg2 = mHandler
							.obtainMessage(MSG_REFLASH_DATA_TO_TOP);
					msg2.obj = result;//传递结果
					mHandler.sendMessage(msg2);
				} else if (type == 2) {//load more
					// A failed load-more gives its page back, so the next one asks for it again.
					if (result != null)
						mAdapter.addItemLast(result);
					else
						currentPage--;
					mAdapter.notifyDataSetChanged();
					mAdapterView.stopLoadMore();
					boolean isPullLoadEnable = mAdapterView
							.getPullLoadEnable();

					if (isPullLoadEnable && currentPage >= mTotalPage)
						mAdapterView.setPullLoadEnable(false);
					else if (isPullLoadEnable == false && currentPage == 1
							&& mTotalPage > 1)
						mAdapterView.setPullLoadEnable(true);

				}

				break;
			}
			case MSG_REFLASH_DATA_TO_TOP: {
				List<TradeMsgInfo> result = (List<TradeMsgInfo>) msg.obj;
				if (result != null)
					mAdapter.addItemTop(result);
				mAdapter.notifyDataSetChanged();
				mAdapterView.stopRefresh();
				boolean isPullLoadEnable = mAdapterView.getPullLoadEnable();
				// Same enable/disable rule as in the load-more case. A refresh has already reset
				// currentPage to 1.
				if (isPullLoadEnable && currentPage >= mTotalPage)
					mAdapterView.setPullLoadEnable(false);
				else if (isPullLoadEnable == false && currentPage == 1
						&& mTotalPage > 1)
					mAdapterView.setPullLoadEnable(true);
				break;
			}
			}
		}
	};

	private class ContentTask extends
			AsyncTask<String, Integer, List<TradeMsgInfo>> {
		private Context mContext;
		/**
		 * 1 for refresh and 2 for load-more. It is echoed to the handler in msg.arg1, which picks
		 * the branch from it.
		 */
		private int mType = 1;

		public ContentTask(Context context, int type) {
			super();
			mContext = context;
			mType = type;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected List<TradeMsgInfo> doInBackground(String... params) {
			List<TradeMsgInfo> infoList = new ArrayList<TradeMsgInfo>();
			String js = null;

			// With no connection or a failed request, js stays null and null is returned, so the
			// handler keeps the rows shown and gives back the page of a load-more.
			if (Helper.checkConnection(mContext)) {
				try {
					HashMap<String, String> headerMap = new HashMap<String, String>();
					headerMap.put("Session", Preferences.getInstance().getSession());
					// The page sent is the one the task was started with.
					headerMap.put("Page", params[0]);

					Pair<Integer, String> s = HttpWork.get(
							UrlUtils.getTradeMsgUrl(Preferences.getInstance()
									.getUserID()), headerMap);

					// A null response is treated like an I/O failure.
					if (s == null)
						throw new IOException();

					js = s.second;
				} catch (IOException e) {
					Log.e("IOException is : ", e.toString());
					e.printStackTrace();
					return null;
				}
			}

			if (js != null) {
				try {
					JSONObject listOrderObj = new JSONObject(js);
					// Set before the rows are parsed, so a response that fails later in parsing
					// still updates the page count.
					mTotalPage = listOrderObj.getInt("total_page");
					JSONArray infoJArray = listOrderObj
							.getJSONArray("info_list");

					for (int i = 0; i < infoJArray.length(); i++) {
						JSONObject infoObj = infoJArray.getJSONObject(i);
						TradeMsgInfo info = new TradeMsgInfo();
						info.order_seller = infoObj.getString("order_seller");
						info.thumbnail = infoObj.getString("thumbnail");
						info.order_guid = infoObj.getString("order_guid");
						info.action_msg = infoObj.getString("action_msg");
						info.content_msg = infoObj.getString("content_msg");
						// Seconds, not milliseconds; getView multiplies by 1000.
						info.create_time = infoObj.getLong("create_time");

						infoList.add(info);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return js == null ? null : infoList;
		}

		// onPostExecute用于UI的更新.此方法的参数为doInBackground方法返回的值.
		@Override
		protected void onPostExecute(List<TradeMsgInfo> result) {
			// A cancelled task posts nothing, so the list and the load-more state stay as they
			// were.
			if (!isCancelled()) {
				Message msg = mHandler.obtainMessage();
				msg.what = MSG_LOAD_END;
				msg.obj = result;
				msg.arg1 = mType;
				mHandler.sendMessage(msg);
			}
		}

	}

	/**
	 * One row of the response. Each field is read from the JSON key of the same name.
	 */
	class TradeMsgInfo {
		public String order_guid;
		public String action_msg;
		public String content_msg;
		public String order_seller;
		public String thumbnail;
		public long create_time;
	}

	public class StaggeredAdapter extends BaseAdapter {

	    private LinkedList<TradeMsgInfo> mInfos;
	    private LayoutInflater mLayoutInflator;
	    
	    public StaggeredAdapter(LinkedList<TradeMsgInfo> dataSourceList){
	    	mInfos = dataSourceList;
	    	mLayoutInflator = LayoutInflater.from(TradeMsgActivity.this);
	    }
	    
		@Override
		public int getCount() {
			return mInfos.size();
		}

		@Override
		public Object getItem(int i) {
			return mInfos.get(i);
		}

		@Override
		public long getItemId(int id) {
			// The position doubles as the id.
			return id;
		}
		
		public void addItemLast(List<TradeMsgInfo> datas) {
			mInfos.addAll(datas);
		}

		public void clearItem(){
			mInfos.clear();
		}
		
		/**
		 * Appends to the end, just like addItemLast. Because the refresh path clears the list
		 * first, the new page becomes the whole list.
		 */
		public void addItemTop(List<TradeMsgInfo> datas) {
			mInfos.addAll(datas);
		}
		
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	final TradeMsgInfo info = mInfos.get(position);
	    
	    	// A recycled row keeps the ViewHolder stored in its tag, so the findViewById lookups
	    	// run only once per inflated view.
	    	if (convertView == null) {
	    		convertView = mLayoutInflator.inflate(R.layout.listview_item_trade_msg, null);
	            ViewHolder holder = new ViewHolder();
	            holder.mImg = (ImageView)convertView.findViewById(R.id.trade_msg_item_thumbnail_img);
	            holder.mContentText = (TextView)convertView.findViewById(R.id.trade_msg_item_content1_text);
	            holder.mTimeText = (TextView)convertView.findViewById(R.id.trade_msg_item_time_text);
	  	  
	            convertView.setTag(holder);
	        }

	    	final ViewHolder holder = (ViewHolder) convertView.getTag();
	    	mImageLoader.displayImage(info.thumbnail, holder.mImg, mImageLoaderOptions);
	    	
	    	holder.mContentText.setText(info.content_msg + info.action_msg);
	    	// Multiplying the long by 1000 turns seconds into the milliseconds Date expects, with
	    	// no int overflow. For example, 60 becomes 60000.
	    	Date d = new Date(info.create_time*1000);
	    	holder.mTimeText.setText(mSdf.format(d));
	    	
	    	// Every branch below sets a click listener, so a recycled row always replaces the
	    	// previous row's target. Matching is exact string equality, so any other text falls
	    	// through to the order screen in the last branch.
	    	if(info.action_msg.equals("确认收货") || info.action_msg.equals("申请退款")
	    			|| info.action_msg.equals("亲发货后就去我是卖家通知买家吧！")){
	    		convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
				    	Intent intent = new Intent();
				    	// Branches differ only in the ParamType extra passed to
				    	// BuyerSellerActivity: 2 here and 1 in the next branch.
				    	intent.putExtra("ParamType", 2);
				    	intent.setClass(TradeMsgActivity.this, BuyerSellerActivity.class);
				    	startActivity(intent);	
					}
				});
	    	}else if(info.action_msg.equals("发货") || info.action_msg.equals("确认退款") 
	    			|| info.action_msg.equals("申请争议处理")){
	    		convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
	    				Intent intent = new Intent();
				    	intent.putExtra("ParamType", 1);
				    	intent.setClass(TradeMsgActivity.this, BuyerSellerActivity.class);
				    	startActivity(intent);	
					}
				});	
	    	}else if(info.action_msg.equals("请去卖家主页与她联系吧！")){
	    		convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
				        // The seller's info is fetched in the background. A null or empty result
				        // shows the network error toast.
				        new AsyncTask<String, Object, String>() {
				        	@Override
				        	protected String doInBackground(String... params) {
				        		// Runs off the main thread. It uses the final info captured for
				        		// this row, not whatever the recycled view shows later.
				        		return HttpRun.getUserInfo(info.order_seller, Preferences.getInstance().getUserID());
				        	}

				        	@Override
				        	protected void onPostExecute(String uInfo) {
				        		if(uInfo != null && !uInfo.equals("")){
				        			Intent intent = new Intent();	
				        			intent.putExtra("userID", info.order_seller);
				        			intent.putExtra("userInfoJson", uInfo);
				        			intent.setClass(TradeMsgActivity.this, MyHomeActivity.class);
				        			startActivity(intent);
				        		}else{
				        			Toast.makeText(TradeMsgActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
				        		}
				        	}
				        }.execute();
					}
				});	
	    	}else{
	    		convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The order and then the seller's info are fetched in the background.
						new HttpReqTask() {
							String uInfo;

							@Override
							protected Pair<Integer, String> doInBackground(String... objects) {
								Pair<Integer, String> s = super.doInBackground(objects);
								uInfo = HttpRun.getUserInfo(info.order_seller, Preferences.getInstance().getUserID());
								return s;
							}

							@Override
							protected void onPostExecute(Pair<Integer, String> s) {
								if(s != null && s.first == 200 && uInfo != null && !uInfo.equals("")){
									ItemInfoActivity.toActivity(TradeMsgActivity.this, s.second, uInfo);
								}else{
									Toast.makeText(TradeMsgActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
								}
							}
						}.execute(info.order_guid);
					}
				});
	    	}	    	
	    
	    	return convertView;
	    }

	    class ViewHolder{
	    	public ImageView mImg;
	    	public TextView mContentText;
	    	public TextView mTimeText;
	    }
	} 
	
	/**
	 * Fetches an order's info for the order id given as the first parameter. It returns the status
	 * code and body pair from HttpWork.get.
	 */
	public class HttpReqTask extends AsyncTask<String, Object, Pair<Integer, String>> {

	    @Override
	    protected Pair<Integer, String> doInBackground(String... objects) {

			// 0 means a user ID is stored and 1 means none is; only with 0 is the ID sent as the
			// "ID" header, otherwise the headers are null.
			int status = 0;

			String userID = Preferences.getInstance().getUserID();
			if(userID == null || userID.equals("")){
				status = 1;
			}

			HashMap<String, String> map = null;
			if(status == 0){		//如果有用户登陆获取账号信息
				map = new HashMap<String, String>();
				map.put("ID", userID);
			}

	        return HttpWork.get(UrlUtils.getOrderInfoUrl(objects[0]), status==0?map:null);
	    }
	}
	
}
