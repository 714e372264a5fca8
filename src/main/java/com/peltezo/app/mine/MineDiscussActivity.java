/*
 * Shows a paged list of comment replies for the current user, loaded from the server into a
 * pull-to-refresh XListView. Refresh and load-more each start a ContentTask. The task sends the
 * page number in a header, parses the JSON reply into CommentMsgInfo objects off the main thread
 * and posts them to mHandler. The handler clears or appends to mDataSourceList, then turns
 * load-more on or off by comparing currentPage with mTotalPage. Tapping a row fetches order info
 * and then user info in two chained tasks before opening ItemInfoActivity.
 */
package com.peltezo.app.mine;

import android.content.Context;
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

public class MineDiscussActivity extends InstrumentedActivity implements XListView.IXListViewListener {
	/**
	 * Backs the adapter: StaggeredAdapter keeps this same instance, so clearing or adding through
	 * the adapter changes this list.
	 */
	LinkedList<CommentMsgInfo> mDataSourceList = new LinkedList<CommentMsgInfo>();
	private DisplayImageOptions mHeaderImageLoaderOptions;
	private ImageLoader mImageLoader = ImageLoader.getInstance();
	/**
	 * Formats comment times after they are converted from seconds to milliseconds; onCreate pins
	 * its zone to GMT+8 so the shown times do not depend on the device zone.
	 */
	private SimpleDateFormat mSdf = new SimpleDateFormat("MM-dd HH:mm:ss");
	private static final int MSG_LOAD_END = 1;
	private static final int MSG_REFLASH_DATA_TO_TOP = 2;
	/**
	 * Starts at 0 so that the first load-more call, made from onCreate, raises it to 1.
	 */
	private int currentPage = 0;
	/**
	 * Overwritten from total_page by each parsed reply, and reset to 1 by a refresh.
	 */
	private int mTotalPage = 1;
	private XListView mAdapterView;
	private StaggeredAdapter mAdapter;
	/**
	 * These first instances are only status placeholders; AddItemToContainer replaces each with a
	 * fresh task before running it, because an AsyncTask can execute only once.
	 */
	private ContentTask mReflashTask = new ContentTask(this, 1);
	private ContentTask mGetMoreTask = new ContentTask(this, 2);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_discuss);

		mSdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		// Avatars show the default image while loading, for an empty URI and on failure; RGB_565
		// uses two bytes per pixel instead of four.
		mHeaderImageLoaderOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.img_avatar_default).showImageForEmptyUri(R.drawable.img_avatar_default)
				.showImageOnFail(R.drawable.img_avatar_default).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		findViewById(R.id.mine_discuss_list_back_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mAdapterView = (XListView) findViewById(R.id.list);
		mAdapterView.setXListViewListener(this);
		// Load-more stays off until a reply reports more than one page; the handler turns it on.
		mAdapterView.setPullLoadEnable(false);
		LayoutInflater inflater = getLayoutInflater();
		// The parent is passed only to supply layout params; attachToRoot is false because
		// addHeaderView attaches the view.
		View v = inflater.inflate(R.layout.chat_header_space, mAdapterView, false);
		mAdapterView.addHeaderView(v);

		mAdapter = new StaggeredAdapter(mDataSourceList);
		mAdapterView.setAdapter(mAdapter);
		// The first load goes through the load-more path, so currentPage goes from 0 to 1 and the
		// rows are appended to the empty list.
		AddItemToContainer(2);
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
			// While a task of the same kind is running, the call is ignored, so repeated pulls
			// neither bump currentPage again nor request the same page twice.
			if (mGetMoreTask.getStatus() != AsyncTask.Status.RUNNING) {
				currentPage++;
				mGetMoreTask = new ContentTask(this, 2);
				mGetMoreTask.execute(String.valueOf(currentPage));
			}

		} else {
			if (mReflashTask.getStatus() != AsyncTask.Status.RUNNING) {
				// Refresh restarts paging: after pages 1 to 3 have loaded, it asks for page 1, and
				// the handler clears the list before adding the result.
				currentPage = 1;
				mTotalPage = 1;
				mReflashTask = new ContentTask(this, 1);
				mReflashTask.execute(String.valueOf(currentPage));
			}
		}
	}

	private class ContentTask extends AsyncTask<String, Integer, List<CommentMsgInfo>> {
		private Context mContext;
		/**
		 * 1 means refresh and 2 means load-more; it comes back as msg.arg1 so the handler knows
		 * whether to replace or append.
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
		protected List<CommentMsgInfo> doInBackground(String... params) {
			List<CommentMsgInfo> infoList = new ArrayList<CommentMsgInfo>();
			String js = "";
			if (Helper.checkConnection(mContext)) {
				try {
					HashMap<String, String> headerMap = new HashMap<String, String>();
					headerMap.put("Session", Preferences.getInstance().getSession());
					// The page number travels in the Page header, taken from the execute
					// argument, the currentPage that AddItemToContainer set for this task.
					headerMap.put("Page", params[0]);
					Pair<Integer, String> s = HttpWork.get(UrlUtils.getReplycommentUrl(Preferences.getInstance().getUserID()), headerMap);
					// A null reply is treated like an IOException, so it takes the same rollback
					// and returns an empty list.
					if (s == null) {
						throw new IOException();
					} else {
						js = s.second;
					}

				} catch (IOException e) {
					Log.e("IOException is : ", e.toString());
					e.printStackTrace();
					// A failed load-more steps currentPage back, so the next one asks for this page again.
					if (mType == 2) currentPage--;
					return infoList;
				}
			}
			if (js != null) {
				try {
					JSONObject listOrderObj = new JSONObject(js);
					// Written on the background thread and read by the handler on the main thread
					// after the message arrives; if the key is missing, getInt throws and a
					// load-more steps currentPage back.
					mTotalPage = listOrderObj.getInt("total_page");
					JSONArray infoJArray = listOrderObj.getJSONArray("info_list");
					// If any field is missing in one entry, parsing stops at that entry, but the
					// entries already parsed stay in infoList and are still returned.
					for (int index = 0; index < infoJArray.length(); index++) {
						JSONObject jb = infoJArray.getJSONObject(index);
						CommentMsgInfo info = new CommentMsgInfo();
						info.thumbnail = jb.getString("thumbnail");
						info.ID = jb.getString("ID");
						info.msg = jb.getString("message");
						// Kept in seconds; getView multiplies by 1000 before formatting.
						info.time = jb.getLong("create_time");
						info.guid = jb.getString("guid");
						infoList.add(info);
					}

				} catch (JSONException e) {
					e.printStackTrace();
					if (mType == 2) currentPage--;
				}
				
			}
			return infoList;

		}

		@Override
		protected void onPostExecute(final List<CommentMsgInfo> result) {
			if (!isCancelled()) {
				Message msg = mHandler.obtainMessage();
				msg.what = MSG_LOAD_END;
				msg.obj = result;
				msg.arg1 = mType;
				// The task type travels in arg1 and the list in obj, so one message kind serves
				// both refresh and load-more.
				mHandler.sendMessage(msg);
			}
		}

	}

	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOAD_END:
				int type = msg.arg1;
				List<CommentMsgInfo> result = (List<CommentMsgInfo>) msg.obj;
				// Refresh empties the list and redraws it first, then posts
				// MSG_REFLASH_DATA_TO_TOP so the new rows are added by a later message.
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
					// Example: with total_page 3, loading page 3 gives currentPage 3 >= 3, which
					// turns load-more off. On the first load, currentPage 1 with load-more off and
					// a total of 3 turns it on. A total of 1 leaves it off.
					if (isPullLoadEnable && currentPage >= mTotalPage) {
						mAdapterView.setPullLoadEnable(false);
					} else if (!isPullLoadEnable && currentPage == 1 && mTotalPage > 1) {
						mAdapterView.setPullLoadEnable(true);
					}
				}
				break;
			case MSG_REFLASH_DATA_TO_TOP:
				List<CommentMsgInfo> result1 = (List<CommentMsgInfo>) msg.obj;
				// addItemTop appends just like addItemLast; the list was cleared just before, so
				// rows appear in server order.
				mAdapter.addItemTop(result1);
				mAdapter.notifyDataSetChanged();
				mAdapterView.stopRefresh();
				boolean isPullLoadEnable = mAdapterView.getPullLoadEnable();
				if (isPullLoadEnable && currentPage >= mTotalPage) {
					mAdapterView.setPullLoadEnable(false);
				} else if (!isPullLoadEnable && currentPage == 1 && mTotalPage > 1) {
					mAdapterView.setPullLoadEnable(true);
				}
				break;
			default:
				break;
			}
		}
	};

	public class StaggeredAdapter extends BaseAdapter {
		private LayoutInflater mLayoutInflator;
		private LinkedList<CommentMsgInfo> mInfos;

		public StaggeredAdapter(LinkedList<CommentMsgInfo> dataSourceList) {
			mInfos = dataSourceList;
			mLayoutInflator = LayoutInflater.from(MineDiscussActivity.this);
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
			// The position serves as the id, so ids change whenever the list is refreshed.
			return i;
		}

		public void addItemLast(List<CommentMsgInfo> datas) {
			mInfos.addAll(datas);
		}

		public void clearItem() {
			mInfos.clear();
		}

		public void addItemTop(List<CommentMsgInfo> datas) {
			mInfos.addAll(datas);
		}

		class ViewHolder {
			public TextView mContentText;
			public TextView mIDText;
			public TextView mTimeText;
			public ImageView mImg;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final CommentMsgInfo info = mInfos.get(position);
			// Row views are inflated once and then recycled; the ViewHolder tag saves repeated
			// findViewById lookups.
			if (convertView == null) {
				convertView = mLayoutInflator.inflate(R.layout.listview_item_comment, null);
				ViewHolder holder = new ViewHolder();
				holder.mImg = (ImageView) convertView.findViewById(R.id.item_info_user_small_img);
				holder.mContentText = (TextView) convertView.findViewById(R.id.trade_msg_item_content_text);
				holder.mIDText = (TextView) convertView.findViewById(R.id.trade_msg_item_id_text);
				holder.mTimeText = (TextView) convertView.findViewById(R.id.trade_msg_item_time_text);
				convertView.setTag(holder);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			mImageLoader.displayImage(info.thumbnail, holder.mImg, mHeaderImageLoaderOptions);
			holder.mContentText.setText(info.msg);
			holder.mIDText.setText(info.ID);
			// Seconds to milliseconds; for example, 1700000000 becomes 1700000000000 ms.
			Date d = new Date(info.time * 1000L);
			holder.mTimeText.setText(mSdf.format(d));
			// A new listener is set on every bind, capturing this row's info, so a recycled view
			// opens the item it currently shows.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AsyncTask<String, Object, Pair<Integer, String>> res;
					res = new HttpReqTask() {
						@Override
						protected void onPostExecute(final Pair<Integer, String> s) {
							// A 404 from the order lookup ends the tap with a toast. Any other
							// result, including null, goes on to the user-info fetch, and that
							// result is checked again afterwards.
							if (s != null && s.first == 404) {
								Toast.makeText(MineDiscussActivity.this, "该商品已被下架", Toast.LENGTH_SHORT).show();
							}else{
								new AsyncTask<String, Object, String>() {
									@Override
									protected String doInBackground(String... params) {
										return HttpRun.getUserInfo(info.ID, Preferences.getInstance().getUserID());
									}

									@Override
									protected void onPostExecute(String uInfo) {
										// Opens the item only when the order reply was 200 and the
										// user info is non-empty, passing the order body s.second;
										// every other case shows a toast.
										if (s != null && s.first == 200 && uInfo != null && !uInfo.equals("")){
											ItemInfoActivity.toActivity(MineDiscussActivity.this, s.second, uInfo);
										}else{
											Toast.makeText(MineDiscussActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
										}
									}
								}.execute();
							}
						}
					};
					res.execute(info.guid);
				}
			});
			return convertView;
		}
	}

	public class HttpReqTask extends AsyncTask<String, Object, Pair<Integer, String>> {
		@Override
		protected Pair<Integer, String> doInBackground(String... objects) {
			String userID = Preferences.getInstance().getUserID();
			boolean isVisitor = false;
			// A null or empty user ID counts as a visitor, and then the request is sent with null
			// headers instead of the ID map.
			if (userID == null || userID.equals("")) {
				isVisitor = true;
			}
			HashMap<String, String> map = null;
			if (!isVisitor) {
				map = new HashMap<String, String>();
				map.put("ID", userID);
			}
			// objects[0] is the guid of the tapped row, passed in by res.execute.
			return HttpWork.get(UrlUtils.getOrderInfoUrl(objects[0]), isVisitor ? null : map);
		}
	}

	class CommentMsgInfo {
		public String msg;
		public String ID;
		public String thumbnail;
		public long time;// seconds
		public String guid;
		public String seller;
	}
}
