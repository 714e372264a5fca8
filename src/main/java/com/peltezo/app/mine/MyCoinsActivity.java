/*
 * Shows the user's coin history as a paged list under the current coin total, with buttons to
 * recharge, see badges and open the invite guide. Pull-to-refresh and load-more each start a
 * ContentTask that requests one page with Session and Page headers and parses it into rows. The
 * task posts its result to mHandler, which updates the adapter's backing list on the UI thread. It
 * also moves the page counter and turns load-more on or off from currentPage and mTotalPage. The
 * first row of a refresh also sets the stored and shown coin total.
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

/**
 * Also serves as the list's refresh and load-more listener.
 */
public class MyCoinsActivity extends InstrumentedActivity implements XListView.IXListViewListener{
	
	/**
	 * One history row as parsed from an "info_list" element; time is in seconds.
	 */
	class MyCoinMsgInfo {
		public String thumbnail;
		public int action;
		public String message;
		public String sub_message;
		public int total_coin;
		public int coin_changed;
		public long time;
	}
	
	LinkedList<MyCoinMsgInfo> mDataSourceList = new LinkedList<MyCoinMsgInfo>();
	private StaggeredAdapter mAdapter;
	private XListView mAdapterView;
	private ImageLoader mImageLoader = ImageLoader.getInstance();
	private DisplayImageOptions mImageLoaderOptions;
	/**
	 * Month, day and time only; the zone is fixed to GMT+8 in onCreate, so rows show that offset
	 * on any device.
	 */
	private SimpleDateFormat mSdf = new SimpleDateFormat("MM-dd HH:mm:ss");
	private static final int MSG_LOAD_END = 1;
	private static final int MSG_REFLASH_DATA_TO_TOP = 2;
	
	/**
	 * Last page requested: 0 before the first load, 1 after any refresh, and one more for each
	 * load-more.
	 */
	private int currentPage = 0;// 当前页
	/**
	 * Reset to 1 by a refresh and overwritten by each response's "total_page".
	 */
	private int mTotalPage = 1; // 总页数

	/**
	 * Created up front so the status checks in AddItemToContainer have a task to test before the
	 * first request. A new task is made for each run, since an AsyncTask executes only once.
	 */
	private ContentTask mReflashTask = new ContentTask(this, 1);
	private ContentTask mGetMoreTask = new ContentTask(this, 2);

