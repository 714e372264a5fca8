/*
 * Shows the signed-in user's purchase orders in a pull-to-refresh list and lets the user act on
 * each order. ContentTask fetches one page off the UI thread and parses the JSON into BuyerInfo
 * records. It hands them back through mHandler, which updates the shared mDataSourceList via
 * StaggeredAdapter and switches the list's load-more footer on or off by comparing currentPage
 * with mTotalPage. A refresh restarts at page 1 and clears the list before refilling it, while a
 * load-more requests the next page and appends it. Each row's buttons follow the order's
 * cur_status, and a confirmed action calls HttpRun, then changes the status locally and redraws.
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

public class MineBuyerFragment extends Fragment implements XListView.IXListViewListener
{
	/**
	 * For MSG_LOAD_END, obj holds the parsed List<BuyerInfo> and arg1 holds the task type (1
	 * refresh, 2 get more). MSG_REFLASH_DATA_TO_TOP carries only the list and is posted by the
	 * refresh branch after the old rows are cleared.
	 */
	private static final int MSG_LOAD_END = 1;
	private static final int MSG_REFLASH_DATA_TO_TOP = 2;
	
	/**
	 * The adapter keeps this same LinkedList by reference, so adapter edits show here too, and
	 * onCommentSuccess can index it by row position.
	 */
	LinkedList<BuyerInfo> mDataSourceList = new LinkedList<BuyerInfo>();
	
	private StaggeredAdapter mAdapter;
	private XListView mAdapterView;
	
	private DisplayImageOptions mImageLoaderOptions;
	private ImageLoader mImageLoader = ImageLoader.getInstance();
	
	/**
	 * currentPage is the last page requested, 0 before any load, and a failed get-more steps it
	 * back. mTotalPage is the "total_page" of the latest parsed response and is reset to 1 on
	 * refresh. The handler reads both to decide whether the footer can load more.
	 */
	private int currentPage = 0;
	private int mTotalPage = 1;
	
	/**
	 * These two tasks are never executed. They exist so AddItemToContainer can call getStatus() on
	 * the first request, where PENDING is not RUNNING and a new task is started.
	 */
	private ContentTask mReflashTask = new ContentTask(getActivity(), 1);
	private ContentTask mGetMoreTask = new ContentTask(getActivity(), 2);
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The same avatar drawable stands in while loading, for an empty URI and on failure.
		// RGB_565 stores 2 bytes per pixel instead of the 4 used by ARGB_8888.
		mImageLoaderOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.img_avatar_official)
			.showImageForEmptyUri(R.drawable.img_avatar_official)
			.showImageOnFail(R.drawable.img_avatar_official)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, 
            ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_mine_buyer, container, false);
		
		mAdapterView = (XListView)v.findViewById(R.id.list);
		mAdapterView.setXListViewListener(this);
		// The footer stays off until a response reports more than one page. The handler then turns
		// it on.
		mAdapterView.setPullLoadEnable(false); 
		
		mAdapter = new StaggeredAdapter(mDataSourceList);
		mAdapterView.setAdapter(mAdapter);
		
		// The first load takes the get-more path: currentPage goes from 0 to 1, and page 1 is
		// appended to the empty list.
		AddItemToContainer(2);
		return v;
	}
	
	/**
	 * All list and indicator changes happen here, after a task has finished, rather than in
	 * doInBackground.
	 */
	Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case MSG_LOAD_END:
			{
				int type = msg.arg1;
				@SuppressWarnings("unchecked")
				List<BuyerInfo> result = (List<BuyerInfo>) msg.obj;
				
				// A refresh clears and redraws first, then posts a second message, so the new rows
				// are added in a later pass of the message queue.
				if (type == 1) // reflash
				{
					mAdapter.clearItem();
					mAdapter.notifyDataSetChanged();
					
					Message msg2 = mHandler.obtainMessage(MSG_REFLASH_DATA_TO_TOP);
					msg2.obj = result;
					mHandler.sendMessage(msg2);
					
				} else if (type == 2) // get more
				{
					mAdapter.addItemLast(result);
					mAdapter.notifyDataSetChanged();
					mAdapterView.stopLoadMore();
					
					// Footer example: if the first page reports total_page 3, currentPage is 1 and
					// the footer is off, so it is turned on. After page 3 loads, 3 >= 3 turns it
					// off. If total_page is 1, the footer is never turned on.
					boolean isPullLoadEnable = mAdapterView.getPullLoadEnable();
					if (isPullLoadEnable && currentPage >= mTotalPage)
					{
						mAdapterView.setPullLoadEnable(false); 
					} else if (!isPullLoadEnable && currentPage == 1 && mTotalPage > 1)
					{
						mAdapterView.setPullLoadEnable(true); 
					}
				}
				break;
			}
			
			case MSG_REFLASH_DATA_TO_TOP:
			{
				@SuppressWarnings("unchecked")
				List<BuyerInfo> result = (List<BuyerInfo>) msg.obj;
				// The list was emptied by the MSG_LOAD_END branch, so the refreshed rows end up in
				// the order the server sent them.
				mAdapter.addItemTop(result);
				mAdapter.notifyDataSetChanged();
				// stopRefresh ends the pull-down indicator, just as stopLoadMore ends the footer
				// indicator in the get-more branch.
				mAdapterView.stopRefresh();
				
				boolean isPullLoadEnable = mAdapterView.getPullLoadEnable();
				if (isPullLoadEnable && currentPage >= mTotalPage)
				{
					mAdapterView.setPullLoadEnable(false); 
				} else if (!isPullLoadEnable && currentPage == 1 && mTotalPage > 1)
				{
					mAdapterView.setPullLoadEnable(true); 
				}
				break;
			}
			} // end switch
		}
	};

	/**
	 * XListView calls this on a pull-down, and onLoadMore below when the footer is pulled.
	 */
	public void onRefresh()
	{
		AddItemToContainer(1);
	}
	
	public void onLoadMore()
	{
		AddItemToContainer(2);
	}
	
	/**
	 * Type 1 refreshes and type 2 gets more. Each type has its own task field, so a refresh and a
	 * get-more can run at the same time. A second request of the same type is dropped while one is
	 * RUNNING. A new task is built each time because an AsyncTask instance can be executed only
	 * once.
	 */
	private void AddItemToContainer(int type)
	{
		if (type == 2)
		{
			if (mGetMoreTask.getStatus() != AsyncTask.Status.RUNNING)
			{
				// currentPage is advanced before the request is sent. The background task steps it
				// back if the request or the parse fails.
				currentPage++;
				mGetMoreTask = new ContentTask(getActivity(), 2);
				mGetMoreTask.execute(String.valueOf(currentPage));
			}
		} else
		{
			if (mReflashTask.getStatus() != AsyncTask.Status.RUNNING)
			{
				// A refresh restarts paging at 1 and resets mTotalPage, so the footer rule in the
				// handler starts again from the new response.
				currentPage = 1;
				mTotalPage = 1;
				mReflashTask = new ContentTask(getActivity(), 1);
				mReflashTask.execute(String.valueOf(currentPage));
			}
		}
	}
	
	/* the page number to get */
	private class ContentTask extends AsyncTask<String, Integer, List<BuyerInfo> >
	{
		private Context mContext;
		/**
		 * mType becomes arg1 of the finished message and decides whether a failure steps
		 * currentPage back.
		 */
		private int mType = 1; // 1:reflash, 2: add more
		public ContentTask(Context context, int type)
		{
			super();
			mContext = context;
			mType = type;
		}
		
		@Override
		protected void onPreExecute()
		{
		}

		/**
		 * Returns a list, never null. It is empty after a network failure. After a JSON error it
		 * holds the rows parsed before the error, and mTotalPage may already have been updated.
		 */
		@Override
		protected List<BuyerInfo> doInBackground(String... params)
		{
			List<BuyerInfo> infoList = new ArrayList<BuyerInfo>();
			String js = "";
			
			// When the connection check fails, no request is made and control goes straight on to
			// the parse step.
			if (Helper.checkConnection(mContext))
			{
				try
				{
					HashMap<String, String> headerMap = new HashMap<String, String>();
					// The page sent is the string passed to execute(), the currentPage that
					// AddItemToContainer set for this task.
					headerMap.put("Page", params[0]);
					
					Pair<Integer, String> response = HttpWork.get(UrlUtils.getBuyedUrl(
							Preferences.getInstance().getUserID()), headerMap);
					// A null response is turned into an IOException, so both failures take the
					// same catch path.
					if (response == null)
						throw new IOException();
					
					js = response.second;
				}
				catch (IOException e)
				{
					Log.e("IOException is : ", e.toString());
					e.printStackTrace();
					// A failed get-more steps currentPage back, so the next one asks for this page
					// again.
					if (mType == 2)
						currentPage--;
					return infoList;
				}
			}
			
			if (js != null)
			{
				JSONObject listOrderObj;
				try
				{
					listOrderObj = new JSONObject(js);
					// mTotalPage is overwritten by every response, get-more pages included, and
					// the handler uses the latest value.
					mTotalPage = listOrderObj.getInt("total_page");
					JSONArray infoJArray = listOrderObj.getJSONArray("info_list");
					// Each getString, getInt, getBoolean or getLong throws JSONException if its
					// key is missing or of the wrong type. That ends the loop and keeps the rows
					// already added.
					for (int i = 0; i < infoJArray.length(); i++)
					{
						JSONObject jb = infoJArray.getJSONObject(i);
						BuyerInfo info = new BuyerInfo();
						
						info.guid = jb.getString("guid");
						info.pay_guid = jb.getString("pay_guid");
						info.seller = jb.getString("seller");
						info.title = jb.getString("title");
						info.thumbnail = jb.getString("thumbnail");
						info.cur_status = jb.getInt("cur_status");
						info.is_buyer_comment = jb.getBoolean("is_buyer_comment");
						info.deadline = jb.getLong("deadline");
						info.price = jb.getInt("price");
						
						// Only the first three tags are kept and any more are ignored. With fewer
						// tags the later tag fields stay null, and getView hides those rows.
						JSONArray tagsArray = jb.getJSONArray("tags");
						final int tagsArrayLength = tagsArray.length();
						if (tagsArrayLength >= 1)
							info.tag1 = tagsArray.getString(0);
						if (tagsArrayLength >= 2)
							info.tag2 = tagsArray.getString(1);
						if (tagsArrayLength >= 3)
							info.tag3 = tagsArray.getString(2);
						
						infoList.add(info);
					}
				} 
				catch (JSONException e)
				{
					e.printStackTrace();
					// A parse failure on a get-more steps the page back, as a network failure
					// does, so the next load-more asks for the same page again.
					if (mType == 2)
						currentPage--;
				}
			}
			
			return infoList;
		}//doInBackground

		@Override
		protected void onPostExecute(List<BuyerInfo> result)
		{
			// onPostExecute runs on the UI thread. A cancelled task posts nothing, so the list and
			// its indicators are left as they were.
			if (!ContentTask.this.isCancelled())
			{
				Message msg = mHandler.obtainMessage();
				msg.what = MSG_LOAD_END;
				msg.obj = result;
				msg.arg1 = mType;
				mHandler.sendMessage(msg);
			}
		}
	}//class ContentTask
	
	
	/**
	 * Reads and writes the LinkedList it was given, so clearItem and the add methods change
	 * mDataSourceList directly. Callers must call notifyDataSetChanged afterwards.
	 */
	public class StaggeredAdapter extends BaseAdapter
	{
		private LinkedList<BuyerInfo> mInfos;
		private LayoutInflater mLayoutInflator;

		public StaggeredAdapter(LinkedList<BuyerInfo> dataSourceList)
		{
			mInfos = dataSourceList;
			mLayoutInflator = LayoutInflater.from(getActivity());
		}

		public int getCount()
		{
			return mInfos.size();
		}

		public Object getItem(int i)
		{
			// LinkedList.get walks from the nearer end, so each lookup costs time in proportion to
			// the position.
			return mInfos.get(i);
		}

		public long getItemId(int i)
		{
			// The item id is the row position, not an order identifier.
			return i;
		}
		
		public void addItemLast(List<BuyerInfo> datas)
		{
			mInfos.addAll(datas);
		}
		
		public void clearItem()
		{
			mInfos.clear();
		}
		
		/**
		 * This method appends to the end, exactly like addItemLast.
		 */
		public void addItemTop(List<BuyerInfo> datas)
		{
			mInfos.addAll(datas);
		}

		/**
		 * Inflates a row only when no recycled view is given and caches its child views in a
		 * ViewHolder stored as the view's tag. A reused view keeps its old texts, listeners and
		 * visibility, so every branch below sets them again.
		 */
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				convertView = mLayoutInflator.inflate(R.layout.listview_item_buyer, null);
				ViewHolder holder = new ViewHolder();
				holder.mImg = (ImageView)convertView.findViewById(R.id.buyer_item_img);
				holder.mBuyerIDText = (TextView) convertView.findViewById(R.id.item_buyer_id_text);
				holder.mCategoryText = (TextView) convertView.findViewById(R.id.buyer_item_text);
				holder.mPriceText = (TextView) convertView.findViewById(R.id.buyer_item_price_text);
				
				holder.mTag1Layout = (LinearLayout) convertView.findViewById(R.id.waterfall_item_tag1_layout);
				holder.mTag1Text = (TextView) convertView.findViewById(R.id.waterfall_item_tag1_text);
				holder.mTag2Layout = (LinearLayout) convertView.findViewById(R.id.waterfall_item_tag2_layout);
				holder.mTag2Text = (TextView) convertView.findViewById(R.id.waterfall_item_tag2_text);
				holder.mTag3Layout = (LinearLayout) convertView.findViewById(R.id.waterfall_item_tag3_layout);
				holder.mTag3Text = (TextView) convertView.findViewById(R.id.waterfall_item_tag3_text);
				
				holder.mTimeLayout = convertView.findViewById(R.id.buyer_item_hit_layout);
				holder.mTimeText = (TextView) convertView.findViewById(R.id.buyer_item_deadline_text);
				holder.mTimeContentText = (TextView) convertView.findViewById(R.id.item_buyer_time_content_text);
				holder.mStatusText = (TextView) convertView.findViewById(R.id.buyer_item_status_content_text);
				
				holder.mBtn1Layout = convertView.findViewById(R.id.buyer_item_item_btn_1_layout);
				holder.mBtn1Text = (TextView) convertView.findViewById(R.id.buyer_item_btn_1_text);
				holder.mBtn2Layout = convertView.findViewById(R.id.buyer_item_item_btn_2_layout);
				holder.mBtn2Text = (TextView) convertView.findViewById(R.id.buyer_item_btn_2_text);
				
				convertView.setTag(holder);
			}
			
			ViewHolder holder = (ViewHolder) convertView.getTag();
			final BuyerInfo info = mInfos.get(position);
			// The listener is set again on each bind, so it captures this row's info and not the
			// row the view showed before.
			holder.mBuyerIDText.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					// Fetches the seller's profile JSON. A null or empty answer shows a toast and
					// stays on this screen. Otherwise the seller ID and the JSON are passed to
					// MyHomeActivity.
					String uInfo = HttpRun.getUserInfo(info.seller, Preferences.getInstance().getUserID());
					if (uInfo == null || uInfo.equals(""))
					{
						Toast.makeText(getActivity(), "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
						return;
					}
					Intent intent = new Intent();
					intent.putExtra("userID", info.seller);
					intent.putExtra("userInfoJson", uInfo);
					intent.setClass(getActivity(), MyHomeActivity.class);
					getActivity().startActivity(intent);
				}
			});
			
			mImageLoader.displayImage(info.thumbnail, holder.mImg, mImageLoaderOptions);
			
			holder.mBuyerIDText.setText(info.seller);
			holder.mCategoryText.setText(info.title);
			holder.mPriceText.setText(String.valueOf(info.price));
			// A null or empty tag hides its layout with GONE, which frees its space, and the next
			// two tags are handled the same way.
			if (info.tag1 != null && !info.tag1.equals(""))
			{
				holder.mTag1Layout.setVisibility(View.VISIBLE);
				holder.mTag1Text.setText(info.tag1);
			} else
			{
				holder.mTag1Layout.setVisibility(View.GONE);
			}
			if (info.tag2 != null && !info.tag2.equals(""))
			{
				holder.mTag2Layout.setVisibility(View.VISIBLE);
				holder.mTag2Text.setText(info.tag2);
			} else
			{
				holder.mTag2Layout.setVisibility(View.GONE);
			}
			if (info.tag3 != null && !info.tag3.equals(""))
			{
				holder.mTag3Layout.setVisibility(View.VISIBLE);
				holder.mTag3Text.setText(info.tag3);
			} else
			{
				holder.mTag3Layout.setVisibility(View.GONE);
			}
			
			// Each status from 0 to 5 sets its own label and buttons. Only statuses 0 and 1 show
			// the remaining-days countdown, and the others hide it.
			switch (info.cur_status)
			{
				case 0:
					{
						holder.mStatusText.setText("未发货");
						holder.mTimeLayout.setVisibility(View.VISIBLE);
						// deadline is read as seconds and rounded up to whole days: 90000 / 86400
						// is about 1.04, so 2 is shown, and 0 shows 0.
						holder.mTimeText.setText(String.valueOf((int)Math.ceil(info.deadline / 60.0 / 60.0 / 24.0)));
						holder.mTimeContentText.setText("天后订单将自动关闭");
						// Button 1 is shown but disabled in this state. Only the refund button has
						// an action.
						holder.setBtn1("确认收货", false, null);
						holder.setBtn2("申请退款", true, new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
								builder.setTitle("申请退款");
								builder.setMessage("您是否确认放弃购买宝贝?");
								
								//确定按钮
								builder.setPositiveButton("确定",new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										boolean isSuccess = HttpRun.buyerRefund(Preferences.getInstance().getUserID(), Preferences.getInstance().getSession(), info.guid, info.pay_guid);
										if (!isSuccess)
										{
											Toast.makeText(getActivity(), "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
										} else
										{
											// On success the row is set to status 3 locally and
											// redrawn, without reloading from the server. The next
											// bind shows the status 3 layout.
											info.cur_status = 3;
											mAdapter.notifyDataSetChanged();
										}
									}
								});
								//取消按钮
								builder.setNegativeButton("取消",null);
								builder.show();
							}});
						
						holder.mBtn1Layout.setVisibility(View.VISIBLE);
						holder.mBtn2Layout.setVisibility(View.VISIBLE);
					}
					break;
				case 1:
					{
						holder.mStatusText.setText("已发货");
						holder.mTimeLayout.setVisibility(View.VISIBLE);
						holder.mTimeText.setText(String.valueOf((int)Math.ceil(info.deadline / 60.0 / 60.0 / 24.0)));
						holder.mTimeContentText.setText("天后虚拟币将自动转入卖家账户");
						holder.setBtn1("确认收货", true, new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
								builder.setTitle("确认收货");
								builder.setMessage("您的线团将打入卖家账户哦");
								
								//确定按钮
								builder.setPositiveButton("确定",new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										boolean isSuccess = HttpRun.buyerPay(Preferences.getInstance().getUserID(), Preferences.getInstance().getSession(), info.guid, info.pay_guid);
										if (!isSuccess)
										{
											Toast.makeText(getActivity(), "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
										} else
										{
											// On success the row is set to status 2 locally, which
											// then offers the comment button.
											info.cur_status = 2;
											mAdapter.notifyDataSetChanged();
										}
									}
								});
								//取消按钮
								builder.setNegativeButton("取消",null);
								builder.show();
							}});
						holder.setBtn2("申请退款", true, new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
								builder.setTitle("申请退款");
								builder.setMessage("您确定要申请退款?");
								
								//确定按钮
								builder.setPositiveButton("确定",new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										boolean isSuccess = HttpRun.buyerRefund(Preferences.getInstance().getUserID(), Preferences.getInstance().getSession(), info.guid, info.pay_guid);
										if (!isSuccess)
										{
											Toast.makeText(getActivity(), "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
										} else
										{
											info.cur_status = 3;
											mAdapter.notifyDataSetChanged();
										}
									}
								});
								//取消按钮
								builder.setNegativeButton("取消",null);
								builder.show();
							}
						});
						holder.mBtn1Layout.setVisibility(View.VISIBLE);
						holder.mBtn2Layout.setVisibility(View.VISIBLE);
					}
					break;
				case 2:
					{
						holder.mStatusText.setText("已确认收货");
						holder.mTimeLayout.setVisibility(View.GONE);
						// The comment button is active only while is_buyer_comment is false. Once
						// it is true the button shows as disabled.
						if (info.is_buyer_comment == false)
						{
							holder.setBtn1("评价", true, new View.OnClickListener()
							{
								@Override
								public void onClick(final View v)
								{
									Intent i = new Intent();
									i.putExtra("ParamOrderGuid", info.guid);
									i.putExtra("ParamPayGuid", info.pay_guid);
									// The row position goes with the intent, so a later result can
									// be mapped back to this row through onCommentSuccess.
									i.putExtra("ParamBuyInfoIndex", position);
									
									i.setClass(getActivity(), SellerCommentActivity.class);
									// The request is started on the hosting activity with request
									// code 0, so the result is delivered to the activity, not to
									// this fragment.
									getActivity().startActivityForResult(i, 0);
								}
							});
						} else
						{
							holder.setBtn1("已评价", false, null);
						}
						
						holder.setBtn2("申请退款", false, null);
						holder.mBtn1Layout.setVisibility(View.VISIBLE);
						holder.mBtn2Layout.setVisibility(View.VISIBLE);
					}
					break;
				case 3:
					{
						holder.mStatusText.setText("申请退款");
						holder.mTimeLayout.setVisibility(View.GONE);
						// An order with a refund request can still be confirmed as received. On
						// success it moves to status 2, and the refund button below stays
						// disabled.
						holder.setBtn1("确认收货", true, new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
								builder.setTitle("确认收货");
								builder.setMessage("您的线团将打入卖家账户哦");
								
								//确定按钮
								builder.setPositiveButton("确定",new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										boolean isSuccess = HttpRun.buyerPay(Preferences.getInstance().getUserID(), Preferences.getInstance().getSession(), info.guid, info.pay_guid);
										if (!isSuccess)
										{
											Toast.makeText(getActivity(), "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
										} else
										{
											info.cur_status = 2;
											mAdapter.notifyDataSetChanged();
										}
									}
								});
								//取消按钮
								builder.setNegativeButton("取消",null);
								builder.show();
							}});
						holder.setBtn2("已申请", false, null);
						holder.mBtn1Layout.setVisibility(View.VISIBLE);
						holder.mBtn2Layout.setVisibility(View.VISIBLE);
					}
					break;
				case 4:
					{
						holder.mStatusText.setText("争议申诉");
						holder.mTimeLayout.setVisibility(View.GONE);
						holder.setBtn1("确认收货", false, null);
						holder.setBtn2("申请退款", false, null);
						holder.mBtn1Layout.setVisibility(View.VISIBLE);
						holder.mBtn2Layout.setVisibility(View.VISIBLE);
					}
					break;
				case 5:
					{
						holder.mStatusText.setText("已关闭");
						holder.mTimeLayout.setVisibility(View.GONE);
						// INVISIBLE keeps the button space in the row layout. Every other status
						// sets both buttons VISIBLE again, because a recycled row may have been
						// hidden here.
						holder.mBtn1Layout.setVisibility(View.INVISIBLE);
						holder.mBtn2Layout.setVisibility(View.INVISIBLE);
					}
					break;
				default:
					break;
			}
			
			return convertView;
		}
		
		class ViewHolder {
			public ImageView mImg;
			public TextView mBuyerIDText;
			public TextView mCategoryText;
			public TextView mPriceText;
			
			public LinearLayout mTag1Layout;
			public TextView mTag1Text;
			public LinearLayout mTag2Layout;
			public TextView mTag2Text;
			public LinearLayout mTag3Layout;
			public TextView mTag3Text;
			
			public View mTimeLayout;
			public TextView mTimeText;
			public TextView mTimeContentText;
			public TextView mStatusText;
			
			public View mBtn1Layout;
			public TextView mBtn1Text;
			public View mBtn2Layout;
			public TextView mBtn2Text;
			
			/**
			 * When isEnable is false the given listener is ignored and set to null, so a recycled
			 * view cannot keep a previous row's action. The background and text color also switch
			 * between the red and gray styles.
			 */
			public void setBtn1(String text, boolean isEnable, View.OnClickListener l)
			{
				mBtn1Layout.setBackgroundResource(isEnable ? R.drawable.button_tabbar_lined : R.drawable.button_lined_gray);
				mBtn1Layout.setOnClickListener(isEnable ? l : null);
				mBtn1Text.setTextColor(getResources().getColor(isEnable ? R.color.content_red : R.color.content_gray));
				mBtn1Text.setText(text);
			}
			
			public void setBtn2(String text, boolean isEnable, View.OnClickListener l)
			{
				mBtn2Layout.setBackgroundResource(isEnable ? R.drawable.button_tabbar_lined : R.drawable.button_lined_gray);
				mBtn2Layout.setOnClickListener(isEnable ? l : null);
				mBtn2Text.setTextColor(getResources().getColor(isEnable ? R.color.content_red : R.color.content_gray));
				mBtn2Text.setText(text);
			}
		}
	}
	
	/**
	 * Marks a row as commented and redraws it, so the comment button shows as done. An index equal
	 * to or above the list size is ignored.
	 */
	public void onCommentSuccess(int index)
	{
		if (mDataSourceList.size() >= index + 1)
		{
			mDataSourceList.get(index).is_buyer_comment = true;
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Holds one entry of "info_list". cur_status and is_buyer_comment are also changed locally
	 * after a successful action, until the next refresh replaces the row.
	 */
	class BuyerInfo
	{
		public String guid;
		public String pay_guid;
		public String seller;
		public String title;
		public String tag1;
		public String tag2;
		public String tag3;
		public String thumbnail;
		public int cur_status;
		public boolean is_buyer_comment;
		/**
		 * getView divides this by 60 * 60 * 24 to show days, so it is counted in seconds.
		 */
		public long deadline;
		public int price;
	}
}
