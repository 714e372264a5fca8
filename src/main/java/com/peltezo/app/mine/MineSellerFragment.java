/*
 * Shows a paged list of orders, fetched for the current user ID, in an XListView with
 * pull-to-refresh and pull-to-load-more. AddItemToContainer starts a ContentTask, which requests
 * one page with a Page header, parses the JSON reply into SellerInfo objects and hands the list to
 * mHandler on the UI thread. The handler clears or extends mDataSourceList, which StaggeredAdapter
 * holds by reference, and turns load-more on or off from currentPage and mTotalPage. Each row is
 * drawn from its cur_status, and its action buttons open confirmation dialogs that call HttpRun
 * and, on success, change cur_status locally and redraw.
 */
package com.peltezo.app.mine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class MineSellerFragment extends Fragment implements XListView.IXListViewListener {
	/**
	 * Message codes for mHandler. MSG_LOAD_END carries a finished task's list and its type in
	 * arg1, and MSG_REFLASH_DATA_TO_TOP carries a refresh result to be put into the emptied list.
	 */
	private static final int MSG_LOAD_END = 1;
	private static final int MSG_REFLASH_DATA_TO_TOP = 2;

	/**
	 * The one list behind the adapter. StaggeredAdapter keeps this same object, so its clear and
	 * add methods change this list.
	 */
	LinkedList<SellerInfo> mDataSourceList = new LinkedList<SellerInfo>();

	private StaggeredAdapter mAdapter;
	private XListView mAdapterView;

	private DisplayImageOptions mImageLoaderOptions;
	private ImageLoader mImageLoader = ImageLoader.getInstance();

	/**
	 * currentPage is the last page requested, 0 before any load. mTotalPage is overwritten by
	 * total_page from each parsed reply and is compared with currentPage to decide whether
	 * load-more stays enabled.
	 */
	private int currentPage = 0;
	private int mTotalPage = 1;

	/**
	 * These first tasks are never executed. They give the status checks in AddItemToContainer a
	 * task that is not RUNNING before the first real load.
	 */
	private ContentTask mReflashTask = new ContentTask(getActivity(), 1);
	private ContentTask mGetMoreTask = new ContentTask(getActivity(), 2);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImageLoaderOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_avatar_official)
				.showImageForEmptyUri(R.drawable.img_avatar_official)
				.showImageOnFail(R.drawable.img_avatar_official).cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Load-more starts disabled. The first load below is a type 2 load-more: currentPage goes
		// from 0 to 1, and the handler enables load-more only if the server reports more than one
		// page.
		View v = inflater.inflate(R.layout.fragment_mine_buyer, container, false);
		mAdapterView = (XListView) v.findViewById(R.id.list);
		mAdapterView.setXListViewListener(this);
		mAdapterView.setPullLoadEnable(false);
		mAdapter = new StaggeredAdapter(mDataSourceList);
		mAdapterView.setAdapter(mAdapter);
		AddItemToContainer(2);
		return v;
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
	 * 数据添加到container里面
	 * 
	 * @param type
	 *            1 刷新 2 加载更多
	 */
	@SuppressWarnings("unchecked")
	private void AddItemToContainer(int type) {
		// Each type checks only its own task, so a refresh can start while a load-more is still
		// running. A new AsyncTask is made each time because one instance can be executed only
		// once.
		if (type == 2) {
			if (mGetMoreTask.getStatus() != AsyncTask.Status.RUNNING) {
				// The page is advanced before the request. If it fails, the task steps currentPage
				// back itself.
				currentPage++;
				mGetMoreTask = new ContentTask(getActivity(), 2);
				mGetMoreTask.execute(String.valueOf(currentPage));
			}
		} else {
			if (mReflashTask.getStatus() != AsyncTask.Status.RUNNING) {
				// A refresh restarts paging at page 1. mTotalPage is set back to 1 until the reply
				// brings the real count.
				currentPage = 1;
				mTotalPage = 1;
				mReflashTask = new ContentTask(getActivity(), 1);
				mReflashTask.execute(String.valueOf(currentPage));
			}
		}
	}

	// 1.刷新 2.获取更多
	private class ContentTask extends AsyncTask<String, Integer, List<SellerInfo>> {

		/**
		 * mType is 1 for refresh and 2 for load-more. It decides whether a failure steps
		 * currentPage back and how the handler merges the result.
		 */
		private Context mContext;
		private int mType = 1;

		public ContentTask(Context context, int type) {
			mContext = context;
			mType = type;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected List<SellerInfo> doInBackground(String... params) {
			List<SellerInfo> infoList = new ArrayList<SellerInfo>();
			String js = "";
			// With no connection no request is made and js stays empty. new JSONObject("") then
			// throws JSONException below, so the task returns an empty list and a load-more steps
			// currentPage back.
			if (Helper.checkConnection(mContext)) {
				try {
					HashMap<String, String> headerMap = new HashMap<String, String>();
					// The page number travels in the Page header rather than the URL. It is the
					// execute() argument, the currentPage that AddItemToContainer set for this task.
					headerMap.put("Page", params[0]);
					Pair<Integer, String> response = HttpWork.get(
							UrlUtils.getSelledUrl(Preferences.getInstance().getUserID()),
							headerMap);
					// A null response is treated like a network error, so it takes the same path
					// of an empty list and a step back.
					if (response == null) {
						throw new IOException();
					}

					js = response.second;
				} catch (IOException e) {
					Log.e("IOException is : ", e.toString());
					e.printStackTrace();
					// A failed load-more steps currentPage back, so the next one asks for this page
					// again.
					if (mType == 2) {
						currentPage--;
					}
					return infoList;
				}
			}

			// The reply must be an object with total_page and an info_list array. Each entry needs
			// every key read below, or a JSONException stops parsing. Entries parsed before the
			// error stay in infoList and are still returned.
			if (js != null) {
				try {
					JSONObject listOrderObj = new JSONObject(js);
					mTotalPage = listOrderObj.getInt("total_page");
					JSONArray infoJArray = listOrderObj.getJSONArray("info_list");
					for (int i = 0; i < infoJArray.length(); i++) {
						JSONObject jb = infoJArray.getJSONObject(i);

						SellerInfo info = new SellerInfo();
						info.guid = jb.getString("guid");
						info.pay_guid = jb.getString("pay_guid");
						// The seller field is filled from the JSON key buyer. The row shows this
						// value and uses it to open that user's page.
						info.seller = jb.getString("buyer");
						info.title = jb.getString("title");
						info.thumbnail = jb.getString("thumbnail");
						info.cur_status = jb.getInt("cur_status");
						info.is_buyer_comment = jb.getBoolean("is_buyer_comment");
						info.deadline = jb.getLong("deadline");
						info.price = jb.getInt("price");

						JSONArray tagsArray = jb.getJSONArray("tags");
						int tagsArrayLength = tagsArray.length();
						// Only the first three tags are kept. When fewer are sent, the remaining
						// tag fields stay null and their layouts are hidden.
						if (tagsArrayLength >= 1) {
							info.tag1 = tagsArray.getString(0);
						}

						if (tagsArrayLength >= 2) {
							info.tag2 = tagsArray.getString(1);
						}

						if (tagsArrayLength >= 3) {
							info.tag3 = tagsArray.getString(2);
						}

						infoList.add(info);
					}

				} catch (JSONException e) {
					e.printStackTrace();
					// Even when part of a page was parsed, a load-more failure steps currentPage
					// back, so the next load-more asks for this page again.
					if (mType == 2) {
						currentPage--;
					}
				}
			}

			return infoList;
		}

		@Override
		protected void onPostExecute(List<SellerInfo> result) {
			// onPostExecute runs on the UI thread. The result is still passed through mHandler,
			// with the task type in arg1, so that every list change happens in handleMessage.
			if (!isCancelled()) {
				Message msg = mHandler.obtainMessage();
				msg.what = MSG_LOAD_END;
				msg.obj = result;
				msg.arg1 = mType;
				mHandler.sendMessage(msg);
			}
		}
	}

	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case MSG_LOAD_END:
					@SuppressWarnings("unchecked")
					int type = msg.arg1;
					List<SellerInfo> result = (List<SellerInfo>) msg.obj;

					// A refresh clears the list and redraws at once, then posts a second message.
					// The new items are added when that message is handled.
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
						// Worked example with total_page 3. After page 1 load-more is off,
						// currentPage is 1 and 3 is greater than 1, so it is enabled. After page
						// 3, 3 >= 3, so it is disabled again.
						if (isPullLoadEnable && currentPage >= mTotalPage) {
							mAdapterView.setPullLoadEnable(false);
						} else if (!isPullLoadEnable && currentPage == 1
								&& mTotalPage > 1) {
							mAdapterView.setPullLoadEnable(true);
						}
					}

					break;
				case MSG_REFLASH_DATA_TO_TOP:
					List<SellerInfo> result2 = (List<SellerInfo>) msg.obj;

					// addItemTop appends like addItemLast. The list was just cleared, so the
					// refreshed page keeps the server's order.
					mAdapter.addItemTop(result2);
					mAdapter.notifyDataSetChanged();
					mAdapterView.stopRefresh();

					boolean isPullLoadEnable = mAdapterView.getPullLoadEnable();
					// After a refresh currentPage is 1, so load-more is turned off for a single
					// page and turned on when the server reports more pages.
					if (isPullLoadEnable && currentPage >= mTotalPage) {
						mAdapterView.setPullLoadEnable(false);
					} else if (!isPullLoadEnable && currentPage == 1
							&& mTotalPage > 1) {
						mAdapterView.setPullLoadEnable(true);
					}

					break;
				default:
					break;
			}
		}

	};

	// 列表的布局和数据填充工作
	public class StaggeredAdapter extends BaseAdapter {
		/**
		 * mInfos is the fragment's mDataSourceList object, not a copy.
		 */
		private LinkedList<SellerInfo> mInfos;
		private LayoutInflater mLayoutInflator;

		public StaggeredAdapter(LinkedList<SellerInfo> dataSourceList) {
			mInfos = dataSourceList;
			mLayoutInflator = LayoutInflater.from(getActivity());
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
			// The position is used as the id, so ids are not tied to a specific order once the
			// list is cleared or changed.
			return i;
		}

		public void addItemLast(List<SellerInfo> datas) {
			mInfos.addAll(datas);
		}

		public void clearItem() {
			mInfos.clear();
		}

		public void addItemTop(List<SellerInfo> datas) {
			mInfos.addAll(datas);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Views are recycled. A ViewHolder is built only for a new view, and every field below
			// is set again on each call, so a reused row keeps nothing from its previous item.
			if (convertView == null) {
				convertView = mLayoutInflator
						.inflate(R.layout.listview_item_seller, null);

				ViewHolder holder = new ViewHolder();

				holder.mImg = (ImageView) convertView
						.findViewById(R.id.buyer_item_img);

				holder.mBuyerIDText = (TextView) convertView
						.findViewById(R.id.item_buyer_id_text);

				holder.mCategoryText = (TextView) convertView
						.findViewById(R.id.buyer_item_text);

				holder.mPriceText = (TextView) convertView
						.findViewById(R.id.buyer_item_price_text);

				holder.mTag1Layout = (LinearLayout) convertView
						.findViewById(R.id.waterfall_item_tag1_layout);

				holder.mTag1Text = (TextView) convertView
						.findViewById(R.id.waterfall_item_tag1_text);

				holder.mTag2Layout = (LinearLayout) convertView
						.findViewById(R.id.waterfall_item_tag2_layout);

				holder.mTag2Text = (TextView) convertView
						.findViewById(R.id.waterfall_item_tag2_text);

				holder.mTag3Layout = (LinearLayout) convertView
						.findViewById(R.id.waterfall_item_tag3_layout);

				holder.mTag3Text = (TextView) convertView
						.findViewById(R.id.waterfall_item_tag3_text);

				holder.mTimeLayout = convertView
						.findViewById(R.id.buyer_item_hit_layout);

				holder.mTimeText = (TextView) convertView
						.findViewById(R.id.buyer_item_deadline_text);

				holder.mTimeContentText = (TextView) convertView
						.findViewById(R.id.item_buyer_time_content_text);

				holder.mStatusText = (TextView) convertView
						.findViewById(R.id.buyer_item_status_content_text);

				holder.mBtn1Layout = convertView
						.findViewById(R.id.buyer_item_item_btn_1_layout);

				holder.mBtn1Text = (TextView) convertView
						.findViewById(R.id.buyer_item_btn_1_text);

				holder.mBtn2Layout = convertView
						.findViewById(R.id.buyer_item_item_btn_2_layout);

				holder.mBtn2Text = (TextView) convertView
						.findViewById(R.id.buyer_item_btn_2_text);

				convertView.setTag(holder);
			}

			ViewHolder holder = (ViewHolder) convertView.getTag();
			final SellerInfo info = mInfos.get(position);

			// The listener is replaced on every bind so that a recycled row opens its current
			// user. The click fetches that user's info and passes it to MyHomeActivity with the
			// ID. A null or empty reply shows a network-error toast instead.
			holder.mBuyerIDText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					String uInfo = HttpRun.getUserInfo(info.seller, Preferences.getInstance()
							.getUserID());
					if (uInfo != null && !uInfo.equals("")) {
						Intent intent = new Intent();
						intent.putExtra("userID", info.seller);
						intent.putExtra("userInfoJson", uInfo);
						intent.setClass(getActivity(), MyHomeActivity.class);
						getActivity().startActivity(intent);
					} else {
						Toast.makeText(getActivity(), "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
					}
				}
			});

			mImageLoader.displayImage(info.thumbnail, holder.mImg, mImageLoaderOptions);

			holder.mBuyerIDText.setText(info.seller);
			holder.mCategoryText.setText(info.title);
			holder.mPriceText.setText(String.valueOf(info.price));

			// A tag is shown only when it is non-null and non-empty. Otherwise its layout is GONE
			// and takes no space.
			if (info.tag1 != null && !info.tag1.equals("")) {
				holder.mTag1Layout.setVisibility(View.VISIBLE);
				holder.mTag1Text.setText(info.tag1);
			} else {
				holder.mTag1Layout.setVisibility(View.GONE);
			}

			if (info.tag2 != null && !info.tag2.equals("")) {
				holder.mTag2Layout.setVisibility(View.VISIBLE);
				holder.mTag2Text.setText(info.tag2);
			} else {
				holder.mTag2Layout.setVisibility(View.GONE);
			}

			if (info.tag3 != null && !info.tag3.equals("")) {
				holder.mTag3Layout.setVisibility(View.VISIBLE);
				holder.mTag3Text.setText(info.tag3);
			} else {
				holder.mTag3Layout.setVisibility(View.GONE);
			}

			// Status codes, going by the labels set below: 0 not shipped, 1 shipped, 2 receipt
			// confirmed, 3 refund requested, 4 dispute, 5 closed. Other values change none of the
			// status views, so a recycled row keeps whatever its previous item set.
			switch (info.cur_status) {
				case 0:
					holder.mStatusText.setText("未发货");
					holder.mTimeLayout.setVisibility(View.VISIBLE);
					// deadline is divided by 86400, so it is read as seconds and rounded up to
					// whole days. For example, 90000 seconds is about 1.04 days and shows as 2.
					holder.mTimeText.setText(String.valueOf((int) Math.ceil(info.deadline / 60.0 / 60.0 / 24.0)));
					holder.mTimeContentText.setText("天后订单将自动关闭");

					holder.setBtn1("确认发货", true, new OnClickListener() {
						@Override
						public void onClick(View view) {
							new AlertDialog.Builder(getActivity())
									.setTitle("确认发货").setMessage("您是否确认已发货?")
									.setPositiveButton("确定", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialogInterface, int i) {
											boolean isSuccess =
													HttpRun.sellerSend(Preferences.getInstance()
																					.getUserID(),
																			Preferences.getInstance()
																					.getSession(),
																			info.guid,
																			info.pay_guid);
											if (!isSuccess) {
												Toast.makeText(getActivity(), "网络异常,请稍后重试",
														Toast.LENGTH_SHORT)
														.show();
											} else {
												// Only the local copy changes. notifyDataSetChanged
												// redraws the row through case 1, and a later
												// refresh takes whatever status the server returns.
												info.cur_status = 1;
												mAdapter.notifyDataSetChanged();
											}
										}
									}).setNegativeButton("取消", null).show();
						}
					});

					// A disabled button gets a null listener, which clears any listener left on a
					// recycled row.
					holder.setBtn2("确认退款", false, null);

					holder.mBtn1Layout.setVisibility(View.VISIBLE);
					holder.mBtn2Layout.setVisibility(View.VISIBLE);
					break;
				case 1:
					holder.mStatusText.setText("已发货");
					holder.mTimeLayout.setVisibility(View.VISIBLE);
					holder.mTimeText.setText(String.valueOf((int) Math.ceil(info.deadline / 60.0 / 60.0 / 24.0)));
					holder.mTimeContentText.setText("天后虚拟币将自动转入卖家账户");
					holder.setBtn1("确认退款", false, null);
					holder.setBtn2("争议申诉", false, null);
					holder.mBtn1Layout.setVisibility(View.VISIBLE);
					holder.mBtn2Layout.setVisibility(View.VISIBLE);
					break;
				case 2:
					holder.mStatusText.setText("已确认收货");
					holder.mTimeLayout.setVisibility(View.GONE);
					holder.setBtn1("确认退款", false, null);
					holder.setBtn2("争议申诉", false, null);
					holder.mBtn1Layout.setVisibility(View.VISIBLE);
					holder.mBtn2Layout.setVisibility(View.VISIBLE);
					break;
				case 3:
					holder.mStatusText.setText("申请退款");
					holder.mTimeLayout.setVisibility(View.GONE);
					holder.setBtn1("确认退款", true, new OnClickListener() {
						@Override
						public void onClick(View view) {
							new AlertDialog.Builder(getActivity())
									.setTitle("确认退款").setMessage("买家的冻结线团将返还到她的帐上")
									.setPositiveButton("确定", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialogInterface, int i) {
											boolean isSuccess =
													HttpRun.sellerRefund(
															Preferences.getInstance().getUserID(),
															Preferences.getInstance().getSession(),
															info.guid,
															info.pay_guid);
											if (!isSuccess) {
												Toast.makeText(getActivity(), "网络异常,请稍后重试",
														Toast.LENGTH_SHORT)
														.show();
											} else {
												// A successful refund marks the item closed (5),
												// which hides both buttons. A successful dispute
												// below marks it 4, which hides them as well.
												info.cur_status = 5;
												mAdapter.notifyDataSetChanged();
											}
										}
									})
									.setNegativeButton("取消", null)
									.show();
						}
					});

					holder.setBtn2("争议申诉", true, new OnClickListener() {
						@Override
						public void onClick(View view) {
							new AlertDialog.Builder(getActivity())
									.setTitle("争议申诉").setMessage("您确认将争议提交至衣闺蜜客服?")
									.setPositiveButton("确定",
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialogInterface,
																int i) {
													boolean isSuccess =
															HttpRun.sellerDispute(
																	Preferences.getInstance()
																			.getUserID(),
																	Preferences.getInstance()
																			.getSession(),
																	info.guid,
																	info.pay_guid);
													if (!isSuccess) {
														Toast.makeText(getActivity(), "网络异常,请稍后重试",
																Toast.LENGTH_SHORT)
																.show();
													} else {
														info.cur_status = 4;
														mAdapter.notifyDataSetChanged();
													}
												}
											}).setNegativeButton("取消", null)
									.show();
						}
					});

					holder.mBtn1Layout.setVisibility(View.VISIBLE);
					holder.mBtn2Layout.setVisibility(View.VISIBLE);
					break;
				case 4:
					holder.mStatusText.setText("争议申诉");
					holder.mTimeLayout.setVisibility(View.GONE);
					// INVISIBLE rather than GONE keeps the button space, so the row height stays
					// the same across statuses.
					holder.mBtn1Layout.setVisibility(View.INVISIBLE);
					holder.mBtn2Layout.setVisibility(View.INVISIBLE);
					break;
				case 5:
					holder.mStatusText.setText("已关闭");
					holder.mTimeLayout.setVisibility(View.GONE);
					holder.mBtn1Layout.setVisibility(View.INVISIBLE);
					holder.mBtn2Layout.setVisibility(View.INVISIBLE);
					break;
				default:
					break;
			}

			return convertView;
		}

		/**
		 * Caches the row's child views, which getView looks up once when it first inflates the
		 * view.
		 */
		class ViewHolder {
			public ImageView mImg;

			public LinearLayout mTag1Layout;
			public TextView mTag1Text;

			public LinearLayout mTag2Layout;
			public TextView mTag2Text;

			public LinearLayout mTag3Layout;
			public TextView mTag3Text;

			public TextView mBuyerIDText;
			public TextView mCategoryText;
			public TextView mPriceText;

			public View mTimeLayout;
			public TextView mTimeText;
			public TextView mTimeContentText;

			public TextView mStatusText;

			public View mBtn1Layout;
			public TextView mBtn1Text;

			public View mBtn2Layout;
			public TextView mBtn2Text;

			/**
			 * isEnable picks the background, the text color and whether the listener is attached.
			 * A listener passed with isEnable false is dropped.
			 */
			public void setBtn1(String text, boolean isEnable, OnClickListener l) {
				mBtn1Layout.setBackgroundResource(isEnable ? R.drawable.button_tabbar_lined : R.drawable.button_lined_gray);
				mBtn1Layout.setOnClickListener(isEnable ? l : null);
				mBtn1Text.setTextColor(getResources().getColor(isEnable ? R.color.content_red
						: R.color.content_gray));
				mBtn1Text.setText(text);
			}

			/**
			 * Same as setBtn1, for the second button.
			 */
			public void setBtn2(String text, boolean isEnable, OnClickListener l) {
				mBtn2Layout.setBackgroundResource(isEnable ? R.drawable.button_tabbar_lined : R.drawable.button_lined_gray);
				mBtn2Layout.setOnClickListener(isEnable ? l : null);
				mBtn2Text.setTextColor(getResources().getColor(isEnable ? R.color.content_red
						: R.color.content_gray));
				mBtn2Text.setText(text);
			}
		}
	}

	/**
	 * One row's data, filled by ContentTask. tag1 to tag3 stay null when fewer tags are sent,
	 * deadline is in seconds, and cur_status takes the codes handled in getView.
	 */
	class SellerInfo {
		public String guid;
		public String pay_guid;
		public String seller;
		public String title;
		public String thumbnail;
		public String tag1;
		public String tag2;
		public String tag3;
		public int price;
		public long deadline;
		public int cur_status;
		public boolean is_buyer_comment;
	}
}