	/**
	 * Runs on the UI thread, so it is where the adapter list and the page counters are changed
	 * after a load.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOAD_END:
				int type = msg.arg1;
				@SuppressWarnings("unchecked")
				List<MyCoinMsgInfo> result = (List<MyCoinMsgInfo>) msg.obj;
				// A refresh clears the list first and adds the new rows in a second message, so
				// the list is briefly empty. A failed request (null) keeps the rows shown.
				if (type == 1) {
					if (null != result)
						mAdapter.clearItem();
					mAdapter.notifyDataSetChanged();
					Message msg2 = mHandler.obtainMessage(MSG_REFLASH_DATA_TO_TOP);
					msg2.obj = result;
					mHandler.sendMessage(msg2);
				} else if (type == 2) {
					// A failed load-more gives its page back, so the next one asks for it again.
					if (null != result)
						mAdapter.addItemLast(result);
					else
						currentPage--;
					mAdapter.notifyDataSetChanged();
					mAdapterView.stopLoadMore();

					boolean isPullLoadEnable = mAdapterView.getPullLoadEnable();
					// Load-more is shown only while pages remain. Example: total_page 3 after a
					// refresh turns it on at page 1; a load-more reaching page 3 gives 3 >= 3 and
					// turns it off. With total_page 1 it stays off.
					if (isPullLoadEnable
							&& currentPage >= mTotalPage) {
						mAdapterView.setPullLoadEnable(false);
					} else if (!isPullLoadEnable && 1 == currentPage
							&& mTotalPage > 1) {
						mAdapterView.setPullLoadEnable(true);
					}
				}
				
				break;
			case MSG_REFLASH_DATA_TO_TOP:
				@SuppressWarnings("unchecked")
				List<MyCoinMsgInfo> result2 = (List<MyCoinMsgInfo>) msg.obj;
				if (null != result2)
					mAdapter.addItemTop(result2);
				mAdapter.notifyDataSetChanged();
				// Ends the refresh animation whether or not the request succeeded.
				mAdapterView.stopRefresh();
				// The total shown and stored comes from the first row. An empty or failed result
				// leaves the previous total in place.
				if(null != result2 && result2.size() != 0 ){
					int total = result2.get(0).total_coin;
					Preferences.getInstance().setCoin(total);
					TextView coin = (TextView) findViewById(R.id.my_coin_total_text);
					coin.setText(String.valueOf(total));
				}

				boolean isPullLoadEnable = mAdapterView.getPullLoadEnable();
				if (isPullLoadEnable
						&& currentPage >= mTotalPage) {
					mAdapterView.setPullLoadEnable(false);
				} else if (!isPullLoadEnable && 1 == currentPage
						&& mTotalPage > 1) {
					mAdapterView.setPullLoadEnable(true);
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_coins);
		// Must run before any row is drawn, as getView formats times with mSdf.
		mSdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		mImageLoaderOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_avatar_official)
				.showImageForEmptyUri(R.drawable.img_avatar_official)
				.showImageOnFail(R.drawable.img_avatar_official)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		findViewById(R.id.my_coins_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.my_coins_recharge).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MyCoinsActivity.this, RechargeActivity.class);
				startActivity(intent);
			}
		});

		findViewById(R.id.my_coins_to_task_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AsyncTask<String, Object, String>() {
					@Override
					protected String doInBackground(String... params) {
						// The badge JSON is fetched here so that MyBadgeActivity gets it as an
						// extra instead of loading it itself.
						return HttpRun.getBadgeInfo(Preferences.getInstance().getUserID());
					}

					@Override
					protected void onPostExecute(String info) {
						// A null or empty reply opens no screen and shows a toast instead.
						if(null != info && !info.equals("")){
							Intent intent = new Intent();
							intent.putExtra(MyBadgeActivity.PARAM_BADGE_JSON, info);
							intent.setClass(MyCoinsActivity.this, MyBadgeActivity.class);
							startActivity(intent);
						}else{
							Toast.makeText(MyCoinsActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
						}
					}
				}.execute();
			}
		});

		findViewById(R.id.my_coins_to_invite_guide_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MyCoinsActivity.this, InviteGuideActivity.class);
				startActivity(intent);
			}
		});

		TextView coin = (TextView) findViewById(R.id.my_coin_total_text);
		// Shows the stored total at once; it is replaced when the first refresh returns rows.
		coin.setText(String.valueOf(Preferences.getInstance().getCoin()));
		
		mAdapterView = (XListView) findViewById(R.id.list);
		mAdapterView.setXListViewListener(this);
		// Kept off until the handler sees that more than one page exists.
		mAdapterView.setPullLoadEnable(false);
		mAdapter = new StaggeredAdapter(mDataSourceList);
		mAdapterView.setAdapter(mAdapter);

		// Initial load, the same path as a pull-to-refresh.
		AddItemToContainer(1);
	}
	
	@Override
	public void onRefresh() {
		AddItemToContainer(1);
	}

	@Override
	public void onLoadMore() {
		AddItemToContainer(2);
	}

	// type 2 loads the next page, any other type reloads from the first page
	private void AddItemToContainer(int type) {
		if (type == 2) {
			// A load-more while one is running is dropped. The page is advanced before the
			// request, e.g. from 1 to 2, and "2" is sent; the handler gives it back if the request
			// fails.
			if (mGetMoreTask.getStatus() != AsyncTask.Status.RUNNING) {
				currentPage++;
				mGetMoreTask = new ContentTask(this, 2);
				mGetMoreTask.execute(String.valueOf(currentPage));
			}
		} else {
			// A refresh while one is running is dropped; otherwise both page counters restart
			// before page 1 is requested.
			if (mReflashTask.getStatus() != AsyncTask.Status.RUNNING) {
				currentPage = 1;
				mTotalPage = 1;
				mReflashTask = new ContentTask(this, 1);
				mReflashTask.execute(String.valueOf(currentPage));
			}
		}
	}
	
	/**
	 * mType records which request started the task (1 refresh, 2 load-more) and is passed to the
	 * handler as arg1.
	 */
	private class ContentTask extends AsyncTask<String, Integer, List<MyCoinMsgInfo>> {
		private Context mContext;
		private int mType = 1;

		public ContentTask(Context context, int type) {
			mContext = context;
			mType = type;
		}

		protected void onPreExecute() {
		}

