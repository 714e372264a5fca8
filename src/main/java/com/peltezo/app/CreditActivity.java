/*
 * Shows a seller's credit page. The header fields come from the launching intent, or from saved
 * state after recreation, and the comment list is fetched in the background and shown through an
 * adapter. onCreate fills the header, hides star images according to the rating and then starts
 * GetDiscussTask. That task's onPostExecute replaces mItemSource, which DiscussAdapter reads on
 * every call, and rewrites the comment counts. Tapping a row's name or avatar opens the
 * commenter's home page; tapping its order image makes two background requests and then opens the
 * item page.
 */
package com.peltezo.app;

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

import cn.jpush.android.api.InstrumentedActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.peltezo.app.Network.HttpRun;
import com.peltezo.app.Network.HttpWork;
import com.peltezo.app.Network.UrlUtils;
import com.peltezo.app.data.Preferences;
import com.peltezo.app.item.ItemInfoActivity;
import com.peltezo.app.mine.MyHomeActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreditActivity extends InstrumentedActivity {
	/**
	 * Extra keys read from the launching intent; onSaveInstanceState and onCreate reuse the same
	 * keys for saved state.
	 */
	public static final String PARAM_SELLER_ID = "SellerID";
	public static final String PARAM_SELLER_THUNBMAIL = "SellerThunbmail";
	public static final String PARAM_SELLER_STAR = "SellerStar";
	public static final String PARAM_SELLER_COMMENT_NUM = "SellerCommentNum";
	public static final String PARAM_AVG_ARRIVE_TIME = "AvgArriveTime";

	private ImageLoader mImageLoader = ImageLoader.getInstance();
	/**
	 * Two option sets that differ only in placeholder: item images use img_item_loading and
	 * avatars use img_avatar_default. Both cache in memory and on disk.
	 */
	private DisplayImageOptions mImageLoaderOptions;
	private DisplayImageOptions mHeaderImageLoaderOptions;

	private ListView mListView = null;
	/**
	 * Replaced as a whole by GetDiscussTask.onPostExecute. The adapter reads this field on each
	 * call, not a copy, so the new list appears after notifyDataSetChanged.
	 */
	private List<SellerComment> mItemSource = new ArrayList<SellerComment>();
	private DiscussAdapter mAdapter;
	private String mSellerID;
	private String mSellerThunbnail;
	private int mSellerStarNum;
	private int mSellerCommentNum;
	private double mAvgArriveTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_credit);

		mImageLoaderOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_item_loading)
				.showImageForEmptyUri(R.drawable.img_item_loading)
				.showImageOnFail(R.drawable.img_item_loading)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		mHeaderImageLoaderOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_avatar_default)
				.showImageForEmptyUri(R.drawable.img_avatar_default)
				.showImageOnFail(R.drawable.img_avatar_default)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		// With no saved state, each value comes from the intent, and missing numbers default to 0.
		// After recreation, each value comes from the bundle written by onSaveInstanceState.
		mSellerID = savedInstanceState == null ? getIntent().getStringExtra(
				PARAM_SELLER_ID) : savedInstanceState
				.getString(PARAM_SELLER_ID);
		mSellerThunbnail = savedInstanceState == null ? getIntent()
				.getStringExtra(PARAM_SELLER_THUNBMAIL) : savedInstanceState
				.getString(PARAM_SELLER_THUNBMAIL);
		mSellerStarNum = savedInstanceState == null ? getIntent()
				.getIntExtra(PARAM_SELLER_STAR, 0) : savedInstanceState
				.getInt(PARAM_SELLER_STAR);
		mSellerCommentNum = savedInstanceState == null ? getIntent()
				.getIntExtra(PARAM_SELLER_COMMENT_NUM, 0) : savedInstanceState
				.getInt(PARAM_SELLER_COMMENT_NUM);
		mAvgArriveTime = savedInstanceState == null ? getIntent()
				.getDoubleExtra(PARAM_AVG_ARRIVE_TIME, 0) : savedInstanceState
				.getDouble(PARAM_AVG_ARRIVE_TIME);

		mImageLoader.displayImage(mSellerThunbnail,
				(ImageView) findViewById(R.id.item_info_user_small_img),
				mHeaderImageLoaderOptions);
		((TextView) findViewById(R.id.item_info_seller_info_id_text))
				.setText(mSellerID);

		((TextView) findViewById(R.id.my_home_discuss_count_text))
				.setText(String.valueOf(mSellerCommentNum));
		((TextView) findViewById(R.id.credit_selled_discuss_num_text))
				.setText(String.valueOf(mSellerCommentNum));
		((TextView) findViewById(R.id.item_info_avg_arrive_time_text))
				.setText(String.valueOf(mAvgArriveTime));

		// Star images 0 to 4 are only ever hidden here, never made visible. A rating of N leaves
		// images 0 to N-1 alone. For example, 3 passes the <=4 and <=3 checks, so images 4 and 3
		// are hidden. The checks overlap, so hiding the same image twice does no harm.
		if ((int) Math.ceil(mSellerStarNum) <= 4) {
			findViewById(R.id.credit_star_4_img).setVisibility(View.INVISIBLE);
		}
		if ((int) Math.ceil(mSellerStarNum) <= 3) {
			findViewById(R.id.credit_star_4_img).setVisibility(View.INVISIBLE);
			findViewById(R.id.credit_star_3_img).setVisibility(View.INVISIBLE);
		}
		if ((int) Math.ceil(mSellerStarNum) <= 2) {
			findViewById(R.id.credit_star_4_img).setVisibility(View.INVISIBLE);
			findViewById(R.id.credit_star_3_img).setVisibility(View.INVISIBLE);
			findViewById(R.id.credit_star_2_img).setVisibility(View.INVISIBLE);
		}
		if ((int) Math.ceil(mSellerStarNum) <= 1) {
			findViewById(R.id.credit_star_4_img).setVisibility(View.INVISIBLE);
			findViewById(R.id.credit_star_3_img).setVisibility(View.INVISIBLE);
			findViewById(R.id.credit_star_2_img).setVisibility(View.INVISIBLE);
			findViewById(R.id.credit_star_1_img).setVisibility(View.INVISIBLE);
		}
		if ((int) Math.ceil(mSellerStarNum) == 0) {
			findViewById(R.id.credit_star_4_img).setVisibility(View.INVISIBLE);
			findViewById(R.id.credit_star_3_img).setVisibility(View.INVISIBLE);
			findViewById(R.id.credit_star_2_img).setVisibility(View.INVISIBLE);
			findViewById(R.id.credit_star_1_img).setVisibility(View.INVISIBLE);
			findViewById(R.id.credit_star_0_img).setVisibility(View.INVISIBLE);
		}

		ImageButton returnBtn = (ImageButton) findViewById(R.id.credit_back_btn);
		returnBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});

		mListView = (ListView) findViewById(R.id.item_discuss_list);
		mAdapter = new DiscussAdapter(this);
		mListView.setAdapter(mAdapter);

		// Started last so that mAdapter already exists when onPostExecute notifies it.
		GetDiscussTask t = new GetDiscussTask();
		t.execute();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString(PARAM_SELLER_ID, mSellerID);
		savedInstanceState.putString(PARAM_SELLER_THUNBMAIL, mSellerThunbnail);
		savedInstanceState.putInt(PARAM_SELLER_STAR, mSellerStarNum);
		savedInstanceState.putInt(PARAM_SELLER_COMMENT_NUM, mSellerCommentNum);
		savedInstanceState.putDouble(PARAM_AVG_ARRIVE_TIME, mAvgArriveTime);
	}

	/**
	 * Downloads the comments for mSellerID and parses the body, a JSON array of objects, into
	 * SellerComment entries.
	 */
	public class GetDiscussTask extends
			AsyncTask<String, Object, List<SellerComment>> {
		@Override
		protected List<SellerComment> doInBackground(String... objects) {
			List<SellerComment> result = new ArrayList<SellerComment>();

			String url = UrlUtils.getSellerCommentUrl(mSellerID);
			Pair<Integer, String> s = HttpWork.get(url, null);

			// A null response or a non-200 status returns an empty list rather than reporting an
			// error.
			if (s == null || s.first != 200) {
			} else {
				// A JSONException stops parsing but keeps the entries already added. For example,
				// if the third object lacks "guid", the first two comments are returned.
				try {
					JSONArray commentArray = new JSONArray(s.second);
					int length = commentArray.length();
					for (int i = 0; i < length; ++i) {
						JSONObject jobj = commentArray.getJSONObject(i);
						SellerComment sc = new SellerComment();
						sc.ID = jobj.getString("ID");
						sc.thumbnail = jobj.getString("thumbnail");
						sc.guid = jobj.getString("guid");
						sc.order_thumbnail = jobj.getString("order_thumbnail");
						sc.message = jobj.getString("message");
						// Ratings arrive as doubles and are rounded up, so 3.2 becomes 4 stars in
						// the row.
						sc.star = (int) Math.ceil(jobj.getDouble("star"));
						sc.create_time = jobj.getLong("create_time");

						result.add(sc);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(List<SellerComment> result) {
			// Runs on the main thread after doInBackground returns. The counts that onCreate set
			// from the intent are replaced by the number of fetched comments, so a failed fetch
			// shows 0.
			CreditActivity.this.mItemSource = result;
			CreditActivity.this.mAdapter.notifyDataSetChanged();
			CreditActivity.this.mSellerCommentNum = result.size();
			((TextView) findViewById(R.id.my_home_discuss_count_text))
					.setText(String.valueOf(mSellerCommentNum));
			((TextView) findViewById(R.id.credit_selled_discuss_num_text))
					.setText(String.valueOf(mSellerCommentNum));

		}
	}

	/**
	 * One parsed comment. ID identifies the commenter, and guid is passed to HttpReqTask as the
	 * order to fetch.
	 */
	class SellerComment {
		public String ID;
		public String thumbnail;
		public String guid;
		public String order_thumbnail;
		public String message;
		public int star;
		public long create_time;
	}

	/**
	 * Sends a GET for the order info of objects[0]. When the user ID from Preferences is null or
	 * empty, the request goes out with no header map; otherwise the user ID is sent in an "ID"
	 * header. Callers treat a null result or a non-200 status as failure.
	 */
	public class HttpReqTask extends AsyncTask<String, Object, Pair<Integer, String>> {
		@Override
		protected Pair<Integer, String> doInBackground(String... objects) {
			String url;
			String userID = Preferences.getInstance().getUserID();
			boolean isGuest = userID == null || userID.equals("");
			HashMap<String, String> header = null;
			if (!isGuest) {
				header = new HashMap<String, String>();
				header.put("ID", userID);
			}

			url = UrlUtils.getOrderInfoUrl(objects[0]);

			return HttpWork.get(url, isGuest ? null : header);
		}
	}

	/**
	 * Binds the entries of mItemSource to listview_item_selled_discuss rows and reuses inflated
	 * rows through a Holder kept in each view's tag.
	 */
	public class DiscussAdapter extends BaseAdapter {
		private Context context = null;
		private LayoutInflater inflater = null;

		public DiscussAdapter(Context context) {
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
			// Only newly inflated rows look up their child views; recycled rows take the Holder
			// stored in their tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listview_item_selled_discuss,
						null);
				holder = new Holder();
				holder.mIDText = (TextView) convertView
						.findViewById(R.id.item_selled_discuss_id_text);
				holder.mContentText = (TextView) convertView
						.findViewById(R.id.item_selled_discuss_content_text);
				holder.mHeadImg = (ImageView) convertView
						.findViewById(R.id.item_info_user_small_img);
				holder.mOrderImg = (ImageView) convertView
						.findViewById(R.id.item_selled_discuss_order_img);

				// Holder names count from 1 while layout ids count from 0, so mStart1Img is
				// credit_star_0_img.
				holder.mStart1Img = (ImageView) convertView
						.findViewById(R.id.credit_star_0_img);
				holder.mStart2Img = (ImageView) convertView
						.findViewById(R.id.credit_star_1_img);
				holder.mStart3Img = (ImageView) convertView
						.findViewById(R.id.credit_star_2_img);
				holder.mStart4Img = (ImageView) convertView
						.findViewById(R.id.credit_star_3_img);
				holder.mStart5Img = (ImageView) convertView
						.findViewById(R.id.credit_star_4_img);

				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			final SellerComment mItemData = mItemSource
					.get(position);

			// Recycled rows may have stars hidden, so each star is set either way
			int starNum = mItemData.star;
			// For example, a star value of 2 keeps mStart1Img and mStart2Img visible and hides the
			// other three, while 0 hides all five.
			if (starNum <= 4) {
				holder.mStart5Img.setVisibility(View.INVISIBLE);
			} else {
				holder.mStart5Img.setVisibility(View.VISIBLE);
			}
			if (starNum <= 3) {
				holder.mStart4Img.setVisibility(View.INVISIBLE);
			} else {
				holder.mStart4Img.setVisibility(View.VISIBLE);
			}
			if (starNum <= 2) {
				holder.mStart3Img.setVisibility(View.INVISIBLE);
			} else {
				holder.mStart3Img.setVisibility(View.VISIBLE);
			}
			if (starNum <= 1) {
				holder.mStart2Img.setVisibility(View.INVISIBLE);
			} else {
				holder.mStart2Img.setVisibility(View.VISIBLE);
			}
			if (starNum == 0) {
				holder.mStart1Img.setVisibility(View.INVISIBLE);
			} else {
				holder.mStart1Img.setVisibility(View.VISIBLE);
			}
			holder.mIDText.setText(mItemData.ID);
			holder.mContentText.setText(mItemData.message);

			mImageLoader.displayImage(mItemData.thumbnail, holder.mHeadImg,
					mHeaderImageLoaderOptions);
			mImageLoader.displayImage(mItemData.order_thumbnail,
					holder.mOrderImg, mImageLoaderOptions);

			// Listeners are rebuilt on every bind, so a recycled row acts on the entry at its
			// current position and not on the one it showed before.
			View.OnClickListener toUserInfoListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Looks up the commenter with the current user's ID. A null or empty result
					// shows a network-error toast instead of opening MyHomeActivity.
					String uInfo = HttpRun.getUserInfo(mItemData.ID,
							Preferences.getInstance().getUserID());
					if (uInfo == null || uInfo.equals("")) {
						Toast.makeText(CreditActivity.this, "网络异常,请稍后重试",
								Toast.LENGTH_SHORT).show();
					} else {
						// MyHomeActivity receives the commenter's ID and the raw user-info JSON.
						Intent intent = new Intent();
						intent.putExtra("userID", mItemData.ID);
						intent.putExtra("userInfoJson", uInfo);
						intent.setClass(CreditActivity.this,
								MyHomeActivity.class);
						startActivity(intent);
					}
				}
			};

			holder.mIDText.setOnClickListener(toUserInfoListener);
			holder.mHeadImg.setOnClickListener(toUserInfoListener);

			// Fetches the order, then info for this page's seller, not the commenter, off the main
			// thread. Both must succeed to open the item page. A failed request leaves s or uInfo
			// null, which leads to the error toast.
			View.OnClickListener toOrderInfoListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The comment's guid becomes objects[0], the order id used by HttpReqTask.
					new HttpReqTask() {
						private String uInfo;

						@Override
						protected Pair<Integer, String> doInBackground(String... objects) {
							// super sends the order request first, then the seller lookup runs on
							// the same background thread. uInfo is read in onPostExecute only
							// after doInBackground has finished.
							Pair<Integer, String> s = super.doInBackground(objects);
							uInfo = HttpRun.getUserInfo(mSellerID,
									Preferences.getInstance().getUserID());
							return s;
						}

						@Override
						protected void onPostExecute(Pair<Integer, String> s) {
							if (s == null || s.first != 200 || uInfo == null
									|| uInfo.equals("")) {
								Toast.makeText(CreditActivity.this, "网络异常,请稍后重试",
										Toast.LENGTH_SHORT).show();
							} else {
								ItemInfoActivity.toActivity(CreditActivity.this,
										s.second, uInfo);
							}
						}
					}.execute(mItemData.guid);
				}
			};

			holder.mOrderImg.setOnClickListener(toOrderInfoListener);
			return convertView;
		}

		/**
		 * Holds a row's child views so that recycled rows skip findViewById.
		 */
		private class Holder {
			TextView mIDText;
			TextView mContentText;
			ImageView mHeadImg;
			ImageView mOrderImg;
			ImageView mStart1Img;
			ImageView mStart2Img;
			ImageView mStart3Img;
			ImageView mStart4Img;
			ImageView mStart5Img;
		}

	}
}
