/*
 * Shows the user's chat conversations as a paged list and opens ChatActivity for the tapped
 * conversation's ID; each row shows an avatar, the ID, the last message and its time. Pages load
 * through ContentTask, an AsyncTask that sends the session and page number as headers, parses the
 * JSON reply and hands the list to mHandler on the main thread. A pull-down refresh resets to page
 * 1 and replaces the list, while a load-more fetches the next page and appends it.
 * AddItemToContainer, the tasks and the handler share currentPage and mTotalPage, which decide
 * when the load-more footer is shown.
 */
package com.peltezo.app.mine;

import android.app.Activity;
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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.peltezo.app.Network.Helper;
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

public class ChatListActivity extends Activity implements XListView.IXListViewListener{
	/**
	 * Backing list shared by reference with StaggeredAdapter, so the adapter's add and clear calls
	 * change this same list.
	 */
	LinkedList<ChatMsgInfo> mDataSourceList = new LinkedList<ChatMsgInfo>();
	private DisplayImageOptions mHeaderImageLoaderOptions;
	private ImageLoader mImageLoader = ImageLoader.getInstance();
	private SimpleDateFormat mSdf = new SimpleDateFormat("MM-dd HH:mm:ss");
	private XListView mAdapterView;
	private StaggeredAdapter mAdapter;
	private static final int MSG_LOAD_END 					= 1;
	private static final int MSG_REFLASH_DATA_TO_TOP 		= 2;
	/**
	 * Last page asked for; it is 0 before the first load, so the load started in onCreate asks for
	 * page 1.
	 */
	private int currentPage = 0;
	/**
	 * Page count from the last parsed reply's total_page; it starts at 1 and each refresh resets
	 * it to 1.
	 */
	private int mTotalPage = 1;
	/**
	 * Type 1 tasks replace the list and type 2 tasks append a page. These first instances are
	 * never executed; they only give AddItemToContainer a non-running status to check on its first
	 * call.
	 */
	private ContentTask mReflashTask = new ContentTask(this, 1);
	private ContentTask mGetMoreTask = new ContentTask(this, 2);
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_chat_list);
		mSdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		mHeaderImageLoaderOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.img_avatar_default)
		.showImageForEmptyUri(R.drawable.img_avatar_default)
		.showImageOnFail(R.drawable.img_avatar_default)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		this.findViewById(R.id.chat_list_back_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ChatListActivity.this.finish();
			}
		});
		
		mAdapterView = (XListView) this.findViewById(R.id.list);
		mAdapterView.setXListViewListener(this);
		// The load-more footer stays off until a reply shows more than one page.
		mAdapterView.setPullLoadEnable(false);
		LayoutInflater layoutInflater =  this.getLayoutInflater();
		View headerView = layoutInflater.inflate(R.layout.chat_header_space, mAdapterView, false);
		mAdapterView.addHeaderView(headerView);
		mAdapter = new StaggeredAdapter(mDataSourceList);
		mAdapterView.setAdapter(mAdapter);
		// The first page is fetched as a load-more, so it is appended to the empty list and can
		// turn the footer on.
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
	
	class ChatMsgInfo
	{
		public String thumbnail;
		public String ID;
		public String last_msg;
		public long last_msg_time;
	}
	
	
	
	/**
	 * Runs on the main thread, where adapter and list view changes are made; ContentTask posts
	 * MSG_LOAD_END with its type in arg1 and its parsed list in obj.
	 */
	Handler mHandler = new Handler()
	{
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what)
			{
			case MSG_LOAD_END:
			{
				int type = msg.arg1;
				List<ChatMsgInfo> result = (List<ChatMsgInfo>) msg.obj;
				// A refresh clears the list and redraws it empty at once, then adds the new rows
				// in a second message handled after this one.
				if(type == 1)
				{
					mAdapter.clearItem();
					mAdapter.notifyDataSetChanged();
					Message msg2 = mHandler.obtainMessage(MSG_REFLASH_DATA_TO_TOP);
					msg2.obj = result;
					mHandler.sendMessage(msg2);
				}
				else if(type == 2)
				{
					mAdapter.addItemLast(result);
			        mAdapter.notifyDataSetChanged();
			        mAdapterView.stopLoadMore();
			        boolean isPullLoadEnable = mAdapterView.getPullLoadEnable();
			        // With total_page 3, loading page 1 turns the footer on, page 2 leaves it on,
			        // and page 3 turns it off because currentPage reaches mTotalPage.
			        if(isPullLoadEnable && currentPage >= mTotalPage)
			        {
			        	mAdapterView.setPullLoadEnable(false);
			        }
			        else if(!isPullLoadEnable && currentPage == 1 && mTotalPage > 1)
			        {
			        	mAdapterView.setPullLoadEnable(true);
			        }
				}
				    
				break;
			}
			case MSG_REFLASH_DATA_TO_TOP:
			{
				List<ChatMsgInfo> result = (List<ChatMsgInfo>) msg.obj;
				// addItemTop appends to the end, which here fills the whole list because the
				// refresh cleared it just before.
				mAdapter.addItemTop(result);
				mAdapter.notifyDataSetChanged();
				mAdapterView.stopRefresh();
		        boolean isPullLoadEnable = mAdapterView.getPullLoadEnable();
		        if(isPullLoadEnable && currentPage >= mTotalPage)
		        {
		        	mAdapterView.setPullLoadEnable(false);
		        }
		        else if(!isPullLoadEnable && currentPage == 1 && mTotalPage > 1)
		        {
		        	mAdapterView.setPullLoadEnable(true);
		        }
				break;
			}
			default:break;	
			}
		}
	};
	
	/**
	 * Type 1 is a refresh and type 2 a load-more; the type reaches the handler through arg1 and
	 * decides whether a failure rolls currentPage back.
	 */
	private class ContentTask extends AsyncTask<String, Integer, List<ChatMsgInfo> > {
		private int mType = 1;
		private Context mContext;
		public ContentTask(Context context, int type) {
			mContext = context;
			mType = type;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected List<ChatMsgInfo> doInBackground(String... params) {
			List<ChatMsgInfo> infoList = new ArrayList<ChatMsgInfo>();
			// With no connection, js stays empty and the JSON parse below throws, so a load-more
			// still rolls currentPage back and returns an empty list.
			String js = "";
			if (Helper.checkConnection(mContext)) {
				try {
					HashMap<String, String> headerMap = new HashMap<String, String>();
					headerMap.put("Session", Preferences.getInstance().getSession());
					// The page number is the execute argument, the currentPage that
					// AddItemToContainer set for this task.
					headerMap.put("Page", params[0]);
					Pair<Integer, String> response = HttpWork.get(UrlUtils.getChatListUrl(Preferences.getInstance().getUserID()),headerMap);
					if (response == null) throw new IOException();
					js = response.second;
				} catch (IOException e) {
					Log.e("IOException is : ", e.toString());
					e.printStackTrace();
					// A failed load-more steps currentPage back, so the next one asks for this page again.
					if (mType == 2) currentPage--;
					return infoList;
				}
			}
			if(js != null)
			{
				JSONObject listOrderObj;
				JSONArray infoJArray;
				ChatMsgInfo info;
				try {
					listOrderObj = new JSONObject(js);
					// mTotalPage is written here off the main thread and read by the handler once
					// the list arrives.
					mTotalPage = listOrderObj.getInt("total_page");
					infoJArray = listOrderObj.getJSONArray("info_list");
					JSONObject infoJson;
			        // A missing key in any entry throws and ends the loop, but the entries parsed
			        // before it stay in infoList and are returned.
			        for (int i = 0; i < infoJArray.length(); i++) {
			        	infoJson = infoJArray.getJSONObject(i);
			        	info = new ChatMsgInfo();
			        	info.thumbnail = infoJson.getString("thumbnail");
			        	info.ID = infoJson.getString("ID");
			        	info.last_msg = infoJson.getString("last_msg");
			        	info.last_msg_time = infoJson.getLong("last_msg_time");
			        	infoList.add(info);
			        }
				} catch (JSONException e1) {
					e1.printStackTrace();
					if (mType == 2) currentPage--;
				}
			}
			return infoList;
		}
		protected void onPostExecute(List<ChatMsgInfo> result) {
			// A cancelled task posts nothing, so the list and the pull state are left as they
			// were.
			if(!isCancelled())
			{
				Message msg = mHandler.obtainMessage();
				msg.what = MSG_LOAD_END;
				msg.obj = result;
				msg.arg1 = mType;
				mHandler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Starts at most one task of each type at a time, and a call made while a task of the same
	 * type is running is dropped. An AsyncTask runs only once, so each load builds a new one. A
	 * load-more advances currentPage before fetching; a refresh resets both counters to 1 and
	 * fetches page 1.
	 */
	private void AddItemToContainer(int type) {
		if(type == 2)
		{
			if(mGetMoreTask.getStatus() != AsyncTask.Status.RUNNING)
			{
				currentPage++;
				mGetMoreTask = new ContentTask(this, 2);
				mGetMoreTask.execute(String.valueOf(currentPage));
			}
		}
		else
		{
			if(mReflashTask.getStatus() != AsyncTask.Status.RUNNING)
			{
				currentPage = 1;
				mTotalPage = 1;
				mReflashTask = new ContentTask(this, 1);
				mReflashTask.execute(String.valueOf(currentPage));	
			}
		}
	}
	
	/**
	 * Row adapter over the activity's shared list; item IDs are simply positions.
	 */
	public class StaggeredAdapter extends BaseAdapter {
		private LinkedList<ChatMsgInfo> mInfos;
		private LayoutInflater mLayoutInflator;

		public StaggeredAdapter(LinkedList<ChatMsgInfo> dataSourceList) {
			this.mInfos = dataSourceList;
			mLayoutInflator = LayoutInflater.from(ChatListActivity.this);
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

		public void addItemLast(List<ChatMsgInfo> datas) {
			mInfos.addAll(datas);
		}
		
		public void clearItem() {
			mInfos.clear();
		}
		
		public void addItemTop(List<ChatMsgInfo> datas) {
			mInfos.addAll(datas);
		}

		class ViewHolder {
			public ImageView mImg;
			public TextView mContentText;
			public TextView mIDText;
			public TextView mTimeText;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ChatMsgInfo chatMsg = mInfos.get(position);
			// Rows are recycled: a new row is inflated only when there is none to reuse, and its
			// views are cached in a ViewHolder tag.
			if (convertView == null) {
				convertView = mLayoutInflator.inflate(R.layout.listview_item_chat, null);
				final ViewHolder holder = new ViewHolder();
				holder.mImg = (ImageView) convertView.findViewById(R.id.item_info_user_small_img);
				holder.mContentText = (TextView) convertView.findViewById(R.id.trade_msg_item_content_text);
				holder.mIDText = (TextView) convertView.findViewById(R.id.trade_msg_item_id_text);
				holder.mTimeText = (TextView) convertView.findViewById(R.id.trade_msg_item_time_text);
				
				convertView.setTag(holder);
			}

			ViewHolder holder = (ViewHolder) convertView.getTag();
			
			mImageLoader.displayImage(chatMsg.thumbnail, holder.mImg, mHeaderImageLoaderOptions);
			holder.mContentText.setText(chatMsg.last_msg);
			holder.mIDText.setText(chatMsg.ID);
			// last_msg_time is in seconds, so it is scaled to milliseconds; a value of 0 shows as
			// 01-01 08:00:00 in GMT+8.
			Date date = new Date(chatMsg.last_msg_time * 1000);
			holder.mTimeText.setText(mSdf.format(date));
			// The listener is set again on each bind, so a recycled row opens the chat it now
			// shows.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent= new Intent();
					intent.putExtra(ChatActivity.PARAM_CHAT_ID, chatMsg.ID);
					intent.setClass(ChatListActivity.this, ChatActivity.class);
					ChatListActivity.this.startActivity(intent);
				}
			});
			return convertView;
		}

	}
	
}
