/*
 * Shows a private chat with one other user, identified by a chat ID, and lets the user send
 * messages to it. ReflashTask fetches a page of messages on a background thread, parses the JSON
 * into ChatMsg objects and posts them to mHandler. The handler merges them into mDataSource, the
 * same LinkedList the adapter reads, and skips any entry that ChatMsg.equals finds already
 * present. Each batch of newest messages schedules another fetch ten seconds later, which forms a
 * polling loop. The loop stops once onDestroy sets mIsDestory, because the handler then drops
 * every message.
 */
package com.peltezo.app.mine;

import android.app.Activity;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends Activity implements XListView.IXListViewListener {
	
	/**
	 * Message codes for mHandler: older page loaded, newest page polled, poll restart, and one
	 * sent message to append.
	 */
	private static final int MSG_LOAD_MORE = 1;
	
	private static final int MSG_GET_NEW = 2;
	
	private static final int MSG_START_REFLASH = 3;
	
	private static final int MSG_ADD_LAST = 4;
	
	/**
	 * The same key is used for the launching intent extra and for the saved instance state.
	 */
	public static String PARAM_CHAT_ID = "ChatID";

    private XListView mAdapterView;
    
    private StaggeredAdapter mAdapter;
    
    private String mChatID;
    
    /**
     * Set from "user_thumbnail" on every parsed fetch and used as the avatar of sent messages. It
     * stays null until the first fetch parses.
     */
    private String mUserThumbnail;
    
    private DisplayImageOptions mHeaderImageLoaderOptions;
    
    private ImageLoader mImageLoader = ImageLoader.getInstance();
    
    enum MsgType {
    	Left, Right, Time
    }

    /**
     * Kept oldest first. The adapter holds this same list, so every change here must be followed
     * by notifyDataSetChanged on the main thread.
     */
    private LinkedList<ChatMsg> mDataSource = new LinkedList<ChatActivity.ChatMsg>();
    
    /**
     * Set in onDestroy. After that the handler ignores all messages, which also ends the polling
     * loop.
     */
    private boolean mIsDestory = false;
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	mIsDestory = true;
    }
    
    // 当前拉取的页数
    private int mCurrentPage = 1;
    
    // 页面的最大数量
    private int mTotalPage = 1;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        
        // On recreation the ID comes from the bundle written by onSaveInstanceState; on first
        // launch it comes from the intent extra, which is null if absent.
        mChatID = savedInstanceState == null ? 
				getIntent().getStringExtra(PARAM_CHAT_ID) : savedInstanceState.getString(PARAM_CHAT_ID);
        
        try {
			// Starts the first fetch without waiting for it. Its result arrives through mHandler
			// after onCreate returns, so the adapter exists by then. An exception while starting it
			// closes the activity.
			mGetNewTask.execute();
		} catch (Exception e1) {
			Toast.makeText(this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
        
        // The default avatar is shown while loading, for an empty URL and on failure. RGB_565 uses
        // two bytes per pixel instead of four.
        mHeaderImageLoaderOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.img_avatar_default)
		.showImageForEmptyUri(R.drawable.img_avatar_default)
		.showImageOnFail(R.drawable.img_avatar_default)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
        
        findViewById(R.id.chat_back_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
        
        mAdapterView = (XListView)this.findViewById(R.id.list);
        // Both pulls start disabled. Pull-to-refresh at the top is enabled once a fetch reports
        // more than one total page, and bottom loading stays off.
        mAdapterView.setPullLoadEnable(false);
        mAdapterView.setPullRefreshEnable(false);
        mAdapterView.setXListViewListener(this);
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with the list as parent only to get layout params; addHeaderView attaches it as
        // a spacer above the messages.
        View v = inflater.inflate(R.layout.chat_header_space, mAdapterView, false);
        mAdapterView.addHeaderView(v);
        
        mAdapter = new StaggeredAdapter(mDataSource);
        mAdapterView.setAdapter(mAdapter);
        
        // Tapping the input field scrolls the list to its last row.
        findViewById(R.id.chat_msg_edit).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				mAdapterView.smoothScrollToPosition(mAdapterView.getCount());
			}
		});
        
        findViewById(R.id.chat_send_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				final EditText textView = (EditText)findViewById(R.id.chat_msg_edit);
				final String sendMsg = textView.getText().toString();
				// Only an empty field is skipped; text made only of spaces is still sent.
				if (sendMsg == null || sendMsg.equals("")) {
					return;
				}
				
				// Sends on a background thread. The returned Long becomes the message timestamp,
				// and equals compares timestamp and text, so a later poll skips this message only
				// if the server reports the same time and text.
				new AsyncTask<String, Object, Pair<Boolean, Long>>() {
					@Override
					protected Pair<Boolean, Long> doInBackground(String... params) {
						return HttpRun.sendPrivateMsg(Preferences.getInstance().getUserID(), 
								Preferences.getInstance().getSession(), mChatID, sendMsg);
					}

					@Override
					protected void onPostExecute(Pair<Boolean, Long> sendResult) {
						// Only a null result counts as failure. Otherwise the field is cleared and
						// the message is queued for appending.
						if (sendResult == null) {
							Toast.makeText(ChatActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
						} else {
							textView.setText("");
							
							ChatMsg newItem = new ChatMsg();
							newItem.mType = MsgType.Right;
							newItem.mTimeStamp =  sendResult.second;
							newItem.mThumbnail = mUserThumbnail;
							newItem.mMsg = sendMsg;
							
							// Goes through the handler so the duplicate check and the destroyed
							// check apply, as they do for fetched messages.
							Message msg = mHandler.obtainMessage();
							msg.what = MSG_ADD_LAST;
							msg.obj = newItem;
							mHandler.sendMessage(msg);
						}
					}
				}.execute();
			}
		});
    }

	 @Override
	  public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);
	    savedInstanceState.putString(PARAM_CHAT_ID, mChatID);
	  }

	/**
	 * Type 2 polls page 1 and type 1 steps back through older pages. An AsyncTask can run only
	 * once, so each new run creates a fresh instance.
	 */
	private ReflashTask mGetNewTask = new ReflashTask(this, 2);
	private ReflashTask mGetMoreTask = new ReflashTask(this, 1);
	/**
	 * Only the first batch of new messages scrolls to the bottom; later polls leave the scroll
	 * position alone.
	 */
	private boolean mIsFristRun = true;
	
	@Override
	public void onRefresh() {
		// Ignores a pull while an older-page fetch is still running. That running fetch will call
		// stopRefresh when it finishes.
		if (mGetMoreTask.getStatus() != AsyncTask.Status.RUNNING) {
			mGetMoreTask = new ReflashTask(this, 1);
			mGetMoreTask.execute();
		}
	}
	
	/**
	 * Built during field initialisation, so it is bound to the looper of the thread that creates
	 * the activity, the main thread.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (mIsDestory) {
				return;
			}
			
			// The body ends in a break, so the switch runs exactly once per message.
			while (true) {
				switch (msg.what) {
				case MSG_ADD_LAST:
					ChatMsg chatMsg = (ChatMsg)msg.obj;
					// contains scans the whole list with ChatMsg.equals.
					if (!mDataSource.contains(chatMsg)) {
						mDataSource.addLast(chatMsg);
						mAdapter.notifyDataSetChanged();
						mAdapterView.smoothScrollToPosition(mAdapterView.getCount());
					}
					break;
				case MSG_START_REFLASH:
					if (mGetNewTask.getStatus() != AsyncTask.Status.RUNNING) {
						mGetNewTask = new ReflashTask(ChatActivity.this, 2);
						mGetNewTask.execute();
					} else {
						// A poll still in flight pushes the restart back another ten seconds
						// instead of starting a second poll.
						sendEmptyMessageDelayed(MSG_START_REFLASH, 1000 * 10);
					}
					break;
				case MSG_GET_NEW:
					@SuppressWarnings("unchecked")
					List<ChatMsg> newMsgs = (List<ChatMsg>)msg.obj;
					if (mTotalPage > 1 && !mAdapterView.getPullRefreshEnable()) {
						mAdapterView.setPullRefreshEnable(true);
					}
					// Page entries are appended in their listed order, so pages are treated as
					// oldest first. Entries already held from earlier polls of page 1 are skipped.
					for (ChatMsg newMsg : newMsgs) {
						if (!mDataSource.contains(newMsg)) {
							mDataSource.addLast(newMsg);
						}
					}
					mAdapter.notifyDataSetChanged();
					if (mIsFristRun) {
						mIsFristRun = false;
						mAdapterView.smoothScrollToPosition(mAdapterView.getCount());
					}
					// Every batch schedules the next poll, which keeps the ten-second loop going.
					sendEmptyMessageDelayed(MSG_START_REFLASH, 1000 * 10);
					break;
				case MSG_LOAD_MORE:
					@SuppressWarnings("unchecked")
					List<ChatMsg> result = (List<ChatMsg>)msg.obj;
					// Example: with total_page 3, the first pull asks for page 2 and the second
					// pull for page 3. Then mCurrentPage 3 >= 3, and pulling is switched off.
					if (mAdapterView.getPullRefreshEnable() && mCurrentPage >= mTotalPage) {
						mAdapterView.setPullRefreshEnable(false);
					}
					// Walking backward with addFirst keeps page order. For a page [a, b, c], c,
					// then b, then a go to the front, giving a, b, c before the existing entries.
					for (int i = result.size() - 1; i > -1; i --) {
						ChatMsg olderMsg = result.get(i);
						if (!mDataSource.contains(olderMsg)) {
							mDataSource.addFirst(olderMsg);
						}
					}
					mAdapter.notifyDataSetChanged();
					// Ends the pull indicator started by the XListView.
					mAdapterView.stopRefresh();
					break;
				}
				break;
			}
		}
	};

	/**
	 * Runs parseNewsJSON on a background thread, which writes mCurrentPage, mTotalPage and
	 * mUserThumbnail from there. Type 1 reports MSG_LOAD_MORE, and any other type reports
	 * MSG_GET_NEW.
	 */
	private class ReflashTask extends AsyncTask<String, Integer, List<ChatMsg>> {

		private Context mContext;
		private int mType = 1; // 1 load more
		
		public ReflashTask(Context context, int type) {
			mContext = context;
			mType = type;
		}
		
		@Override
		protected List<ChatMsg> doInBackground(String... arg0) {
			try {
				return parseNewsJSON();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<ChatMsg> result) {
			// A cancelled task posts nothing.
			if (!isCancelled()) {
				Message msg = mHandler.obtainMessage();
				msg.what = mType == 1 ? MSG_LOAD_MORE : MSG_GET_NEW;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		}

		@Override
		protected void onPreExecute() {
			
		}

		/**
		 * Returns an empty list on a network failure. On bad JSON it returns the entries parsed
		 * before the error, because the list is not cleared.
		 */
		public List<ChatMsg> parseNewsJSON() throws IOException {
			List<ChatMsg> msgList = new ArrayList<ChatMsg>();
			String js = "";
			if (Helper.checkConnection(mContext)) {
				try {
					HashMap<String, String> headerMap = new HashMap<String, String>();
					// Load-more pre-increments mCurrentPage, so the first pull asks for page 2, and
					// steps it back when the page fails to arrive. Polling always asks for page 1,
					// the newest messages.
					headerMap.put("Page", String.valueOf(mType == 1 ? ++mCurrentPage : 1));
					headerMap.put("ID", Preferences.getInstance().getUserID());
					headerMap.put("Session", Preferences.getInstance().getSession());
					// A null response is turned into an IOException so the page counter is rolled
					// back below. Only the body, the second value, is parsed.
					Pair<Integer, String> s = HttpWork.get(UrlUtils.getPrivateMsg(mChatID), headerMap);
					if (s == null) {
						throw new IOException();
					}
					js = s.second;
				} catch (IOException e) {
					Log.e("IOException is : ", e.toString());
					e.printStackTrace();
					if (mType == 1) mCurrentPage--;
					return msgList;
				}
			}

			// With no connection js stays "", the JSONObject constructor throws, and an empty
			// list is returned.
			if (js != null) {
				JSONObject listOrderObj;
				try {
					listOrderObj = new JSONObject(js);
					// Overwritten by both polls and older-page loads, and read by the handler to
					// decide whether pulling is allowed.
					mTotalPage = listOrderObj.getInt("total_page");
					mUserThumbnail = listOrderObj.getString("user_thumbnail");
					String friendThumbnail = listOrderObj.getString("friend_thumbnail");
					JSONArray infoJArray = listOrderObj.getJSONArray("info_list");

					for (int i = 0; i < infoJArray.length(); i++) {
						JSONObject jb = infoJArray.getJSONObject(i);
						ChatMsg chatMsg = new ChatMsg();
						boolean isMe = jb.getBoolean("is_me");
						chatMsg.mType = isMe ? MsgType.Right : MsgType.Left;
						chatMsg.mMsg = jb.getString("message");
						chatMsg.mThumbnail = isMe ? mUserThumbnail : friendThumbnail;
						chatMsg.mTimeStamp = jb.getLong("time");
						
						msgList.add(chatMsg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Steps the page back so the next pull asks for the same page again.
					if (mType == 1) mCurrentPage--;
				}
			}
			return msgList;
		}
	};

	/**
	 * Reads the activity's mDataSource list directly instead of a copy.
	 */
	public class StaggeredAdapter extends BaseAdapter {

		private LinkedList<ChatMsg> mInfos;
		private LayoutInflater mLayoutInflator;

		public StaggeredAdapter(LinkedList<ChatMsg> dataSourceList) {
			mInfos = dataSourceList;
			mLayoutInflator = LayoutInflater.from(ChatActivity.this);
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
			// The row position doubles as the item ID.
			return i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			ChatMsg chatMsg = mInfos.get(position);
			MsgType type = chatMsg.mType;
			// A fresh row is inflated on every call and convertView is not reused. Each row
			// therefore gets the layout that matches its MsgType.
			ViewHolder holder = new ViewHolder();
			if (MsgType.Left == type) {
				convertView = mLayoutInflator.inflate(R.layout.chat_left, null);
				holder.mMsgText = (TextView) convertView.findViewById(R.id.chat_left_message_text);
				holder.mThumbnailImg = (ImageView) convertView.findViewById(R.id.char_left_user_big_img);
			} else if (MsgType.Right == type) {
				convertView = mLayoutInflator.inflate(R.layout.chat_right, null);
				holder.mMsgText = (TextView) convertView.findViewById(R.id.chat_right_message_text);
				holder.mThumbnailImg = (ImageView) convertView.findViewById(R.id.char_lright_user_big_img);
			} else if (MsgType.Time == type) {
				convertView = mLayoutInflator.inflate(R.layout.chat_time_tip, null);
				holder.mMsgText = (TextView) convertView.findViewById(R.id.chat_time_tip_text);
			}
			if (MsgType.Time == type) {
				holder.mMsgText.setText(chatMsg.mMsg);
			} else if (MsgType.Left == type || MsgType.Right == type) {
				holder.mMsgText.setText(chatMsg.mMsg);
				mImageLoader.displayImage(chatMsg.mThumbnail, holder.mThumbnailImg, mHeaderImageLoaderOptions);
			}
			return convertView;
		}

	}

	/**
	 * Two messages are equal when their timestamps and texts match. Type and thumbnail play no
	 * part in the comparison.
	 */
	class ChatMsg {
		public MsgType mType;
		public String mMsg;
		public String mThumbnail;
		private long mTimeStamp;
		
		@Override
		public boolean equals(Object arg0) {
			if (arg0 instanceof ChatMsg) {
				ChatMsg otherMsg = (ChatMsg)arg0;
				return mTimeStamp == otherMsg.mTimeStamp && mMsg.equals(otherMsg.mMsg);
			}
			return false;
		}
	}

	/**
	 * Holds one row's text and avatar views. The avatar stays null for time rows.
	 */
	class ViewHolder {
		public TextView mMsgText;
		public ImageView mThumbnailImg;
	}

	/**
	 * Not reached here, because bottom pull loading is disabled in onCreate.
	 */
	@Override
	public void onLoadMore() {
		
	}
}
