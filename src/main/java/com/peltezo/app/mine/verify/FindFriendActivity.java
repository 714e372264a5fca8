/*
 * Shows the accounts the server matched from a list of phone contacts or social-network friends,
 * and lets the user follow, unfollow or open each one. The find type and two parallel lists, the
 * search strings and their display names, come from the intent or the saved state. FindFriendsTask
 * posts the type and the search strings as JSON and turns the reply into FindFriendInfo rows. It
 * then swaps those rows into mItemSource, which FindFriendAdapter reads. Each row's follow button
 * sends a follow or unfollow request based on the row's relation and stores the new relation from
 * the reply.
 */
package com.peltezo.app.mine.verify;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.peltezo.app.Network.HttpRun;
import com.peltezo.app.Network.HttpWork;
import com.peltezo.app.Network.UrlUtils;
import com.peltezo.app.R;
import com.peltezo.app.data.Preferences;
import com.peltezo.app.mine.MyHomeActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindFriendActivity extends Activity {
	/**
	 * Keys shared by the intent extras and the saved state; the type is 1 for phone, 2 for sina
	 * and 3 for qq, matching the type string FindFriendsTask sends.
	 */
	public static String PARAM_FIND_TYPE = "ParamFindType";
	public static String PARAM_FIND_FIND_ARRAY = "ParamFindArray";
	public static String PARAM_FIND_NAME_ARRAY = "ParamNameArray";
	
	private DisplayImageOptions mHeaderImageLoaderOptions;
	private ImageLoader mImageLoader = ImageLoader.getInstance();
	private ListView mListView = null;
	private FindFriendAdapter mAdapter;
	private List<FindFriendInfo> mItemSource = new ArrayList<FindFriendActivity.FindFriendInfo>();
	
	private int mFindType;
	private ArrayList<String> mFindArray;
	private ArrayList<String> mNameArray;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_friend);
		
		// Avatars show the default image while loading, for an empty URI and on failure, are
		// cached in memory and on disk, and decode as RGB_565, which takes 2 bytes per pixel
		// instead of 4.
		mHeaderImageLoaderOptions =  new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.img_avatar_default)
        .showImageForEmptyUri(R.drawable.img_avatar_default)
        .showImageOnFail(R.drawable.img_avatar_default)
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .considerExifParams(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build();
		
		// A restored state wins over the intent, so a recreated activity keeps the same search;
		// with no type extra the page searches phone contacts (1). The adapter looks up names in
		// mNameArray by positions found in mFindArray, so the caller must pass both lists with the
		// same length and order.
		mFindType = savedInstanceState == null ? getIntent().getIntExtra(PARAM_FIND_TYPE, 1) : savedInstanceState.getInt(PARAM_FIND_TYPE);
		mFindArray = savedInstanceState == null ? getIntent().getStringArrayListExtra(PARAM_FIND_FIND_ARRAY) : savedInstanceState.getStringArrayList(PARAM_FIND_FIND_ARRAY);
		mNameArray = savedInstanceState == null ? getIntent().getStringArrayListExtra(PARAM_FIND_NAME_ARRAY) : savedInstanceState.getStringArrayList(PARAM_FIND_NAME_ARRAY);
		
		mListView = (ListView) findViewById(R.id.item_discuss_list);
		mAdapter = new FindFriendAdapter(this);
		mListView.setAdapter(mAdapter);
		FindFriendsTask t = new FindFriendsTask();
		t.execute();
		
		findViewById(R.id.find_friend_back_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				FindFriendActivity.this.finish();
			}
		});
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt(PARAM_FIND_TYPE, mFindType);
		savedInstanceState.putStringArrayList(PARAM_FIND_FIND_ARRAY, mFindArray);
		savedInstanceState.putStringArrayList(PARAM_FIND_NAME_ARRAY, mNameArray);
	}
	
	public class FindFriendAdapter extends BaseAdapter {

		private Context context = null;
		private LayoutInflater inflater = null;

		public FindFriendAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mItemSource.size();
		}

		@Override
		public Object getItem(int position) {
			return mItemSource.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Holder holder;
			final View layout;

			// Rows are recycled: a new row gets a Holder stored as its tag, a reused row returns
			// its Holder, and every field below is set again for the current item.
			if (convertView == null) {
				layout = inflater.inflate(R.layout.listview_item_find_friend, null);
				iniLayout(holder = new Holder(), layout);
				convertView = layout;
			} else {
				holder = (Holder) convertView.getTag();
				layout = convertView;
			}

			final FindFriendInfo mItemData = mItemSource.get(position);
			holder.mIDText.setText(mItemData.ID);
			
			// The row's name is found by matching the server's findStr against the strings that
			// were sent. A findStr equal to the third entry of mFindArray gives index 2 and shows
			// the third name. findStr must therefore be present in mFindArray.
			int i = mFindArray.indexOf(mItemData.findStr);
			if (mFindType == 1) {
				holder.mMapText.setText(String.format("手机联系人：%s", mNameArray.get(i)));
			} else if(mFindType == 2) {
				holder.mMapText.setText(String.format("新浪微博好友：%s", mNameArray.get(i)));
			} else if(mFindType == 3) {
				holder.mMapText.setText(String.format("QQ空间好友：%s", mNameArray.get(i)));
			}
			
			
			// The loader fetches the thumbnail in the background into this row's ImageView, using
			// the options built in onCreate.
			mImageLoader.displayImage(mItemData.thumbnail, holder.mHeadImg, mHeaderImageLoaderOptions);
			
			holder.mLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					String id = mItemData.ID;
					
					// The profile is fetched off the main thread and opened when it arrives.
					new AsyncTask<String, Object, String>() {
						@Override
						protected String doInBackground(String... params) {
							return HttpRun.getUserInfo(id, Preferences.getInstance().getUserID());
						}

						@Override
						protected void onPostExecute(String uInfo) {
							if (null == uInfo || uInfo.equals("")) {
								Toast.makeText(FindFriendActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
							} else {
								Intent intent = new Intent();
								intent.putExtra("userID", id);
								intent.putExtra("userInfoJson", uInfo);
								intent.setClass(FindFriendActivity.this, MyHomeActivity.class);
								FindFriendActivity.this.startActivity(intent);
							}
						}
					}.execute();
				}
			});
			//followBtn
			if (0 == mItemData.relation) {
				holder.mFollowBtn.setVisibility(View.GONE);
			} else {
				// A recycled row may come from a hidden or followed one: every relation sets both.
				holder.mFollowBtn.setVisibility(View.VISIBLE);
				View.OnClickListener followBtnListener = new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						// The relation is read at tap time, not at bind time, so after a
						// successful follow the same button's next tap unfollows. Relation values
						// other than 1, 2 and 3 match no case, and the tap sends nothing.
						switch (mItemData.relation) {
						case 1:
							// Both requests run off the main thread; their replies are handled when
							// they arrive.
							new AsyncTask<String, Object, Pair<Integer, String>>() {
								@Override
								protected Pair<Integer, String> doInBackground(String... params) {
									return HttpRun.followUser(Preferences.getInstance().getUserID(), 
											Preferences.getInstance().getSession(), mItemData.ID);
								}

								@Override
								protected void onPostExecute(Pair<Integer, String> resultPair) {
									// The first element of the pair is compared with 200; any
									// other value, or no pair at all, counts as a failure and
									// leaves the relation unchanged.
									if (null == resultPair || resultPair.first.intValue() != 200) {
										Toast.makeText(FindFriendActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
									} else {
										try {
											// is_twoway true gives relation 3 and the
											// followed_each image, false gives 2; a reply without
											// that key shows the error toast and keeps relation 1.
											boolean isTwoWay = new JSONObject(resultPair.second).getBoolean("is_twoway");
											holder.mFollowBtn.setImageResource(isTwoWay ? R.drawable.button_relation_followed_each
													: R.drawable.button_relation_followed);
											mItemData.relation = isTwoWay ? 3 : 2;
										} catch (JSONException e) {
											Toast.makeText(FindFriendActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
										}
									}
								}
							}.execute();
							break;
						case 2:
						case 3:
							new AsyncTask<String, Object, Pair<Integer, String>>() {
								@Override
								protected Pair<Integer, String> doInBackground(String... params) {
									return HttpRun.unFollowUser(Preferences.getInstance().getUserID(), 
											Preferences.getInstance().getSession(), mItemData.ID);
								}

								@Override
								protected void onPostExecute(Pair<Integer, String> resultPair) {
									if (null == resultPair || resultPair.first.intValue() != 200) {
										Toast.makeText(FindFriendActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
									} else {
										holder.mFollowBtn.setImageResource(R.drawable.button_relation_follow);
										// Unfollowing from either 2 or 3 returns the row to 1, so
										// its next tap follows again.
										mItemData.relation = 1;
									}
								}
							}.execute();
							break;
						}
						
					}
				};
				
				holder.mFollowBtn.setOnClickListener(followBtnListener);
				
				// Picks the image for the stored relation; 1 and any value outside 0 to 3 show the
				// follow image.
				if (2 == mItemData.relation) {
					holder.mFollowBtn.setImageResource(R.drawable.button_relation_followed);
				} else if (3 == mItemData.relation) {
					holder.mFollowBtn.setImageResource(R.drawable.button_relation_followed_each);
				} else {
					holder.mFollowBtn.setImageResource(R.drawable.button_relation_follow);
				}
			}
			
			return convertView;
		}

		private class Holder {
			TextView mIDText;
			TextView mMapText;
			ImageView mHeadImg;
			ImageButton mFollowBtn;
			View mLayout;
		}
		
		private void iniLayout(Holder holder, View layout) {
			holder.mIDText = (TextView)layout.findViewById(R.id.find_friend_id_text);
			holder.mMapText = (TextView)layout.findViewById(R.id.find_friend_id_map_text);
			holder.mHeadImg = (ImageView)layout.findViewById(R.id.find_friend_head_img);
			holder.mFollowBtn = (ImageButton)layout.findViewById(R.id.find_friend_follow_btn);
			holder.mLayout = layout;

			layout.setTag(holder);
		}
	}
	
	/**
	 * One matched account. findStr is the phone number or uid the server matched, and ID and
	 * thumbnail name and picture the account. relation 0 hides the follow button, and 1, 2 and 3
	 * select the follow, followed and followed_each images.
	 */
	class FindFriendInfo {
		String ID;
		String thumbnail;
		String findStr;
		int relation;
	}
	
	public class FindFriendsTask extends AsyncTask<String, Object, List<FindFriendInfo>> {

		@Override
		protected List<FindFriendInfo> doInBackground(String... params) {
			
			List<FindFriendInfo> result = new ArrayList<FindFriendInfo>();
			
			String url;
			// Type 1 uses the phone URL and every other type the social URL, though types outside
			// 1 to 3 return the empty list before any request.
			if(mFindType == 1) {
				url = UrlUtils.getFindFriendsByPhoneUrl(Preferences.getInstance().getUserID());
			} else {
				url = UrlUtils.getFindFriendsBySocialUrl(Preferences.getInstance().getUserID());
			}
			
			PostObj obj = new PostObj();
			if (mFindType == 1) {
				obj.type = "phone";
			} else if(mFindType == 2) {
				obj.type = "sina";
			} else if(mFindType == 3) {
				obj.type = "qq";
			} else {
				return result;
			}
			obj.info_list = mFindArray;

			// Gson writes the public fields by name, giving a body with the keys info_list and
			// type.
			Gson gson = new Gson();  
			String json = gson.toJson(obj);
			Pair<Integer, String> response = HttpWork.post(url, null, json, HttpWork.JSON);
			
			// When the request fails, the empty list is returned. If parsing fails partway, the
			// rows read before the bad element stay in the result.
			if (null != response && response.first.intValue() == 200) {
				// json to data
				try {
					JSONArray jArray = new JSONArray(response.second);
					int length = jArray.length();
					for(int i = 0; i < length; i++) {
						JSONObject jobj = jArray.getJSONObject(i);
						FindFriendInfo info = new FindFriendInfo();
						if(mFindType == 1) {
							// Phone matches are read as a number and turned back into digits, so
							// they match mFindArray only when the sent strings are plain digit
							// strings with no leading zeros.
							info.findStr = String.valueOf(jobj.getLong("phone"));
						} else {
							info.findStr = jobj.getString("uid");
						}
						info.ID = jobj.getString("ID");
						info.thumbnail = jobj.getString("thumbnail");
						info.relation = jobj.getInt("relation");
						result.add(info);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(List<FindFriendInfo> infos) {
			// This runs on the main thread, so swapping the list and notifying the adapter
			// together keeps getCount and getView reading the same list.
			mItemSource = infos;
			mAdapter.notifyDataSetChanged();
		}
		
	}
	
	class PostObj {
		public List<String> info_list;
		public String type;
	}
}
