/*
 * Shows another user's profile screen: header details parsed from a JSON string passed in the
 * intent, the seller rating and follow state, and a three-tab grid of that user's on-sale, sold
 * and bought items. onCreate fills the header, wires the buttons, then starts three background
 * loads. Each load posts its list to mHandler, which stores it in mCacheDict under its tab key and
 * shows it only if that tab is selected. Tab taps go through OnTabClickedListener, which posts
 * MSG_SELECT_TAB so mHandler swaps mItemSource, the list MyHomeGridAdapter reads. An empty list is
 * replaced by one placeholder entry with empty guid and thumbnail, which the grid hides and the
 * handler reads as "no items".
 */
package com.peltezo.app.mine;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.InstrumentedActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.peltezo.app.AccountActivity;
import com.peltezo.app.CreditActivity;
import com.peltezo.app.Helper;
import com.peltezo.app.Network.HttpRun;
import com.peltezo.app.Network.HttpWork;
import com.peltezo.app.Network.UrlUtils;
import com.peltezo.app.R;
import com.peltezo.app.SeeAddrActivity;
import com.peltezo.app.data.Preferences;
import com.peltezo.app.item.ItemInfoActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyHomeActivity extends InstrumentedActivity
{
	/**
	 * Intent extra and saved-state keys. onCreate reads the profile JSON and user ID under these,
	 * from the intent on a fresh start and from the bundle after onSaveInstanceState wrote them.
	 */
	public static final String PARAM_USER_JSON = "userInfoJson";
	public static final String PARAM_USER_ID = "userID";
	
	/**
	 * Created in onCreate before any load starts. The handler asks it which tab is selected, so it
	 * must exist before the first data message is handled.
	 */
	OnTabClickedListener mTabListener;
	
	private String mJsonData;
	private TextView mNoItemText;
	private String mUserID;
	/**
	 * Relation to the profile user as sent by the server. 0 hides the follow button, 1 makes a tap
	 * send a follow request, and 2 or 3 make it send an unfollow. Updated after each successful
	 * request.
	 */
	private int mRelation = 0;
	private ImageLoader mImageLoader = ImageLoader.getInstance();
	private DisplayImageOptions mImageLoaderOptions;
	private DisplayImageOptions mHeaderImageLoaderOptions;
	private MyHomeGridAdapter mAdapter;
	/**
	 * Seller figures read from seller_info in onCreate, shown in the header and passed on to
	 * CreditActivity.
	 */
	private double mAvgArriveTime;
	private int mSellerStarNum;
	private int mSellerCommentNum;
	private TextView mFansText;
	
	/**
	 * List the grid currently shows, always one of the lists held in mCacheDict and swapped by
	 * mHandler. The adapter reads it directly on each call, so notifyDataSetChanged must follow
	 * every swap.
	 */
	private List<GridOrderInfo> mItemSource;
	
	/**
	 * Keys of mCacheDict, one per tab. They are also the payload of MSG_SELECT_TAB messages.
	 */
	private String MAP_KEY_ONSELL = "onsell";
	private String MAP_KEY_SELLED = "selled";
	private String MAP_KEY_BUYED = "buyed";
	
	/**
	 * Latest list for each tab, kept so that switching tabs shows data without a new request.
	 */
	private HashMap<String, List<GridOrderInfo>> mCacheDict = new HashMap<String, List<GridOrderInfo>>();
	
	/**
	 * One grid cell: the order guid used for the detail request and the thumbnail URL. When both
	 * are empty strings, the entry is the placeholder cell.
	 */
	public class GridOrderInfo
	{
		public String guid;
		public String thumbnail;
	}
	
	public class MyHomeGridAdapter extends BaseAdapter
	{
		private Context context = null;
		private LayoutInflater inflater = null;
		
		public MyHomeGridAdapter(Context context)
		{
			this.context = context;
			this.inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount()
		{
			// At least 1 once onCreate has run, because every list stored for a tab holds either
			// real items or the placeholder.
			return mItemSource.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mItemSource.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final GridOrderInfo itemData = mItemSource.get(position);
			
			Holder holder = null;
			// Reuses the recycled cell and its Holder when the grid passes one, so the ImageView
			// lookup runs only once per inflated cell.
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.gridview_item_my_home, null);
				holder = new Holder();
				holder.img = (ImageView) convertView.findViewById(R.id.gridview_item_my_home_img);
				convertView.setTag(holder);
			}
			else
			{
				holder = (Holder) convertView.getTag();
			}
			
			// The placeholder cell keeps its place in the layout but is invisible. Returning
			// before the listener is set means it cannot be tapped. A recycled cell is made
			// visible again below.
			if("".equals(itemData.guid) && "".equals(itemData.thumbnail))
			{
				convertView.setVisibility(View.INVISIBLE);
				return convertView;
			}
			
			convertView.setVisibility(View.VISIBLE);
			
			// Uses the item options, so the loading drawable shows while loading, for an empty URI
			// and on failure.
			mImageLoader.displayImage(itemData.thumbnail, holder.img, mImageLoaderOptions);
			convertView.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					// The item screen opens only when the order lookup returns 200 and the
					// seller's user info is non-empty; any other result shows the network toast.
					// Both requests run in the background.
					new HttpReqTask()
					{
						// Written on the background thread in doInBackground and read in
						// onPostExecute, which AsyncTask runs after doInBackground returns.
						String uInfo;
						
						@Override
						protected Pair<Integer, String> doInBackground(String... params)
						{
							Pair<Integer, String> response = super.doInBackground(params);
							// The order is fetched first by the superclass. Then the profile
							// user's info is fetched, requested on behalf of the logged-in user.
							uInfo = HttpRun.getUserInfo(mUserID, Preferences.getInstance().getUserID());
							return response;
						}
						
						@Override
						protected void onPostExecute(Pair<Integer, String> response)
						{
							if(response != null && response.first == 200 && uInfo != null && !uInfo.equals(""))
								ItemInfoActivity.toActivity(MyHomeActivity.this, response.second, uInfo);
							else
								Toast.makeText(MyHomeActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
						}
					}.execute(itemData.guid);
				}
			});
			
			return convertView;
		}
		
		private class Holder
		{
			ImageView img = null;
		}
	}
	
	/**
	 * Fetches one order's details by the guid passed as the first execute argument and returns the
	 * HTTP status and body pair from HttpWork.get. The grid adapter subclasses it to add a second
	 * request.
	 */
	public class HttpReqTask extends AsyncTask<String, Object, Pair<Integer, String>>
	{
		@Override
		protected Pair<Integer, String> doInBackground(String... params)
		{
			// 0 when a user ID is stored, 1 when it is null or empty. An ID header is sent only in
			// the first case.
			int currentUserFlag = 0; 
			String userID = Preferences.getInstance().getUserID();
			if (userID == null || userID.equals(""))
				currentUserFlag = 1;
	
			HashMap<String, String> header = null;
			if(currentUserFlag == 0)
			{
				header = new HashMap<String, String>();
				header.put("ID", userID);
			}
			
			// Example: a stored ID "u1" sends the header ID=u1, while no stored ID sends no
			// headers at all.
			Pair<Integer, String> response = HttpWork.get(UrlUtils.getOrderInfoUrl(params[0]), currentUserFlag == 0 ? header : null);
			return response;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_home);

		// Both option sets use RGB_565 and memory plus disk caching. They differ only in the
		// fallback drawable: the item loading image for grid cells and the default avatar for the
		// header.
		mImageLoaderOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.img_item_loading) 
		.showImageForEmptyUri(R.drawable.img_item_loading) 
		.showImageOnFail(R.drawable.img_item_loading) 
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		
		mHeaderImageLoaderOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.img_avatar_default) 
		.showImageForEmptyUri(R.drawable.img_avatar_default) 
		.showImageOnFail(R.drawable.img_avatar_default) 
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		
		// After a restart the bundle takes precedence over the intent, matching what
		// onSaveInstanceState stores.
		mJsonData = savedInstanceState == null ? getIntent().getStringExtra(PARAM_USER_JSON) : savedInstanceState.getString(PARAM_USER_JSON);
		mUserID = savedInstanceState == null ? getIntent().getStringExtra(PARAM_USER_ID) : savedInstanceState.getString(PARAM_USER_ID);
		
		mNoItemText = (TextView) findViewById(R.id.my_home_no_item_text);
		
		findViewById(R.id.see_addr_layout).setOnClickListener(new View.OnClickListener()
		{
			
			
			@Override
			public void onClick(View v)
			{
				// Shows the address of this profile's user. Does nothing unless that address is
				// set and both coordinates are numbers: getDouble throws on a missing or null one.
				try
				{
					JSONObject locationObj = new JSONObject(mJsonData).getJSONObject("location");
					// A missing city and area compare equal to "nullnull" here; the address label
					// below uses the same test.
					if("nullnull".equals(locationObj.getString("city") + locationObj.getString("area")))
						return;
					
					Intent intent = new Intent();
					intent.putExtra("ParamLatitude", locationObj.getDouble("latitude"));
					intent.putExtra("ParamLongitude", locationObj.getDouble("longitude"));
					intent.setClass(MyHomeActivity.this, SeeAddrActivity.class);
					startActivity(intent);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		});
		
		final ImageButton chatBtn = (ImageButton) findViewById(R.id.my_home_chat_btn);

		String userID = Preferences.getInstance().getUserID();
		// The chat button is hidden when the profile is the logged-in user's own. Otherwise each
		// tap checks login first and sends a logged-out user to AccountActivity.
		if (userID != null && mUserID.equals(userID))
		{
			chatBtn.setVisibility(View.INVISIBLE);
		}
		else
		{
			chatBtn.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					String ID = Preferences.getInstance().getUserID();
					if (ID == null || ID.equals(""))
					{
						Toast.makeText(MyHomeActivity.this, "登录之后才可聊天", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent();
						intent.setClass(MyHomeActivity.this, AccountActivity.class);
						startActivity(intent);
						return;
					}
					
					Intent intent = new Intent();
					intent.putExtra(ChatActivity.PARAM_CHAT_ID, mUserID);
					intent.setClass(MyHomeActivity.this, ChatActivity.class);
					startActivity(intent);
				}
			});
		}
				
		try
		{
			// Parsed once here and captured by the credit listener for the thumbnail. A missing or
			// mistyped field anywhere in this block jumps to the catch, leaving every later header
			// field unset.
			final JSONObject infoObj = new JSONObject(mJsonData);
			
			ImageButton returnBtn = (ImageButton) findViewById(R.id.my_home_back_btn);
			returnBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					finish();
				}
			});
			findViewById(R.id.item_info_credit_layout).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					String ID = Preferences.getInstance().getUserID();
					if (ID == null || ID.equals(""))
					{
						Toast.makeText(MyHomeActivity.this, "登录之后才可查看", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent();
						intent.setClass(MyHomeActivity.this, AccountActivity.class);
						startActivity(intent);
					}
					else
					{
						// Any exception while building the intent, such as a missing thumbnail,
						// shows a toast instead of opening the credit screen.
						try
						{
							Intent intent = new Intent();
							intent.putExtra("SellerID", mUserID);
							intent.putExtra("SellerThunbmail", infoObj.getString("thumbnail"));
							intent.putExtra("SellerCommentNum", mSellerCommentNum);
							intent.putExtra("AvgArriveTime", mAvgArriveTime);
							intent.putExtra("SellerStar", mSellerStarNum);
							intent.setClass(MyHomeActivity.this, CreditActivity.class);
							startActivity(intent);
						}
						catch (Exception e)
						{
							Toast.makeText(MyHomeActivity.this, "获取卖家信息失败!", Toast.LENGTH_SHORT).show();
						}
						
					}
				}
			});
			
			// The badge is hidden only when the flag is false; otherwise its layout visibility
			// stays as it is.
			if(!infoObj.getBoolean("is_idcard_validated"))
				findViewById(R.id.my_home_is_idcard_vaild_img).setVisibility(View.INVISIBLE);
			
			((TextView)findViewById(R.id.my_home_name_text)).setText(mUserID);
			((TextView)findViewById(R.id.item_info_seller_info_id_text)).setText(mUserID);
			((ImageView)findViewById(R.id.my_home_sex_img)).setImageResource(infoObj.getString("sex").equals("Male") ? R.drawable.img_me_male : R.drawable.img_me_female);
			
			JSONObject locationObj = infoObj.getJSONObject("location");
			// Example: if the concatenation gives "nullnull", the label shows the not-yet-entered
			// text; any other result is shown as it is.
			String address = locationObj.getString("city") + locationObj.getString("area");
			if (address.equals("nullnull"))
				address = "还未录入地址";
			
			((TextView)findViewById(R.id.my_home_address_text)).setText(address);
			
			mImageLoader.displayImage(infoObj.getString("thumbnail"), (ImageView)findViewById(R.id.item_info_user_small_img), mHeaderImageLoaderOptions);
			mImageLoader.displayImage(infoObj.getString("thumbnail"), (ImageView)findViewById(R.id.mine_user_big_img), mHeaderImageLoaderOptions);
			
			((TextView)findViewById(R.id.my_home_deal_done_text)).setText(String.valueOf(infoObj.getInt("num_deal")));
			((TextView)findViewById(R.id.my_home_follow_num_text)).setText(String.valueOf(infoObj.getInt("num_follow")));
			mFansText = (TextView)findViewById(R.id.my_home_fans_num_text);
			mFansText.setText(String.valueOf(infoObj.getInt("num_fans")));
			
			JSONObject sellerCreaditObj = infoObj.getJSONObject("seller_info");
			
			// Rounds the average up, then hides star images from the top down. The checks are not
			// exclusive, so a low value hides every image above it. Example: 3.2 rounds to 4, so
			// only star_4 is hidden and four stars show; 0.0 gives 0 and hides all five; 4.5 gives
			// 5 and hides none.
			mSellerStarNum = (int) Math.ceil(sellerCreaditObj.getDouble("avg_star"));
			if(mSellerStarNum <= 4)
				findViewById(R.id.my_home_star_4_img).setVisibility(View.INVISIBLE);
			if(mSellerStarNum <= 3)
			{
				findViewById(R.id.my_home_star_4_img).setVisibility(View.INVISIBLE);
				findViewById(R.id.my_home_star_3_img).setVisibility(View.INVISIBLE);
			}
			if(mSellerStarNum <= 2)
			{
				findViewById(R.id.my_home_star_4_img).setVisibility(View.INVISIBLE);
				findViewById(R.id.my_home_star_3_img).setVisibility(View.INVISIBLE);
				findViewById(R.id.my_home_star_2_img).setVisibility(View.INVISIBLE);
			}
			if(mSellerStarNum <= 1)
			{
				findViewById(R.id.my_home_star_4_img).setVisibility(View.INVISIBLE);
				findViewById(R.id.my_home_star_3_img).setVisibility(View.INVISIBLE);
				findViewById(R.id.my_home_star_2_img).setVisibility(View.INVISIBLE);
				findViewById(R.id.my_home_star_1_img).setVisibility(View.INVISIBLE);
			}
			if(mSellerStarNum == 0)
			{
				findViewById(R.id.my_home_star_4_img).setVisibility(View.INVISIBLE);
				findViewById(R.id.my_home_star_3_img).setVisibility(View.INVISIBLE);
				findViewById(R.id.my_home_star_2_img).setVisibility(View.INVISIBLE);
				findViewById(R.id.my_home_star_1_img).setVisibility(View.INVISIBLE);
				findViewById(R.id.my_home_star_0_img).setVisibility(View.INVISIBLE);
			}
			
			mAvgArriveTime = sellerCreaditObj.getDouble("avg_arrive_time");
			mSellerCommentNum = sellerCreaditObj.getInt("num_submit_star");
			((TextView)findViewById(R.id.my_home_avg_arrive_time_text)).setText(String.valueOf(mAvgArriveTime));
			((TextView)findViewById(R.id.my_home_discuss_count_text)).setText(String.valueOf(mSellerCommentNum));
			
			// Read before the follow button is set up, because both its visibility and its click
			// behaviour depend on it.
			mRelation = infoObj.getInt("relation");
			
			final ImageButton followBtn = (ImageButton) findViewById(R.id.my_home_follow_btn);
			if (mRelation == 0) // 自己
			{
				followBtn.setVisibility(View.GONE);
			}
			else
			{
				View.OnClickListener relationListener = new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The request runs in the background. The button stays off until its answer is
						// shown, so a second tap acts on the new relation as before.
						followBtn.setEnabled(false);
						// The relation at tap time picks the request. onPostExecute switches on
						// the same value, because mRelation changes only in onPostExecute, after
						// the request has ended.
						new AsyncTask<String, Object, Pair<Integer, String>>()
						{
							@Override
							protected Pair<Integer, String> doInBackground(String... params)
							{
								switch (mRelation)
								{
								case 1: // 未关注
									return HttpRun.followUser(
											Preferences.getInstance().getUserID(),
											Preferences.getInstance().getSession(),
											mUserID);
								case 2: // 已关注
								case 3: // 互相关注
									return HttpRun.unFollowUser(
											Preferences.getInstance().getUserID(),
											Preferences.getInstance().getSession(),
											mUserID);
								}
								// For any value outside 1 to 3, no request is sent, null is
								// returned, and onPostExecute only re-enables the button.
								return null;
							}
							
							@Override
							protected void onPostExecute(Pair<Integer, String> resultPair)
							{
								// Re-enabled before the result is checked, so a failed request
								// still leaves the button usable for a retry.
								followBtn.setEnabled(true);
								switch (mRelation)
								{
								case 1: // 未关注
									if (resultPair == null || resultPair.first != 200)
									{
										Toast.makeText(MyHomeActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
										break;
									}
									
									try
									{
										JSONObject resultJSON = new JSONObject(resultPair.second);
										boolean isTwoWay = resultJSON.getBoolean("is_twoway");
										followBtn.setImageResource(isTwoWay ? R.drawable.button_relation_followed_each : R.drawable.button_relation_followed);
										// The fan count is kept locally: the label text is parsed
										// and stepped by one instead of being fetched again.
										// Example: a label of 12 becomes 13 after a follow, then
										// 12 again after an unfollow.
										mFansText.setText(String.valueOf(Integer.parseInt(mFansText.getText().toString()) + 1));
										// is_twoway true is stored as 3 and shown with the mutual
										// image; false is stored as 2. A body without that field
										// falls to the catch and leaves the relation at 1.
										mRelation = isTwoWay ? 3 : 2;
									}
									catch (JSONException e)
									{
										Toast.makeText(MyHomeActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
									}
									break;
								case 2: // 已关注
								case 3: // 互相关注
									if (resultPair == null || resultPair.first != 200)
									{
										Toast.makeText(MyHomeActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
										break;
									}
									
									// An unfollow needs only a 200 status; the body is not read.
									// Both 2 and 3 return to 1.
									followBtn.setImageResource(R.drawable.button_relation_follow);
									mFansText.setText(String.valueOf(Integer.parseInt(mFansText.getText().toString()) - 1));
									mRelation = 1;
									break;
								}
							}
						}.execute();
					}
				};
				
				// One fixed user ID gets no click listener, so its button shows the relation image
				// but does nothing on tap.
				followBtn.setOnClickListener(mUserID.equals("衣闺蜜官方") ? null : relationListener);
				
				// Only 2 and 3 change the image; 1 keeps the image from the layout.
				switch (mRelation)
				{
				case 2:
					followBtn.setImageResource(R.drawable.button_relation_followed);
					break;
				case 3:
					followBtn.setImageResource(R.drawable.button_relation_followed_each);
					break;
				}
			}
		}
		catch (JSONException e1)
		{
			// finish() does not end onCreate, so the tab and grid setup below still runs after
			// this dialog.
			Helper.CreateDialogWithOk(this, "登录失败", "服务器发生异常,请稍后重试");
			finish();
		}
		
		// The three tab layouts, in order: on-sale, sold, bought. mHandler compares the same IDs
		// against getSelectTab.
		RelativeLayout onsellTab = (RelativeLayout) findViewById(R.id.treasure_hot_layout);
		RelativeLayout selledTab = (RelativeLayout) findViewById(R.id.treasure_new_layout);
		RelativeLayout buyedTab = (RelativeLayout) findViewById(R.id.treasure_follow_layout);
		
		mTabListener = new OnTabClickedListener(onsellTab, selledTab, buyedTab);
		onsellTab.setOnClickListener(mTabListener);
		selledTab.setOnClickListener(mTabListener);
		buyedTab.setOnClickListener(mTabListener);

		// Each key gets a list before the grid is attached, so mItemSource is not null when the
		// adapter first counts.
		mCacheDict.put(MAP_KEY_ONSELL, new ArrayList<MyHomeActivity.GridOrderInfo>());
		mCacheDict.put(MAP_KEY_SELLED, new ArrayList<MyHomeActivity.GridOrderInfo>());
		mCacheDict.put(MAP_KEY_BUYED, new ArrayList<MyHomeActivity.GridOrderInfo>());
		
		mItemSource = mCacheDict.get(MAP_KEY_ONSELL);
		mAdapter = new MyHomeGridAdapter(this);
		GridView gView = (GridView) findViewById(R.id.my_home_gridview);
		gView.setAdapter(mAdapter);
		
		/** 在架商品 **/
		List<GridOrderInfo> itemSource = new ArrayList<MyHomeActivity.GridOrderInfo>();
		// Each tab starts with the single placeholder, so the grid shows one hidden cell until
		// real data arrives. The listener starts on the on-sale tab, so only the first of these
		// three checks matches here.
		MyHomeActivity.GridOrderInfo onsellItem = new MyHomeActivity.GridOrderInfo();
		onsellItem.guid = "";
		onsellItem.thumbnail = "";
		itemSource.add(onsellItem);
		mCacheDict.put(MAP_KEY_ONSELL, itemSource);
		if(mTabListener.getSelectTab().getId() == R.id.treasure_hot_layout)
		{
			mItemSource = itemSource;
			mAdapter.notifyDataSetChanged();
		}
		
		/** 已售商品 **/
		List<GridOrderInfo> selledItemSource = new ArrayList<MyHomeActivity.GridOrderInfo>();
		MyHomeActivity.GridOrderInfo selledItem = new MyHomeActivity.GridOrderInfo();
		selledItem.guid = "";
		selledItem.thumbnail = "";
		selledItemSource.add(selledItem);
		mCacheDict.put(MAP_KEY_SELLED, selledItemSource);
		if(mTabListener.getSelectTab().getId() == R.id.treasure_new_layout)
		{
			mItemSource = selledItemSource;
			mAdapter.notifyDataSetChanged();
		}
		
		/** 已购商品 **/
		List<GridOrderInfo> buyedItemSource = new ArrayList<MyHomeActivity.GridOrderInfo>();
		MyHomeActivity.GridOrderInfo buyedItem = new MyHomeActivity.GridOrderInfo();
		buyedItem.guid = "";
		buyedItem.thumbnail = "";
		buyedItemSource.add(buyedItem);
		mCacheDict.put(MAP_KEY_BUYED, buyedItemSource);
		if(mTabListener.getSelectTab().getId() == R.id.treasure_follow_layout)
		{
			mItemSource = buyedItemSource;
			mAdapter.notifyDataSetChanged();
		}
		
		/** 初始为Onsell **/
		mNoItemText.setVisibility(View.VISIBLE);
		// Matches the starting on-sale tab. The handler hides or rewrites the label once that list
		// loads.
		mNoItemText.setText("没有在架商品");
		
		/** 创建线程加载数据 **/
		mOnSellInfoTask = new GetOnSellInfoTask();
		// All three loads start at once, and their messages can arrive in any order. Each one
		// updates the grid only if its tab is selected at that moment.
		mOnSellInfoTask.execute(mUserID);
		
		mSelledInfoTask = new GetSelledInfoTask();
		mSelledInfoTask.execute(mUserID);
		
		mBuyedInfoTask = new GetBuyedInfoTask();
		mBuyedInfoTask.execute(mUserID);
	}
	
	/**
	 * Message codes for mHandler: one per finished load, plus one for a tab switch.
	 */
	private final int MSG_GET_ONSELL_DATA = 1;
	private final int MSG_GET_SELLED_DATA = 2;
	private final int MSG_GET_BUYED_DATA = 3;
	private final int MSG_SELECT_TAB = 4;
	
	/**
	 * Built with the no-argument constructor, so it runs on the thread that creates the activity,
	 * the UI thread from which onPostExecute and tab clicks post to it. After onCreate, every
	 * change to mItemSource and mCacheDict happens here.
	 */
	Handler mHandler = new Handler()
	{
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg)
		{
			List<GridOrderInfo> itemSource;
			
			switch(msg.what)
			{
			case MSG_GET_ONSELL_DATA:
				itemSource = (List<MyHomeActivity.GridOrderInfo>)msg.obj;
				
				// An empty result, whether from a failed request, a parse error or no items,
				// becomes the one-placeholder list, so the adapter never sees size 0.
				if (itemSource.size() == 0)
				{
					MyHomeActivity.GridOrderInfo placeholder = new MyHomeActivity.GridOrderInfo();
					placeholder.guid = "";
					placeholder.thumbnail = "";
					itemSource.add(placeholder);
				}
				// Cached even when another tab is showing, so a later switch to this tab shows it
				// without a reload.
				mCacheDict.put(MAP_KEY_ONSELL, itemSource);
				
				if(mTabListener.getSelectTab().getId() == R.id.treasure_hot_layout)
				{
					mItemSource = itemSource;
					mAdapter.notifyDataSetChanged();
					
					// Only a list that is exactly the placeholder counts as empty. A single real
					// item has a non-empty guid or thumbnail, so it hides the label.
					if(itemSource.size() == 1 && "".equals(mItemSource.get(0).guid) && "".equals(mItemSource.get(0).thumbnail))
					{
						mNoItemText.setVisibility(View.VISIBLE);
						mNoItemText.setText("没有在架商品");
					}
					else
					{
						mNoItemText.setVisibility(View.INVISIBLE);
					}
				}
				break;
			
			case MSG_GET_SELLED_DATA:
				itemSource = (List<MyHomeActivity.GridOrderInfo>)msg.obj;
				if (itemSource.size() == 0)
				{
					MyHomeActivity.GridOrderInfo placeholder = new MyHomeActivity.GridOrderInfo();
					placeholder.guid = "";
					placeholder.thumbnail = "";
					itemSource.add(placeholder);
				}
				mCacheDict.put(MAP_KEY_SELLED, itemSource);
				
				if(mTabListener.getSelectTab().getId() == R.id.treasure_new_layout)
				{
					mItemSource = itemSource;
					mAdapter.notifyDataSetChanged();
					
					if(itemSource.size() == 1 && "".equals(mItemSource.get(0).guid) && "".equals(mItemSource.get(0).thumbnail))
					{
						mNoItemText.setVisibility(View.VISIBLE);
						mNoItemText.setText("没有已售出商品");
					}
					else
					{
						mNoItemText.setVisibility(View.INVISIBLE);
					}
				}
				break;
				
			case MSG_GET_BUYED_DATA:
				itemSource = (List<MyHomeActivity.GridOrderInfo>)msg.obj;
				if (itemSource.size() == 0)
				{
					MyHomeActivity.GridOrderInfo placeholder = new MyHomeActivity.GridOrderInfo();
					placeholder.guid = "";
					placeholder.thumbnail = "";
					itemSource.add(placeholder);
				}
				mCacheDict.put(MAP_KEY_BUYED, itemSource);
				
				if(mTabListener.getSelectTab().getId() == R.id.treasure_follow_layout)
				{
					mItemSource = itemSource;
					mAdapter.notifyDataSetChanged();
					
					if(itemSource.size() == 1 && "".equals(mItemSource.get(0).guid) && "".equals(mItemSource.get(0).thumbnail))
					{
						mNoItemText.setVisibility(View.VISIBLE);
						mNoItemText.setText("没有买入商品");
					}
					else
					{
						mNoItemText.setVisibility(View.INVISIBLE);
					}
				}
				break;
				
			// Sent by OnTabClickedListener with the tab's key as obj.
			case MSG_SELECT_TAB:
				String key = (String)msg.obj;
				mItemSource = mCacheDict.get(key);
				
				// A placeholder-only cache starts a fresh load for that tab unless the previous
				// load is still running. That load's result then arrives as a data message and
				// sets the label, since the tab is now selected. A finished AsyncTask cannot be
				// executed again, so a new instance is created each time.
				if(mItemSource.size() == 1 && "".equals(mItemSource.get(0).guid) && "".equals(mItemSource.get(0).thumbnail))
				{
					if(key.equals(MAP_KEY_ONSELL))
					{
						if(mOnSellInfoTask.getStatus() != AsyncTask.Status.RUNNING)
						{
							mOnSellInfoTask = new GetOnSellInfoTask();
							mOnSellInfoTask.execute(mUserID);
						}
					}
					else if(key.equals(MAP_KEY_SELLED))
					{
						if(mSelledInfoTask.getStatus() != AsyncTask.Status.RUNNING)
						{
							mSelledInfoTask = new GetSelledInfoTask();
							mSelledInfoTask.execute(mUserID);
						}
					}
					else if(key.equals(MAP_KEY_BUYED))
					{
						if(mBuyedInfoTask.getStatus() != AsyncTask.Status.RUNNING)
						{
							mBuyedInfoTask = new GetBuyedInfoTask();
							mBuyedInfoTask.execute(mUserID);
						}
					}
				}
				else
				{
					mNoItemText.setVisibility(View.INVISIBLE);
				}
				
				// Needed in both branches, because mItemSource was replaced above.
				mAdapter.notifyDataSetChanged();
				break;
			}
		}
	};
	
	/**
	 * Loads up to six on-sale items of the user passed as the first execute argument. This
	 * endpoint answers with a bare JSON array.
	 */
	public class GetOnSellInfoTask extends AsyncTask<String, Object, List<GridOrderInfo>>
	{
		@Override
		protected List<GridOrderInfo> doInBackground(String... params)
		{
			List<GridOrderInfo> listInfo = new ArrayList<MyHomeActivity.GridOrderInfo>();
			
			Pair<Integer, String> response = HttpWork.get(UrlUtils.getOnSellUrl(params[0]), null);
			if(response == null || response.first != 200)
				return listInfo;

			try
			{
				JSONArray jArray = new JSONArray(response.second);
				// Caps the list at six entries: a 10-element array yields entries 0 to 5, and a
				// 3-element array yields all three.
				for(int i = 0; i < (jArray.length() > 6 ? 6 : jArray.length()); i++)
				{
					JSONObject jObj = jArray.getJSONObject(i);
					MyHomeActivity.GridOrderInfo info = new MyHomeActivity.GridOrderInfo();
					info.thumbnail = jObj.getString("thumbnail");
					info.guid = jObj.getString("guid");
					listInfo.add(info);
				}
			}
			catch (JSONException e)
			{
				// A parse error partway through the array keeps the entries already added, and
				// those are still shown.
				e.printStackTrace();
			}
			
			return listInfo;
		}
		
		@Override
		protected void onPostExecute(List<GridOrderInfo> result)
		{
			// Runs on the UI thread after doInBackground and hands the list to mHandler, which
			// does the caching and any grid update.
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_GET_ONSELL_DATA;
			msg.obj = result;
			mHandler.sendMessage(msg);
		}
	}
	private GetOnSellInfoTask mOnSellInfoTask;
	
	/**
	 * Same as the on-sale load, except that this endpoint wraps the array in an object under
	 * info_list.
	 */
	public class GetSelledInfoTask extends AsyncTask<String, Object, List<GridOrderInfo>>
	{
		@Override
		protected List<GridOrderInfo> doInBackground(String... params)
		{
			List<GridOrderInfo> listInfo = new ArrayList<MyHomeActivity.GridOrderInfo>();
			
			Pair<Integer, String> response = HttpWork.get(UrlUtils.getSelledUrl(params[0]), null);
			if(response == null || response.first != 200)
				return listInfo;
			
			try
			{
				JSONArray jArray = new JSONObject(response.second).getJSONArray("info_list");
				for(int i = 0; i < (jArray.length() > 6 ? 6 : jArray.length()); i++)
				{
					JSONObject jObj = jArray.getJSONObject(i);
					MyHomeActivity.GridOrderInfo info = new MyHomeActivity.GridOrderInfo();
					info.thumbnail = jObj.getString("thumbnail");
					info.guid = jObj.getString("guid");
					listInfo.add(info);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			
			return listInfo;
		}
		
		@Override
		protected void onPostExecute(List<GridOrderInfo> result)
		{
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_GET_SELLED_DATA;
			msg.obj = result;
			mHandler.sendMessage(msg);
		}
	}
	private GetSelledInfoTask mSelledInfoTask;
	
	/**
	 * Bought-items load; it parses the response the same way as the sold-items load.
	 */
	public class GetBuyedInfoTask extends AsyncTask<String, Object, List<GridOrderInfo>>
	{
		@Override
		protected List<GridOrderInfo> doInBackground(String... params)
		{
			List<GridOrderInfo> listInfo = new ArrayList<MyHomeActivity.GridOrderInfo>();

			Pair<Integer, String> response = HttpWork.get(UrlUtils.getBuyedUrl(params[0]), null);
			if(response == null || response.first != 200)
				return listInfo;
			
			try
			{
				JSONArray jArray = new JSONObject(response.second).getJSONArray("info_list");
				for(int i = 0; i < (jArray.length() > 6 ? 6 : jArray.length()); i++)
				{
					JSONObject jObj = jArray.getJSONObject(i);
					MyHomeActivity.GridOrderInfo info = new MyHomeActivity.GridOrderInfo();
					info.thumbnail = jObj.getString("thumbnail");
					info.guid = jObj.getString("guid");
					listInfo.add(info);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			
			return listInfo;
		}
		
		@Override
		protected void onPostExecute(List<GridOrderInfo> result)
		{
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_GET_BUYED_DATA;
			msg.obj = result;
			mHandler.sendMessage(msg);
		}
	}
	private GetBuyedInfoTask mBuyedInfoTask;
	
	/**
	 * Tracks which of the three tab layouts is selected, restyles them on a tap, and tells
	 * mHandler which list to show.
	 */
	class OnTabClickedListener implements View.OnClickListener 
    {
            RelativeLayout mCurTab;
            RelativeLayout mOnsellTab;
            RelativeLayout mSelledTab;
            RelativeLayout mBuyedTab;
            
            public RelativeLayout getSelectTab()
            {
                    return mCurTab;
            }
            
            public OnTabClickedListener(RelativeLayout onsell_tab, RelativeLayout selled_tab, RelativeLayout buyed_tab) 
            {
            		mOnsellTab = onsell_tab;
                    mSelledTab = selled_tab;
                    mBuyedTab = buyed_tab;
                    // Starts on the on-sale tab without posting a message, since onCreate sets up
                    // that tab's list itself.
                    mCurTab = mOnsellTab;
            }
            
            @Override
            public void onClick(View v) 
            {
                    int activeID = v.getId();
                    // Tapping the selected tab again does nothing, so it triggers no reload.
                    if(activeID == mCurTab.getId())
                            return;
                    
                    // The other tabs are turned off first, then the chosen one is turned on; only
                    // the activation posts MSG_SELECT_TAB. Any view that matches neither of the
                    // first two IDs is treated as the bought tab.
                    if(activeID == mOnsellTab.getId())
                    {
                            setBuyedTab(false);
                            setSelledTab(false);
                            setOnsellTab(true);
                    }
                    else if(activeID == mSelledTab.getId())
                    {
                            setOnsellTab(false);
                            setBuyedTab(false);
                            setSelledTab(true);
                    }
                    else
                    {
                            setOnsellTab(false);
                            setSelledTab(false);
                            setBuyedTab(true);
                    }
            }
            
            /**
             * Sets the on-sale tab's text colour and indicator image. When active, it also records
             * this tab as current and posts the on-sale key.
             */
            private void setOnsellTab(boolean isActive)
            {
                    if(isActive)
                    {
                    		mCurTab = mOnsellTab;
                    		Message msg = mHandler.obtainMessage();
            				msg.what = MSG_SELECT_TAB;
            				msg.obj = MAP_KEY_ONSELL;
            				mHandler.sendMessage(msg);
                    }
                    
                    ((TextView)mOnsellTab.findViewById(R.id.treasure_hot_text)).setTextColor(MyHomeActivity.this.getResources().getColor(isActive ? R.color.tabbar_text_selected : R.color.tabbar_text_normal));
                    mOnsellTab.findViewById(R.id.treasure_hot_img).setVisibility(isActive ? View.VISIBLE : View.INVISIBLE);
            }
            
            /**
             * Same pattern as the on-sale tab, for the sold tab and its key.
             */
            private void setSelledTab(boolean isActive)
            {
                    if(isActive)
                    {
                    		mCurTab = mSelledTab;
                    		Message msg = mHandler.obtainMessage();
            				msg.what = MSG_SELECT_TAB;
            				msg.obj = MAP_KEY_SELLED;
            				mHandler.sendMessage(msg);
                    }
                    
                    ((TextView)mSelledTab.findViewById(R.id.treasure_new_text)).setTextColor(MyHomeActivity.this.getResources().getColor(isActive ? R.color.tabbar_text_selected : R.color.tabbar_text_normal));
                    mSelledTab.findViewById(R.id.treasure_new_img).setVisibility(isActive ? View.VISIBLE : View.INVISIBLE);
            }
            
            /**
             * Same pattern as the on-sale tab, for the bought tab and its key.
             */
            private void setBuyedTab(boolean isActive)
            {
                    if(isActive)
                    {
                    		mCurTab = mBuyedTab;
                    		Message msg = mHandler.obtainMessage();
            				msg.what = MSG_SELECT_TAB;
            				msg.obj = MAP_KEY_BUYED;
            				mHandler.sendMessage(msg);
                    }
                    
                    ((TextView)mBuyedTab.findViewById(R.id.treasure_follow_text)).setTextColor(MyHomeActivity.this.getResources().getColor(isActive ? R.color.tabbar_text_selected : R.color.tabbar_text_normal));
                    mBuyedTab.findViewById(R.id.treasure_follow_img).setVisibility(isActive ? View.VISIBLE : View.INVISIBLE);
            }
    }

	/**
	 * Stores the two inputs under the keys onCreate reads. Item lists and the relation are not
	 * saved; they are loaded again after a restart.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString(PARAM_USER_JSON, mJsonData);
		savedInstanceState.putString(PARAM_USER_ID, mUserID);
	}
}
