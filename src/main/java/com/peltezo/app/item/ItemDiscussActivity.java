/*
 * Shows the discussion thread for one item: a background GET fetches the comments as JSON, and
 * only then are the list, count and buttons wired up. Comments posted here are added to the front
 * of the list that the adapter reads, and the adapter is told to redraw through mHandler. Tapping
 * a row puts the screen into reply mode (mIsReply, mReplyID), which the next successful send or a
 * tap on the layout clears. The back button and the back key both return the current comment count
 * to the caller as a result.
 */
package com.peltezo.app.item;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.peltezo.app.AccountActivity;
import com.peltezo.app.Network.HttpRun;
import com.peltezo.app.Network.HttpWork;
import com.peltezo.app.Network.UrlUtils;
import com.peltezo.app.R;
import com.peltezo.app.data.Preferences;
import com.peltezo.app.mine.MyHomeActivity;
import com.peltezo.app.model.DiscussInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

public class ItemDiscussActivity extends Activity {
	
	/**
	 * Key of the item whose discussion is shown; it comes from the launching intent, or from saved
	 * state after recreation, and is used for the fetch URL and for both kinds of post.
	 */
	private String mOrderGuid;
	/**
	 * Comment count shown on screen and returned to the caller; the incoming value is replaced by
	 * the fetched list size and then grows by one per successful send.
	 */
	private int mDiscussNum;
	public static final String ITEM_DISCUSS_NUM = "ItemDiscussNum";
	public static final String ITEM_GUID = "ItemGuid";
	private ListView mListView = null;
	/**
	 * Newest local comments go at the front; onPostExecute replaces this with a new list and hands
	 * that same instance to the adapter, so later addFirst calls reach the adapter without
	 * rebuilding it.
	 */
	private LinkedList<DiscussInfo> mItemSource = new LinkedList<DiscussInfo>();
	private DiscussAdapter mAdapter;
	private SimpleDateFormat mSdf = new SimpleDateFormat("MM-dd HH:mm:ss");
	/**
	 * Set by tapping a row and cleared after a successful send or by OnCancelReplyListener; while
	 * set, the send button posts a reply to mReplyID instead of a plain comment.
	 */
	private boolean mIsReply = false;
	private String mReplyID = "";
	private DisplayImageOptions mHeaderImageLoaderOptions;
	private TextView mDiscussNumText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_item_discuss);
		
		// Times are formatted in GMT+8 whatever the device zone; the pattern has no year, so a
		// comment from 5 March at 14:02:09 shows as 03-05 14:02:09.
		mSdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		
		// The default avatar stands in while loading, for an empty URI and on failure.
		mHeaderImageLoaderOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.img_avatar_default)
		.showImageForEmptyUri(R.drawable.img_avatar_default)
		.showImageOnFail(R.drawable.img_avatar_default).cacheInMemory(true)
		.cacheOnDisk(true).considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565).build();
		
		// Saved state takes priority over the intent so the values survive recreation;
		// onSaveInstanceState writes both under the same keys.
		mOrderGuid = savedInstanceState == null?
				getIntent().getStringExtra(ITEM_GUID):savedInstanceState.getString(ITEM_GUID);
		
		mDiscussNum = savedInstanceState == null?getIntent().getIntExtra(ITEM_DISCUSS_NUM, 0):savedInstanceState.getInt(ITEM_DISCUSS_NUM);
		
		// The fetch runs off the main thread, and the screen is wired up from its result. A failed
		// fetch or any status other than 200 shows a toast and closes the screen before any view
		// is wired up.
		GetDiscussTask t = new GetDiscussTask() {
			@Override
			protected void onPostExecute(Pair<Integer, String> result) {
				// A null result also lands in the catch, because reading result.first throws, so
				// it takes the same toast-and-finish path.
				try {
					if(result.first != 200)
						throw new Exception();
				} catch (Exception e) {
					Toast.makeText(ItemDiscussActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
					finish();
					return;
				} 
		
				Gson discussParser = new Gson();
				ArrayList<DiscussInfo> itemSource = discussParser.fromJson(result.second, 
						new TypeToken<List<DiscussInfo>>(){}.getType());

				// The count shown is the number of fetched comments, not the one passed in.
				mDiscussNum = itemSource.size();
		
				mItemSource = new LinkedList<DiscussInfo>(itemSource);
		
				findViewById(R.id.item_discuss_back_btn).setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						returnToParent();
					}
				});
		
				// The bottom area is only made visible once there is at least one comment; the
				// send handler does the same after a post.
				if(mDiscussNum != 0)
					findViewById(R.id.item_discuss_content_bottom).setVisibility(View.VISIBLE);
		
				mDiscussNumText = (TextView)findViewById(R.id.item_discuss_num_text);
				mDiscussNumText.setText(String.valueOf(mDiscussNum));
				mListView = (ListView)findViewById(R.id.item_discuss_list);
		
				mAdapter = new DiscussAdapter(ItemDiscussActivity.this, mItemSource);
				mListView.setAdapter(mAdapter);
		
				findViewById(R.id.item_discuss_send_btn).setOnClickListener(new View.OnClickListener() {
			
					public void onClick(View view) {
						// Posting needs a logged-in user; without a user ID the login screen opens
						// and nothing is sent.
						String userID = Preferences.getInstance().getUserID();
						if(userID == null || userID.equals("")) {
							Toast.makeText(ItemDiscussActivity.this, "登录之后才可评论", Toast.LENGTH_SHORT).show();
							Intent intent = new Intent();
			 		    	intent.setClass(ItemDiscussActivity.this, AccountActivity.class);
			 		    	startActivity(intent);
			 		    	return;
						}
				
						TextView textView = (TextView)findViewById(R.id.item_discuss_msg_edit);
						String textStr = textView.getText().toString();
						// An empty box sends nothing and leaves reply mode as it is.
						if(textStr == null || textStr.equals(""))
							return;
				
						// A plain comment goes to the item; a reply also carries mReplyID. On
						// failure the text and reply mode stay as they are so the user can retry.
						if(mIsReply == false) {
							boolean isSuccess = HttpRun.sendOrderDiscuss(mOrderGuid, Preferences.getInstance().getUserID(), 
										Preferences.getInstance().getSession(), textStr);
							if(!isSuccess) {
								Toast.makeText(ItemDiscussActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
								return;
							}
						}
						else {
							boolean isSuccess = HttpRun.sendOrderDiscussReply(mOrderGuid, Preferences.getInstance().getUserID(),
									mReplyID, Preferences.getInstance().getSession(), textStr);
							if(!isSuccess) {
								Toast.makeText(ItemDiscussActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
								return;
							}
						}
				
						// After a successful post the comment is added locally rather than
						// refetched, using the current time in seconds to match the seconds that
						// getView multiplies by 1000.
						DiscussInfo dInfo = new DiscussInfo();
						dInfo.ID = userID;
						dInfo.thumbnail = Preferences.getInstance().getThunbmail();
						dInfo.create_time = new Date().getTime() / 1000;
						dInfo.is_answer = mIsReply;
						dInfo.message = textStr;
						if(mIsReply)
							dInfo.asker_ID = mReplyID;
						mItemSource.addFirst(dInfo);
						// The redraw goes through mHandler, whose only action is
						// notifyDataSetChanged on the adapter.
						mHandler.sendEmptyMessage(0);
				
						// Reply mode ends after each send, and the box returns to the
						// plain-comment hint.
						mIsReply = false;
						mReplyID = "";
						textView.setHint("写点评论");
						textView.setText("");

						mDiscussNum++;
						mDiscussNumText.setText(String.valueOf(mDiscussNum));
						if(findViewById(R.id.item_discuss_content_bottom).getVisibility() != View.VISIBLE)
							findViewById(R.id.item_discuss_content_bottom).setVisibility(View.VISIBLE);
					}
				});
		
				// Tapping the screen's layout cancels reply mode.
				OnCancelReplyListener rl = new OnCancelReplyListener(); 
				findViewById(R.id.item_discuss_activity_layout).setOnClickListener(rl);
			}
		};
		t.execute();
	}

	
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
		// The back key returns the updated discussion count to the caller
		if (keyCode == KeyEvent.KEYCODE_BACK) {
	        returnToParent();
	        return true;
		} 
	    return super.onKeyDown(keyCode, event);  
	}  
	
	/**
	 * Puts the count into the result under ITEM_DISCUSS_NUM so the caller can update its own
	 * display, then closes.
	 */
	private void returnToParent() {
		Intent i = new Intent();
		Bundle b = new Bundle();
		b.putInt(ITEM_DISCUSS_NUM, mDiscussNum);
		i.putExtras(b);
		
		setResult(RESULT_OK, i);
		finish();
	}
	
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString(ITEM_GUID, mOrderGuid);
		savedInstanceState.putInt(ITEM_DISCUSS_NUM, mDiscussNum);
	}
	
    /**
     * Any message triggers a redraw and the message itself is not read; the handler is created
     * with the activity, on the looper of the thread that creates it.
     */
    public Handler mHandler = new Handler() {
    	
        public void handleMessage(Message msg) {      	
        	mAdapter.notifyDataSetChanged();
        }
    };
    
	/**
	 * onCreate overrides onPostExecute with the code that wires the screen up from the result.
	 */
	public class GetDiscussTask extends AsyncTask<String, Object, Pair<Integer, String>> {

		@Override
		protected Pair<Integer, String> doInBackground(String... objects) {
			// Runs on a worker thread and returns the HTTP status paired with the response body;
			// the parameters passed to execute are ignored.
			return HttpWork.get(UrlUtils.getDiscussUrl(mOrderGuid), null);
		}
		
		@Override
        protected void onPostExecute(Pair<Integer, String> result) {

        }
	}
	
	/**
	 * Leaves reply mode and clears the text box, including any text typed so far.
	 */
	public class OnCancelReplyListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			mIsReply = false;
			mReplyID = "";
			TextView textView = (TextView)ItemDiscussActivity.this.findViewById(R.id.item_discuss_msg_edit);
			textView.setText("");
			textView.setHint("写点评论");
		}
	
	}
	
	/**
	 * Keeps a reference to the activity's list rather than a copy, so changes to that list appear
	 * after notifyDataSetChanged.
	 */
	public class DiscussAdapter extends BaseAdapter {

		private List<DiscussInfo> mItemSource;
		private Context context = null;
		private LayoutInflater inflater = null;

		public DiscussAdapter(Context context, List<DiscussInfo> itemSource) {
			this.context = context;
			this.mItemSource = itemSource;
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mItemSource.size();
		}

		public Object getItem(int position) {
			return mItemSource.get(position);
		}

		/**
		 * The row ID is just the position, so IDs shift whenever a comment is added at the front.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
        	
  
			Holder holder;
			// Rows are recycled: a new row is inflated and its child views cached in a Holder tag,
			// while a reused row gets its Holder back from the tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listview_item_discuss,
						null);
				holder = new Holder();

				holder.mIDText = (TextView) convertView
						.findViewById(R.id.discuss_item_id_text);
				holder.mTimeText = (TextView) convertView
						.findViewById(R.id.discuss_item_time_text);
				holder.mContentText = (TextView) convertView
						.findViewById(R.id.discuss_item_content_text);
				holder.mHeadImg = (ImageView) convertView
						.findViewById(R.id.discuss_item_head_img);
				convertView.setTag(holder);

			} else {
				holder = (Holder) convertView.getTag();

			}
			
			final DiscussInfo itemData = mItemSource.get(position);
			
			holder.mIDText.setText(itemData.ID);

			// Replies read "@asker：message" with the prefix in red; the span covers asker_ID plus
			// 2 characters for the "@" and the full-width colon, so asker_ID "abc" colours
			// characters 0 to 5.
			if (itemData.is_answer) {
				StringBuilder sb = new StringBuilder(30);// 使用StringBuider构建字符串

				sb.append("@");
				sb.append(itemData.asker_ID);
				sb.append("：");
				sb.append(itemData.message);

				SpannableString sp = new SpannableString(sb.toString());
				sp.setSpan(new ForegroundColorSpan(getResources().getColor(
						R.color.content_red)), 0,
						itemData.asker_ID.length() + 2,
						Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

				holder.mContentText.setText(sp);
			} else {
				holder.mContentText.setText(itemData.message);
			}

			// create_time holds seconds, while Date expects milliseconds.
			Date d = new Date(itemData.create_time * 1000);

			holder.mTimeText.setText(mSdf.format(d));

			ImageLoader.getInstance().displayImage(itemData.thumbnail,
					holder.mHeadImg, mHeaderImageLoaderOptions);

			// Listeners are set on every bind because a recycled row would otherwise act on the
			// comment it showed before; itemData is the comment at this position.
			holder.mHeadImg.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					
					// Fetches the tapped user's profile as a string, passing the viewer's ID too,
					// and hands it to MyHomeActivity; a null or empty answer shows a toast
					// instead.
					String uInfo = HttpRun.getUserInfo(itemData.ID,Preferences.getInstance().getUserID());
					if(uInfo == null || uInfo.equals("")) {
						Toast.makeText(ItemDiscussActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
						return;
					}
					Intent intent = new Intent();
					intent.putExtra("userID", itemData.ID);
					intent.putExtra("userInfoJson",uInfo);
					intent.setClass(ItemDiscussActivity.this, MyHomeActivity.class);
					startActivity(intent);
				}
			});
			
			// Tapping a row aims reply mode at that comment's author, clearing the box and showing
			// a reply hint; guests are sent to the login screen instead.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					String userID = Preferences.getInstance().getUserID();
					if(userID == null || userID.equals("")) {
						Toast.makeText(ItemDiscussActivity.this, "登录之后才可评论", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent();
		 		    	intent.setClass(ItemDiscussActivity.this, AccountActivity.class);
		 		    	startActivity(intent);
		 		    	return;
					}
					TextView textView = (TextView)ItemDiscussActivity.this.findViewById(R.id.item_discuss_msg_edit);
					textView.setText("");
					textView.setHint("回复" + itemData.ID + "：");
					mIsReply = true;
					mReplyID = itemData.ID;
				}
			});

			return convertView;
		}

		/**
		 * Caches a row's child views so getView does not look them up on each bind.
		 */
		private class Holder {
			TextView mIDText;
			TextView mTimeText;
			TextView mContentText;
			ImageView mHeadImg;
		}
	}
}