		@Override
		protected List<MyCoinMsgInfo> doInBackground(String... params) {
			List<MyCoinMsgInfo> infoList = new ArrayList<MyCoinMsgInfo>();
			String js = null;
			// With no connection or a failed request js stays null and null is returned, so the
			// handler keeps the rows shown and gives back the page of a load-more.
			if (Helper.checkConnection(mContext)) {
				try {
					HashMap<String, String> headerMap = new HashMap<String, String>();
					headerMap.put("Session", Preferences
							.getInstance().getSession());
					// The page sent is the one the task was started with.
					headerMap.put("Page", params[0]);
					Pair<Integer, String> s = HttpWork.get(
							UrlUtils.getMyCoinUrl(Preferences.getInstance()
									.getUserID()), headerMap);
					// A null response is handled like an I/O failure.
					if (null == s) {
						throw new IOException();
					}
					js = s.second;
				} catch (IOException e) {
					Log.e("IOException is : ", e.toString());
					e.printStackTrace();
					return null;
				}
			}
			if (null != js) {
				JSONObject listOrderObj;
				try {
					listOrderObj = new JSONObject(js);
					// The new total is written here and read by the handler when it decides
					// whether load-more stays on.
					mTotalPage = listOrderObj.getInt("total_page");
					JSONArray infoJArray = listOrderObj
							.getJSONArray("info_list");
					for (int i = 0; i < infoJArray.length(); i++) {
						JSONObject jb = infoJArray.getJSONObject(i);
						MyCoinMsgInfo info = new MyCoinMsgInfo();
						info.thumbnail = jb.getString("thumbnail");
						info.action = jb.getInt("action");
						info.message = jb.getString("message");
						info.sub_message = jb.getString("sub_message");
						info.total_coin = jb.getInt("total_coin");
						info.coin_changed = jb.getInt("coin_changed");
						info.time = jb.getLong("time");
						infoList.add(info);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null == js ? null : infoList;
		}

		protected void onPostExecute(List<MyCoinMsgInfo> result) {
			// A cancelled task posts nothing, so the list and counters stay as they were.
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
	 * Reads the activity's mDataSourceList itself, so clearItem and the add methods change the
	 * activity's data. The handler calls notifyDataSetChanged after each change.
	 */
	public class StaggeredAdapter extends BaseAdapter {
		private LinkedList<MyCoinMsgInfo> mInfos;
		private LayoutInflater mLayoutInflator;

		public StaggeredAdapter(LinkedList<MyCoinMsgInfo> dataSourceList) {
			mInfos = dataSourceList;
			mLayoutInflator = LayoutInflater.from(MyCoinsActivity.this);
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
		public long getItemId(int i) {
			return i;
		}

		public void addItemLast(List<MyCoinMsgInfo> datas) {
			mInfos.addAll(datas);
		}

		public void clearItem() {
			mInfos.clear();
		}

		/**
		 * Appends to the end like addItemLast; at the top only in effect, because a refresh clears
		 * the list first.
		 */
		public void addItemTop(List<MyCoinMsgInfo> datas) {
			mInfos.addAll(datas);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MyCoinMsgInfo info = mInfos.get(position);

			// Holders are made only for new views; recycled views reuse the holder stored in their
			// tag.
			if (convertView == null) {
				convertView = mLayoutInflator.inflate(R.layout.listview_item_my_coin, null);
				
				ViewHolder holder = new ViewHolder();
				holder.mImg = (ImageView) convertView.findViewById(R.id.trade_msg_item_img);
				holder.mMsgText = (TextView) convertView.findViewById(R.id.trade_msg_item_content1_text);
				holder.mSubMesText = (TextView) convertView.findViewById(R.id.trade_msg_item_status_text);
				holder.mActionText = (TextView) convertView.findViewById(R.id.my_coin_item_action_text);
				holder.mChangedText = (TextView) convertView.findViewById(R.id.my_coin_item_change_num_text);
				holder.mLastText = (TextView) convertView.findViewById(R.id.my_coin_item_left_text);
				holder.mTimeText = (TextView) convertView.findViewById(R.id.trade_msg_item_time_text);

				convertView.setTag(holder);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			mImageLoader
					.displayImage(info.thumbnail, holder.mImg,
							mImageLoaderOptions);
			
			holder.mMsgText.setText(info.message);
			if(null != info.sub_message && !info.sub_message.equals("")){
				holder.mSubMesText.setVisibility(View.VISIBLE);
				holder.mSubMesText.setText(info.sub_message);
			}else{
				// INVISIBLE keeps the row height the same whether or not a sub message exists.
				holder.mSubMesText.setVisibility(View.INVISIBLE);
			}
			// Action 0 shows a minus sign and any other value a plus; the amount itself is shown
			// without a sign.
			holder.mActionText.setText(0 == info.action ? "–" : "＋");
			holder.mChangedText.setText(String.valueOf(info.coin_changed));
			holder.mLastText.setText(String.valueOf(info.total_coin));
			// Seconds to milliseconds, e.g. time 60 becomes 60000 ms.
			Date d = new Date(info.time * 1000L);
			holder.mTimeText.setText(mSdf.format(d));

			return convertView;
		}

		class ViewHolder {
			public ImageView mImg;
			public TextView mMsgText;
			public TextView mSubMesText;
			public TextView mActionText;
			public TextView mChangedText;
			public TextView mLastText;
			public TextView mTimeText;
		}
	}
}
