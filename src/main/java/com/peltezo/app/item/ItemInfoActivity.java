/*
 * Shows one listing from two JSON strings, one for the item and one for its seller, and runs the
 * guess, bid, buy and take-down flows for it. onCreate picks the strings from the saved state or
 * the launch intent and hands them to init, which fills the fields and views before the rest of
 * onCreate reads them. mStatusStr is the shared state label that onCreate, setBuyed, timeEnd and
 * the Handler all read or overwrite. The Handler ticks mDeadLine down once a second and calls
 * timeEnd when it runs out. OnBuyItemBtnClickListener branches on the buy button's visible text,
 * calls HttpRun and feeds the outcome back through setBuyed; guess results return through
 * onActivityResult.
 */
package com.peltezo.app.item;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.viewpagerindicator.CirclePageIndicator;
import com.peltezo.app.AccountActivity;
import com.peltezo.app.CreditActivity;
import com.peltezo.app.Helper;
import com.peltezo.app.Network.HttpRun;
import com.peltezo.app.R;
import com.peltezo.app.SeeAddrActivity;
import com.peltezo.app.custom_ui.UponRotateImageView;
import com.peltezo.app.data.Preferences;
import com.peltezo.app.mine.MyHomeActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemInfoActivity extends FragmentActivity{
	private final static String TAG="ItemInfoActivity";
	/**
	 * The same two keys are used for the launch extras and for the saved-state bundle, so onCreate
	 * can read either source with one key each.
	 */
	private static final String PARAM_ITEM_INFO_JSON="itemInfoJson";
	private static final String PARAM_SELLER_INFO_JSON="sellerInfoJson";
	/**
	 * Both strings travel raw; the page parses them itself in init, so a caller passes the server
	 * JSON unchanged.
	 */
	public static void toActivity(Context context,String jsonData,String sellerInfo)
	{
		Intent intent = new Intent();
		intent.putExtra(PARAM_ITEM_INFO_JSON, jsonData);
		intent.putExtra(PARAM_SELLER_INFO_JSON, sellerInfo);
		intent.setClass(context, ItemInfoActivity.class);
		context.startActivity(intent);
	}
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString(PARAM_ITEM_INFO_JSON, mJsonData);
		savedInstanceState.putString(PARAM_SELLER_INFO_JSON, mSellerInfoJsonData);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The countdown reposts itself every second: its pending tick goes with the page.
		mHandler.removeMessages(MSG_TICK_TIME);
	}
	/**
	 * This is the only message code the Handler acts on; onDestroy, setBuyed and the take-down
	 * paths remove it to stop the countdown.
	 */
	private static final int MSG_TICK_TIME=1;
	
	/**
	 * Remaining seconds. The Handler decrements it every tick, and the bid panel compares it with
	 * 300 to switch to the doubled minimum raise of the last five minutes.
	 */
	private int mDeadLine=0;
	private TextView mTimeText;
	//收藏的图片和数量
	private boolean mIsLike=false;
	private TextView mLikeCountText;
	private ImageView mLikeImg;
	private OnBuyItemBtnClickListener mBtnListener;
	
	private DisplayImageOptions mHeaderImageLoaderOptions;
	private ImageLoader mImageLoader=ImageLoader.getInstance();

	private String mJsonData;
	private String mSellerInfoJsonData;
	/**
	 * The Handler is created in a field initializer, so it is bound to the main looper and may
	 * touch views directly.
	 */
	public Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch (msg.what) {
			// Each tick shows the value before decrementing, so a start of 2 renders 2, 1 and then
			// 0. The tick that renders 0 leaves mDeadLine at -1, sets the sold label and calls
			// timeEnd in the same pass, which hides the countdown at once.
			case MSG_TICK_TIME:
				findViewById(R.id.item_info_deadline_layout).setVisibility(View.VISIBLE);
				setTimeText(mDeadLine);
				mDeadLine--;
				if(mDeadLine>=0){
					this.sendEmptyMessageDelayed(MSG_TICK_TIME, 1000);
				}else{
					mStatusStr="已售出";
					timeEnd();
				}
				break;

			default:
				break;
			}
		}
	};
	//拍卖出价列表
	private JSONArray auctionList;
	/**
	 * Bidder count from in_auction.num. Zero turns the label into "开启宝贝", lets the seller take the
	 * item down and skips the bidder avatar rows.
	 */
	private int num_auction=0;
	//展开收回还原标志位
	private boolean isLoadMore=false;
	/**
	 * Set once more than 14 bidders are drawn, so the show-more toggle knows whether a third
	 * avatar row exists.
	 */
	private boolean isHasLayout3=false;
	//是否本商品已经买下
	private boolean isIBuy=false;
	//商品的当前价格
	private int mCurPrice=-1;
	/**
	 * Holds the server's cur_status at first, then is overwritten with display labels such as
	 * "开启宝贝", "我拍下" or "已售出". timeEnd shows whatever it holds.
	 */
	private String mStatusStr;
	//商品ID
	private String mOrderGuid;
	private String mOrderThumbnail;
	private String mSharedTitle;
	private String mSellerID;
	private String mSellerThunbmail;
	private int mSellerCommentNum;
	private int mSellerStarNum;
	private double mAvgArriveTime;
	private boolean mIsOfficial=false;

	private int mDiscussNum;
	/**
	 * False means a fixed-price item: buying lowers mLeftNum, there is no countdown and the bidder
	 * section is hidden.
	 */
	private boolean mIsAuction=true;
	private int mLeftNum=1;
	/**
	 * 设置时间文本
	 * @param nowTimeRemaining 剩余秒数
	 */
	private void setTimeText(int nowTimeRemaining){
		// Splits a second count into days, hours, minutes and seconds. For 90061: seconds 1,
		// minutes 90061/60=1501%60=1, hours 90061/3600=25%24=1, days 25/24=1, giving "1天01:01:01".
		// 3599 gives "00:59:59" with no day part.
		int t_s=nowTimeRemaining%60;
		int t_m=nowTimeRemaining/60%60;
		int t_h=nowTimeRemaining/3600%24;
		int t_d=nowTimeRemaining/3600/24;
		String tS=String.valueOf(t_s);
		// Hours, minutes and seconds are zero-padded to two digits. The day count is never padded.
		if(tS.length()==1){
			tS="0"+tS;
		}
		String tM=String.valueOf(t_m);
		if(tM.length()==1){
			tM="0"+tM;
		}
		String tH=String.valueOf(t_h);
		if(tH.length()==1){
			tH="0"+tH;
		}
		String s;
		if(t_d>0){
			//有天数
			s=t_d+"天"+tH+":"+tM+":"+tS;
		}else{
			//没有天数
			s=tH+":"+tM+":"+tS;
		}
		mTimeText.setText(s);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_item_info);

		// Avatar options: the default avatar stands in while loading, for an empty URI and on
		// failure. RGB_565 uses two bytes per pixel instead of four, and memory plus disk caching
		// keeps repeated avatars from reloading.
		mHeaderImageLoaderOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.img_avatar_default)
		.showImageForEmptyUri(R.drawable.img_avatar_default)
		.showImageOnFail(R.drawable.img_avatar_default)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		mBtnListener=new OnBuyItemBtnClickListener();

		// Must be bound before init, because init calls setTimeText.
		mTimeText=(TextView)findViewById(R.id.item_info_countdown_Text);
		((TextView)findViewById(R.id.item_info_user_coin_text)).setText(String.valueOf(Preferences.getInstance().getCoin()));
		
		// A recreated page restores its own saved JSON; a fresh launch reads the extras from
		// toActivity.
		mJsonData=savedInstanceState==null?getIntent().getStringExtra(PARAM_ITEM_INFO_JSON):savedInstanceState.getString(PARAM_ITEM_INFO_JSON);
		mSellerInfoJsonData=savedInstanceState==null?getIntent().getStringExtra(PARAM_SELLER_INFO_JSON):savedInstanceState.getString(PARAM_SELLER_INFO_JSON);
		// init sets mStatusStr, mIsOfficial, isIBuy, num_auction and mCurPrice, which all the code
		// below depends on, so it has to run here and not later.
		init(mJsonData,mSellerInfoJsonData);
		((TextView)findViewById(R.id.item_info_user_coin_text)).setText(String.valueOf(Preferences.getInstance().getCoin()));
		
		ImageButton returnBtn=(ImageButton)findViewById(R.id.item_info_back_btn);
		returnBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		mBuyLayout=(LinearLayout)findViewById(R.id.item_info_buy_layout);
		// isIBuy is true when the current user is first in the bidder list, and then the buy bar
		// gets no listener at all.
		mBuyLayout.setOnClickListener(isIBuy?null:mBtnListener);
		findViewById(R.id.item_info_report).setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// The check used by every handler on this page: a non-null, non-empty user ID
				// counts as logged in. Otherwise a toast is shown and AccountActivity is opened.
				String ID=Preferences.getInstance().getUserID();
				if(ID!=null&&!ID.equals("")){
					//登录过
					boolean isSuccess=HttpRun.reportOrder(ID,Preferences.getInstance().getSession(), mOrderGuid);
					if(isSuccess){
						Helper.CreateDialogWithOk(ItemInfoActivity.this, "举报成功", "谢谢您的举报，我们会尽快处理。");
					}else{
						Toast.makeText(ItemInfoActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
					}
					
				}else{
					//未登录
					Toast.makeText(ItemInfoActivity.this, "登录之后才可举报", Toast.LENGTH_SHORT).show();
					Intent intent=new Intent();
					intent.setClass(ItemInfoActivity.this, AccountActivity.class);
					startActivity(intent);
				}
			}
		});
		// An official seller gets no credit panel; any other seller's panel opens CreditActivity
		// with the credit figures parsed in init.
		if(mIsOfficial){
			findViewById(R.id.item_info_credit_layout).setVisibility(View.GONE);
		}else{
			findViewById(R.id.item_info_credit_layout).setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					String ID=Preferences.getInstance().getUserID();
					if(ID!=null&&!ID.equals("")){
						//登录过
						Intent intent=new Intent();
						intent.putExtra("SellerID", mSellerID);
						intent.putExtra("SellerThunbmail", mSellerThunbmail);
						intent.putExtra("SellerCommentNum", mSellerCommentNum);
						intent.putExtra("SellerStar", mSellerStarNum);
						intent.putExtra("AvgArriveTime", mAvgArriveTime);
						intent.setClass(ItemInfoActivity.this, CreditActivity.class);
						startActivity(intent);
					}else{
						//未登录
						Toast.makeText(ItemInfoActivity.this, "登录之后才可查看", Toast.LENGTH_SHORT).show();
						Intent intent=new Intent();
						intent.setClass(ItemInfoActivity.this, AccountActivity.class);
						startActivity(intent);
					}
				}
			});
		}
		findViewById(R.id.item_info_share_btn).setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				String ID=Preferences.getInstance().getUserID();
				if(ID!=null&&!ID.equals("")){
					//登录过
					Intent intent=new Intent();
					// Share type 1 together with the item GUID, thumbnail and title built in init.
					intent.putExtra(ShareToActivity.PARAM_SHARE_TYPE, 1);
					intent.putExtra(ShareToActivity.PARAM_ORDER_GUID, mOrderGuid);
					intent.putExtra(ShareToActivity.PARAM_ORDER_THUMBNAIL, mOrderThumbnail);
					intent.putExtra(ShareToActivity.PARAM_ORDER_TITLE, mSharedTitle);
					intent.setClass(ItemInfoActivity.this, ShareToActivity.class);
					startActivity(intent);
				}else{
					//未登录
					Toast.makeText(ItemInfoActivity.this, "登录之后才可分享", Toast.LENGTH_SHORT).show();
					Intent intent=new Intent();
					intent.setClass(ItemInfoActivity.this, AccountActivity.class);
					startActivity(intent);
				}
				
			}
		});
		
		// The like count is re-parsed from its own text and changed by one only when the server
		// call succeeds. The icon and mIsLike switch in both outcomes.
		findViewById(R.id.item_info_like_layout).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String ID=Preferences.getInstance().getUserID();
				if(ID!=null&&!ID.equals("")){
					//登录过
					if(!mIsLike){
						//当前未收藏
						boolean isSuccess=HttpRun.addFavorites(ID, mOrderGuid,Preferences.getInstance().getSession());
						Toast.makeText(ItemInfoActivity.this, isSuccess?"商品收藏成功":"网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
						if(isSuccess){
							mLikeCountText.setText(String.valueOf(Integer.parseInt(mLikeCountText.getText().toString())+1));
						}
						mLikeImg.setImageResource(R.drawable.icon_detail_ilike);
						mIsLike=true;
					}else{
						boolean isSuccess=HttpRun.deleteFavorites(ID, mOrderGuid,Preferences.getInstance().getSession());
						Toast.makeText(ItemInfoActivity.this, isSuccess?"商品取消收藏成功":"网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
						if(isSuccess){
							mLikeCountText.setText(String.valueOf(Integer.parseInt(mLikeCountText.getText().toString())-1));
						}
						mLikeImg.setImageResource(R.drawable.icon_detail_like);
						mIsLike=false;
					}
				}else{
					//未登录
					Toast.makeText(ItemInfoActivity.this, "登录之后才可收藏", Toast.LENGTH_SHORT).show();
					Intent intent=new Intent();
					intent.setClass(ItemInfoActivity.this, AccountActivity.class);
					startActivity(intent);
				}
			}
		});
		
		findViewById(R.id.item_info_order_discuss_layout).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String ID=Preferences.getInstance().getUserID();
				if(ID!=null&&!ID.equals("")){
					//登录过
					Intent intent=new Intent();
					intent.putExtra("ItemGuid", mOrderGuid);
					intent.putExtra("ItemDiscussNum", mDiscussNum);
					intent.setClass(ItemInfoActivity.this,ItemDiscussActivity.class);
					// Request code 0 starts the discussion page. onActivityResult treats every
					// request code other than the guess one as a discussion result and reads the
					// new comment count from it.
					startActivityForResult(intent, 0);
				}else{
					//未登录
					Toast.makeText(ItemInfoActivity.this, "登录之后才可评论", Toast.LENGTH_SHORT).show();
					Intent intent=new Intent();
					intent.setClass(ItemInfoActivity.this, AccountActivity.class);
					startActivity(intent);
				}
			}
		});
		
		// One listener is shared by the big avatar and the seller ID text. It hands the already
		// loaded seller JSON to MyHomeActivity, so no new fetch is needed.
		OnClickListener toUserInfoListener=new OnClickListener() {
			
			public void onClick(View v) {
				String ID=Preferences.getInstance().getUserID();
				if(ID!=null&&!ID.equals("")){
					//登录过
					Intent intent=new Intent();
					intent.putExtra("userID", mSellerID);
					intent.putExtra("userInfoJson", mSellerInfoJsonData);
					intent.setClass(ItemInfoActivity.this,MyHomeActivity.class);
					startActivity(intent);
				}else{
					//未登录
					Toast.makeText(ItemInfoActivity.this, "登录之后才可查看", Toast.LENGTH_SHORT).show();
					Intent intent=new Intent();
					intent.setClass(ItemInfoActivity.this, AccountActivity.class);
					startActivity(intent);
				}
			}
		};
		findViewById(R.id.item_info_user_big_img).setOnClickListener(toUserInfoListener);
		findViewById(R.id.item_info_seller_id_text).setOnClickListener(toUserInfoListener);
		// Opens the same CreditActivity with the same extras as the credit panel, but this one
		// stays active for official sellers too.
		findViewById(R.id.item_info_seller_header_layout).setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				String ID=Preferences.getInstance().getUserID();
				if(ID!=null&&!ID.equals("")){
					//登录过
					Intent intent=new Intent();
					intent.putExtra("SellerID", mSellerID);
					intent.putExtra("SellerThunbmail", mSellerThunbmail);
					intent.putExtra("SellerCommentNum", mSellerCommentNum);
					intent.putExtra("SellerStar", mSellerStarNum);
					intent.putExtra("AvgArriveTime", mAvgArriveTime);
					intent.setClass(ItemInfoActivity.this, CreditActivity.class);
					startActivity(intent);
				}else{
					//未登录
					Toast.makeText(ItemInfoActivity.this, "登录之后才可查看", Toast.LENGTH_SHORT).show();
					Intent intent=new Intent();
					intent.setClass(ItemInfoActivity.this, AccountActivity.class);
					startActivity(intent);
				}
			}
		});
		
		// && binds tighter than ||, so this reads as (status "我来拍" with at least one bidder) or
		// status "我拍下". Either way the first tick is posted one second later.
		if(mStatusStr.equals("我来拍")&&num_auction!=0||mStatusStr.equals("我拍下")){
			findViewById(R.id.item_info_deadline_layout).setVisibility(View.VISIBLE);
			mHandler.sendEmptyMessageDelayed(MSG_TICK_TIME, 1000);
			// When the current user holds the top bid, the buy bar is hidden and the status label
			// takes its place while the countdown keeps running.
			if(mStatusStr.equals("我拍下")){
				findViewById(R.id.item_info_buy_layout).setVisibility(View.INVISIBLE);
				TextView timeendText=(TextView)findViewById(R.id.item_info_timeend_text);
				timeendText.setVisibility(View.VISIBLE);
				timeendText.setText(mStatusStr);
			}
		}
		// Same login rule as the click handlers: a non-empty user ID.
		boolean isLoggin=!(Preferences.getInstance().getUserID()==null||Preferences.getInstance().getUserID().equals(""));
		// The tutorial overlays appear only for a logged-in viewer who is not the seller. The buy
		// tutorial has two steps; the second, about getting coins, appears only when the price is
		// above the user's coins and that step was never dismissed.
		if((mStatusStr.equals("我来拍")||mStatusStr.equals("开启宝贝"))&&isLoggin&&!Preferences.getInstance().getUserID().equals(mSellerID)){
			if(Preferences.getInstance().getNeedLearnHowToBuy()){
				final View learnView=findViewById(R.id.newer_learn_layout_main);
				learnView.setVisibility(View.VISIBLE);
				learnView.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						//为了防止点击后面穿透
					}
				});
				final View learnLayout_1=findViewById(R.id.newer_learn_layout_1);
				learnLayout_1.setVisibility(View.VISIBLE);
				learnLayout_1.findViewById(R.id.newer_learn_layout_1_ok_btn).setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						Preferences.getInstance().setNeedLearnHowToBuy(false);
						learnLayout_1.setVisibility(View.GONE);
						// Step 1 is marked done first. Step 2 follows only if mCurPrice is above
						// the stored coin count; otherwise the whole overlay closes.
						if(mCurPrice>Preferences.getInstance().getCoin()&&Preferences.getInstance().getNeedLearnGetCoinInfoPage()){
							final View learnLayout_2=findViewById(R.id.newer_learn_layout_2);
							learnLayout_2.setVisibility(View.VISIBLE);
							learnLayout_2.findViewById(R.id.newer_learn_layout_2_ok_btn).setOnClickListener(new OnClickListener() {
								
								public void onClick(View v) {
									learnLayout_2.setVisibility(View.GONE);
									learnView.setVisibility(View.GONE);
									
									Preferences.getInstance().setNeedLearnGetCoinInfoPage(false);
								}
							});
						}else{
							learnView.setVisibility(View.GONE);
						}
					}
				});
			}else if(!Preferences.getInstance().getNeedLearnHowToBuy()&&mCurPrice>Preferences.getInstance().getCoin()&&Preferences.getInstance().getNeedLearnGetCoinInfoPage()){
				// Reached when the buy step was already seen but the coin step was not, so the
				// overlay opens directly on step 2.
				final View learnView=findViewById(R.id.newer_learn_layout_main);
				learnView.setVisibility(View.VISIBLE);
				learnView.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						//为了防止点击后面穿透
					}
				});
				final View learnLayout_2=findViewById(R.id.newer_learn_layout_2);
				learnLayout_2.setVisibility(View.VISIBLE);
				learnLayout_2.findViewById(R.id.newer_learn_layout_2_ok_btn).setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						learnLayout_2.setVisibility(View.GONE);
						learnView.setVisibility(View.GONE);
						
						Preferences.getInstance().setNeedLearnGetCoinInfoPage(false);
					}
				});
			}
		}else if(mStatusStr.equals("猜价格")&&isLoggin&&!Preferences.getInstance().getUserID().equals(mSellerID)){
			// The guess tutorial is a single step, and its OK button clears its flag.
			if(Preferences.getInstance().getNeedLearnHowToGuess()){
				final View learnView=findViewById(R.id.newer_learn_layout_main);
				learnView.setVisibility(View.VISIBLE);
				learnView.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						//为了防止点击后面穿透
					}
				});
				
				final View learnLayout_3=findViewById(R.id.newer_learn_layout_3);
				learnLayout_3.setVisibility(View.VISIBLE);
				learnLayout_3.findViewById(R.id.newer_learn_layout_3_ok_btn).setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						learnView.setVisibility(View.GONE);
						learnLayout_3.setVisibility(View.GONE);
						Preferences.getInstance().setNeedLearnHowToGuess(false);
					}
				});
			}
		}
	}
	@Override
	protected void onActivityResult(int requestCode,
			int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful results carrying data are handled. Guess status 0 or 3 does nothing, -1
		// means the item was taken off sale, and any other value counts as a win and goes to
		// setBuyed.
		if(resultCode==RESULT_OK&&data!=null){
			Bundle bundle=data.getExtras();
			if(requestCode==GuessPriceActivity.GUESS_PRICE_END){
				int guessStatus=bundle.getInt("ResultGuessStatus");
				if(guessStatus==0||guessStatus==3){
					//没中,无作为
				}else if(guessStatus==-1){
					//已经下架
					mHandler.removeMessages(MSG_TICK_TIME);
					// Same teardown as an expired purchase: the countdown stops, stock drops to
					// zero and timeEnd shows "已售出".
					mStatusStr="已售出";
					mLeftNum = 0;
					if(!mIsAuction){
						((TextView)findViewById(R.id.item_info_left_text)).setText("（剩余"+mLeftNum+"件）");
					}
					timeEnd();
				}else{
					//中了
					num_auction++;
					// JSONArray.put with an index replaces that slot. The current user overwrites
					// entry 0, so reflashAuctionLayout sees them as the top bidder and sets
					// isIBuy.
					JSONObject auction=new JSONObject();
					try {
						auction.put("ID", Preferences.getInstance().getUserID());
						auction.put("thumbnail", Preferences.getInstance().getThunbmail());
						auctionList.put(0,auction);
					} catch (JSONException e) {
						Log.e(TAG,e.getMessage());
					}
					reflashAuctionLayout();
					// The price the guess page returned becomes the new current price for an
					// auction item.
					int price=bundle.getInt("ResultPrice");
					setBuyed(price, guessStatus);
				}
			}else{
				//讨论的页面回传数据
				mDiscussNum = bundle.getInt("ItemDiscussNum");
				((TextView)findViewById(R.id.item_info_discuss_item_text)).setText(String.valueOf(mDiscussNum));
			}
		}
	}
	private void setBuyed(int cur_price,int guessStatus)
	{
			// A fixed-price item only loses one unit of stock, and at zero it is marked sold.
			// Example: mLeftNum 1 becomes 0, the label reads "（剩余0件）" and timeEnd runs.
			if(!mIsAuction){
				mLeftNum--;
				((TextView)findViewById(R.id.item_info_left_text)).setText("（剩余"+mLeftNum+"件）");
				if(mLeftNum<=0){
					mStatusStr="已售出";
					timeEnd();
				}
			}else{
				mCurPrice=cur_price;
				((TextView)findViewById(R.id.item_info_cur_price_text)).setText(String.valueOf(cur_price));
				TextView buyText=(TextView)findViewById(R.id.item_info_buy_text);
				// Status 1 means someone else leads: the price is refreshed, the label goes back
				// to "开启宝贝" or "我来拍" by bidder count, and the countdown restarts.
				if(guessStatus==1){
					//开宝贝
					mStatusStr=num_auction==0?"开启宝贝":"我来拍";
					buyText.setText(mStatusStr);
					((ImageView)findViewById(R.id.item_info_buy_icon)).setImageResource(R.drawable.icon_tabbar_buy);
					// The old tick is removed before a new one is posted; otherwise two chains
					// would each decrement mDeadLine and the clock would run twice as fast.
					mHandler.removeMessages(MSG_TICK_TIME);
					findViewById(R.id.item_info_deadline_layout).setVisibility(View.VISIBLE);
					mHandler.sendEmptyMessageDelayed(MSG_TICK_TIME, 1000);
				}else if(guessStatus==2){
					// Status 2 means the user now leads. The toast depends on the label before the
					// change: opening a fresh item versus taking over a running auction.
					if(mStatusStr.equals("开启宝贝")){
						Toast.makeText(ItemInfoActivity.this, "恭喜亲开启了宝贝,进入抢拍时间", Toast.LENGTH_SHORT).show();
					}else if(mStatusStr.equals("我来拍")){
						Toast.makeText(ItemInfoActivity.this, "恭喜亲抢下宝贝,请捍卫到拍卖结束", Toast.LENGTH_SHORT).show();
					}
					//拍下
					buyText.setText("我拍下");
					mStatusStr="我拍下";
					((ImageView)findViewById(R.id.item_info_buy_icon)).setImageResource(R.drawable.icon_tabbar_buy);
					mHandler.removeMessages(MSG_TICK_TIME);
					findViewById(R.id.item_info_deadline_layout).setVisibility(View.VISIBLE);
					mHandler.sendEmptyMessageDelayed(MSG_TICK_TIME, 1000);

					if(mStatusStr.equals("我拍下")){
						findViewById(R.id.item_info_buy_layout).setVisibility(View.INVISIBLE);
						TextView timeendText=(TextView)findViewById(R.id.item_info_timeend_text);
						timeendText.setVisibility(View.VISIBLE);
						timeendText.setText(mStatusStr);
					}

					// Winning also counts as a like. The count is raised by one, and the icon and
					// flag are set.
					mLikeCountText.setText(String.valueOf(Integer.parseInt(mLikeCountText.getText().toString())+1));
					mLikeImg.setImageResource(R.drawable.icon_detail_ilike);
					mIsLike=true;
					// The winning price is deducted from the locally stored coins. Example: 500
					// coins and a price of 120 leave 380, which the header then shows.
					Preferences.getInstance().setCoin(Preferences.getInstance().getCoin()-cur_price);
					isIBuy=true;
					((TextView)findViewById(R.id.item_info_user_coin_text)).setText(String.valueOf(Preferences.getInstance().getCoin()));
					// The buy bar loses its listener, the same state onCreate sets up when isIBuy
					// is already true.
					mBuyLayout.setOnClickListener(null);
				}
			}
	}
	private void init(String json,String sellerInfoJson)
	{
		// Every field read is a getter that throws when the key is absent, so any missing key ends
		// in the catch below, which logs the raw JSON and closes the page.
		try {
			//Json解析
			JSONObject jsonObject=new JSONObject(json);
			mStatusStr=jsonObject.getString("cur_status");
			mOrderGuid=jsonObject.getString("guid");
			mSellerID=jsonObject.getString("seller");
			TextView textView=(TextView)findViewById(R.id.item_info_seller_id_text);
			textView.setText(mSellerID);
			// The seller ID is compared with a fixed name; a match hides the credit panel in
			// onCreate.
			mIsOfficial=mSellerID.equals("衣闺蜜官方");
			
			mIsAuction=jsonObject.getBoolean("is_auction");
			//1标题：
			textView=(TextView)findViewById(R.id.item_info_title_text);
			textView.setText(jsonObject.getString("category"));
			//2标签：
			textView=(TextView)findViewById(R.id.item_info_tags_text);
			textView.setText(getTags(jsonObject.getJSONArray("tags")));
			//3价格：
			textView=(TextView)findViewById(R.id.item_info_cur_price_text);
			mCurPrice=jsonObject.getInt("cur_price");
			// A price of -1 is shown as "?" and also selects the guess mode below.
			textView.setText(getCurPrice(jsonObject.getInt("cur_price")));
			//4 剩余多少件
			mLeftNum=jsonObject.getInt("num_left");
			mSharedTitle=mSellerID+"发布了"+jsonObject.getString("category");
			if(!mIsAuction){
				((TextView)findViewById(R.id.item_info_left_text)).setText("（剩余"+mLeftNum+"件）");
			}
			//卖家图标
			mSellerThunbmail=jsonObject.getString("seller_thumbnail");
			
			mImageLoader.displayImage(mSellerThunbmail, (ImageView)findViewById(R.id.item_info_user_big_img),mHeaderImageLoaderOptions);
			mImageLoader.displayImage(mSellerThunbmail, (ImageView)findViewById(R.id.item_info_user_small_img),mHeaderImageLoaderOptions);
			//5实物规格：
			JSONObject item_propObj=jsonObject.getJSONObject("prop");
			textView=(TextView)findViewById(R.id.item_info_size_text);
			textView.setText(item_propObj.getString("size"));
			//6实物原价：
			textView=(TextView)findViewById(R.id.item_info_original_price_text);
			textView.setText(String.valueOf(item_propObj.getInt("original_price")));
			//7实物新旧：
			textView=(TextView)findViewById(R.id.item_info_is_new_text);
			textView.setText(item_propObj.getString("is_new"));
			//8实物品牌：
			textView=(TextView)findViewById(R.id.item_info_brand_text);
			textView.setText(item_propObj.getString("brand"));
			//9实物描述：
			textView=(TextView)findViewById(R.id.item_info_ps_text);
			textView.setText(item_propObj.getString("ps"));
			//10物流信息：
			textView=(TextView)findViewById(R.id.item_info_logistis_text);
			textView.setText(jsonObject.getString("logistis"));
			//11卖家：
			textView=(TextView)findViewById(R.id.item_info_seller_info_id_text);
			textView.setText(jsonObject.getString("seller"));
			//12喜欢：
			mLikeCountText=(TextView)findViewById(R.id.item_info_favorites_text);
			mLikeCountText.setText(String.valueOf(jsonObject.getInt("num_collect")));
			
			// The server marks the item as liked with the value 2; any other value shows the
			// not-liked icon.
			int isCollect=jsonObject.getInt("is_collect");
			mIsLike=isCollect==2;
			mLikeImg=(ImageView)findViewById(R.id.item_info_like_img);
			mLikeImg.setImageResource(mIsLike?R.drawable.icon_detail_ilike:R.drawable.icon_detail_like);
			//13讨论数量：
			mDiscussNum=jsonObject.getInt("num_comment");
			textView=(TextView)findViewById(R.id.item_info_discuss_item_text);
			textView.setText(String.valueOf(mDiscussNum));
			//14拍的人,拍多少件
			JSONObject autionObject=jsonObject.getJSONObject("in_auction");
			num_auction=autionObject.getInt("num");
			auctionList=autionObject.getJSONArray("info_list");
			// Draws the bidder avatars and may set isIBuy, so it has to run before the buy label
			// is chosen below.
			reflashAuctionLayout();
			//Deadline
			mDeadLine=jsonObject.has("deadline")?jsonObject.getInt("deadline"):0;
			if(!mIsAuction){
				mDeadLine=0;
			}
			setTimeText(mDeadLine);
			
			// Items already won, sold or halted end immediately. Otherwise the countdown stays
			// hidden until the first tick shows it.
			if(mStatusStr.equals("成功拍下")||mStatusStr.equals("已售出")||mStatusStr.equals("交易中止")){
				timeEnd();
			}else{
				findViewById(R.id.item_info_deadline_layout).setVisibility(View.GONE);
			}
			
			TextView buyText=(TextView)findViewById(R.id.item_info_buy_text);
			
			// isIBuy comes from reflashAuctionLayout and means the user already holds the top bid.
			if(isIBuy){
				buyText.setText("我拍下");
				((ImageView)findViewById(R.id.item_info_buy_icon)).setImageResource(R.drawable.icon_tabbar_buy);
			}else{
				int price=jsonObject.getInt("cur_price");
				if(-1==price){
					//-1则是猜价格
					buyText.setText("猜价格");
					((ImageView)findViewById(R.id.item_info_buy_icon)).setImageResource(R.drawable.icon_tabbar_guess);
				}else{
					// A priced item with no bids yet is labelled 开启宝贝. The bid branch of the buy
					// listener goes by the button text, so the seller's take-down label below is
					// not taken for a bid.
					if(num_auction==0)
						mStatusStr="开启宝贝";
					buyText.setText(mStatusStr);
					((ImageView)findViewById(R.id.item_info_buy_icon)).setImageResource(R.drawable.icon_tabbar_buy);
				}
			} 
			String userID=Preferences.getInstance().getUserID();
			// The seller sees "商品下架" only while there are no bidders, and the buy listener turns
			// that text into the take-down dialog. With bidders the buy bar is hidden.
			if(userID!=null&&userID.equals(mSellerID)){
				//本人
				if(num_auction==0){
					//可以下架
					findViewById(R.id.item_info_buy_icon).setVisibility(View.GONE);
					buyText.setText("商品下架");
				}else{
					findViewById(R.id.item_info_buy_layout).setVisibility(View.INVISIBLE);
				}
			}
			
			//图片广告栏
			ArrayList<String> urlList=new ArrayList<String>();
			// The thumbnail is the first page, followed by each img entry's name, in server order.
			mOrderThumbnail=jsonObject.getString("thumbnail");
			urlList.add(mOrderThumbnail);
			JSONArray imgsArray=jsonObject.getJSONArray("img");
			for (int i = 0; i < imgsArray.length(); i++) {
				urlList.add(imgsArray.getJSONObject(i).getString("name"));
			}
			ViewPager pager=(ViewPager)findViewById(R.id.pager);
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int screenWidth = dm.widthPixels;
			ViewGroup.LayoutParams params=pager.getLayoutParams();
			// The pager is forced square at full screen width, so every image page is as tall as
			// it is wide.
			params.height=screenWidth;
			params.width=screenWidth;
			pager.setLayoutParams(params);

			NetImageFragmentAdapter fragmentAdapter = new NetImageFragmentAdapter(getSupportFragmentManager(),urlList);
			pager.setAdapter(fragmentAdapter);
			CirclePageIndicator indicator=(CirclePageIndicator)findViewById(R.id.indicator);
			indicator.setViewPager(pager);
			// With only the thumbnail there is nothing to page through, so the dots are hidden.
			if(urlList.size()==1){
				indicator.setVisibility(View.INVISIBLE);
			}
			
			//卖家信息
			JSONObject sellerInfoJsonObject=new JSONObject(sellerInfoJson);
			//卖家信用
			JSONObject creditObj=sellerInfoJsonObject.getJSONObject("seller_info");
			//平均星级
			mSellerStarNum=(int)Math.ceil(creditObj.getDouble("avg_star"));
			//按星级隐藏星星
			if(mSellerStarNum<=4){
				// The average star rating is rounded up, and the images star_0 to star_4 are
				// hidden from the top down. A value n from 1 to 4 leaves n stars visible: 3.2
				// becomes 4, hiding only star_4. A value of 0 hides all five, and 5 hides none.
				findViewById(R.id.item_info_star_4_img).setVisibility(View.INVISIBLE);
			}
			if(mSellerStarNum<=3){
				findViewById(R.id.item_info_star_4_img).setVisibility(View.INVISIBLE);
				findViewById(R.id.item_info_star_3_img).setVisibility(View.INVISIBLE);
			}
			if(mSellerStarNum<=2){
				findViewById(R.id.item_info_star_4_img).setVisibility(View.INVISIBLE);
				findViewById(R.id.item_info_star_3_img).setVisibility(View.INVISIBLE);
				findViewById(R.id.item_info_star_2_img).setVisibility(View.INVISIBLE);
			}
			if(mSellerStarNum<=1){
				findViewById(R.id.item_info_star_4_img).setVisibility(View.INVISIBLE);
				findViewById(R.id.item_info_star_3_img).setVisibility(View.INVISIBLE);
				findViewById(R.id.item_info_star_2_img).setVisibility(View.INVISIBLE);
				findViewById(R.id.item_info_star_1_img).setVisibility(View.INVISIBLE);
			}
			if(mSellerStarNum==0){
				findViewById(R.id.item_info_star_4_img).setVisibility(View.INVISIBLE);
				findViewById(R.id.item_info_star_3_img).setVisibility(View.INVISIBLE);
				findViewById(R.id.item_info_star_2_img).setVisibility(View.INVISIBLE);
				findViewById(R.id.item_info_star_1_img).setVisibility(View.INVISIBLE);
				findViewById(R.id.item_info_star_0_img).setVisibility(View.INVISIBLE);
			}

			//平均物流时间
			mAvgArriveTime=creditObj.getDouble("avg_arrive_time");
			//总共参与评论人数
			mSellerCommentNum=creditObj.getInt("num_submit_star");
			((TextView)findViewById(R.id.item_info_avg_arrive_time_text)).setText(String.valueOf(mAvgArriveTime));
			((TextView)findViewById(R.id.item_info_discuss_count_text)).setText(String.valueOf(mSellerCommentNum));
			
			final JSONObject locationObj=sellerInfoJsonObject.getJSONObject("location");
			String city=locationObj.getString("city");
			String area=locationObj.getString("area");
			// When city and area both hold JSON null, each reads as the text "null", so the joined
			// string is "nullnull" and the placeholder is shown instead.
			String address=city+area;
			
			((TextView)findViewById(R.id.item_info_address_text)).setText(address.equals("nullnull")?"还未录入地址":address);
			final String address_final=address;
			findViewById(R.id.see_addr_layout).setOnClickListener(new OnClickListener(){

				public void onClick(View v) {
					try {
						// The map opens only when the location has both latitude and longitude. A
						// failing getDouble lands in the catch, which shows the placeholder toast.
						if(!"还未录入地址".equals(address_final)&&locationObj.has("latitude")&&locationObj.has("longitude")){
							Intent intent=new Intent();
							intent.putExtra("ParamLatitude", locationObj.getDouble("latitude"));
							intent.putExtra("ParamLongitude", locationObj.getDouble("longitude"));
							intent.setClass(ItemInfoActivity.this, SeeAddrActivity.class);
							startActivity(intent);
						}
					} catch (Exception e) {
						Toast.makeText(ItemInfoActivity.this, "还未录入地址", Toast.LENGTH_SHORT).show();
					}
				
				}
			});
		} catch (Exception e) {
			Log.e(TAG, "Get JSONObject Error!Json:"+json);
			finish();
		}
	}
	//刷新竞拍层
	private void reflashAuctionLayout(){
		// Only auctions have bidders; for fixed-price items the whole section is hidden.
		if(mIsAuction){
			((TextView)this.findViewById(R.id.item_info_take_part_text)).setText(String.valueOf(num_auction));
			try {
				// At most 21 avatars are drawn, three rows of seven.
				final int showNum=auctionList.length()>21?21:auctionList.length();
				if(num_auction!=0){
					String userID=Preferences.getInstance().getUserID();
					if(userID!=null&&!userID.equals("")){
						// Entry 0 is taken as the top bidder; when it matches the logged-in user,
						// the rest of the page treats the item as already held.
						if(userID.equals(auctionList.getJSONObject(0).getString("ID"))){
							isIBuy=true;
						}
					}
					findViewById(R.id.item_info_acution_main_layout).setVisibility(View.VISIBLE);
					final ViewGroup layout_main=(ViewGroup)findViewById(R.id.item_info_acution_main_layout);
					layout_main.setVisibility(View.VISIBLE);
					final ViewGroup layout_1=(ViewGroup)findViewById(R.id.item_info_acution_1_layout);
					final ViewGroup layout_2=(ViewGroup)findViewById(R.id.item_info_acution_2_layout);
					final ViewGroup layout_3=(ViewGroup)findViewById(R.id.item_info_acution_3_layout);
					layout_1.setVisibility(View.VISIBLE);
					ViewGroup curLayout=null;
					boolean hasLayout_2=false;
					// Indexes 0–6 go to row 1, 7–13 to row 2 and 14–20 to row 3. The slot is found
					// by tag i%7 and its image by that tag written twice. Example: i=9 picks row
					// 2, slot "2" and image "22".
					for (int i = 0; i < showNum; i++) {
						if(i<=6){
							curLayout=layout_1;
						}else if(i>6&&i<14){
							curLayout=layout_2;
							hasLayout_2=true;
						}else if(i>=14){
							curLayout=layout_3;
							isHasLayout3=true;
						}
						final String tag=String.valueOf(i%7);
						ViewGroup layout=(ViewGroup)curLayout.findViewWithTag(tag);
						layout.setVisibility(View.VISIBLE);
						ImageView img=(ImageView)layout.findViewWithTag(tag+tag);
						JSONObject auction=auctionList.getJSONObject(i);
						final String id=auction.getString("ID");
						mImageLoader.displayImage(auction.getString("thumbnail"), img,mHeaderImageLoaderOptions);
						img.setOnClickListener(new OnClickListener() {

							// The bidder's profile JSON is fetched first. An empty or null reply
							// shows the network toast instead of opening MyHomeActivity.
							public void onClick(View v) {
								String ID=Preferences.getInstance().getUserID();
								if(ID!=null&&!ID.equals("")){
									//登录过
									String uInfo=HttpRun.getUserInfo(id, Preferences.getInstance().getUserID());
									if(uInfo!=null&&!uInfo.equals("")){
										//成功获取到User数据
										Intent intent=new Intent();
										intent.putExtra("userID", id);
										intent.putExtra("userInfoJson", uInfo);
										intent.setClass(ItemInfoActivity.this,MyHomeActivity.class);
										startActivity(intent);
									}else{
										Toast.makeText(ItemInfoActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
									}
								}else{
									//未登录
									Toast.makeText(ItemInfoActivity.this, "登录之后才可查看", Toast.LENGTH_SHORT).show();
									Intent intent=new Intent();
									intent.setClass(ItemInfoActivity.this, AccountActivity.class);
									startActivity(intent);
								}
							}
						});
					}
					// The toggle exists only when row 2 was filled. Each tap flips isLoadMore,
					// showing or hiding row 2, and row 3 too when it was filled.
					if(hasLayout_2){
						final View loadMoreLayout=findViewById(R.id.item_info_show_more_layout);
						loadMoreLayout.setVisibility(View.VISIBLE);
						loadMoreLayout.setOnClickListener(new OnClickListener() {
							
							public void onClick(View v) {
								isLoadMore=!isLoadMore;
								TextView t=((TextView)findViewById(R.id.item_info_show_more_text));
								if(isLoadMore){
									layout_2.setVisibility(View.VISIBLE);
									if(isHasLayout3){
										layout_3.setVisibility(View.VISIBLE);
									}
									t.setText("收起");
								}else{
									layout_2.setVisibility(View.GONE);
									if(isHasLayout3){
										layout_3.setVisibility(View.GONE);
									}
									t.setText("显示更多");
								}
								UponRotateImageView v1=(UponRotateImageView)findViewById(R.id.item_info_show_more_img);
								v1.setAngle(180);
								v1.invalidate();
							}
						});
					}
				}
			} catch (Exception e) {
				Log.d(TAG, e.getMessage());
			}
		}else{
			findViewById(R.id.item_info_auction_layout).setVisibility(View.GONE);
		}
		
	}
	/**
	 * 计时完后处理的方法
	 */
	private void timeEnd(){
		// Callers set mStatusStr first; the countdown and buy bar give way to that label.
		findViewById(R.id.item_info_deadline_layout).setVisibility(View.GONE);
		findViewById(R.id.item_info_buy_layout).setVisibility(View.INVISIBLE);
		TextView timeendText=(TextView)findViewById(R.id.item_info_timeend_text);
		timeendText.setVisibility(View.VISIBLE);
		timeendText.setText(mStatusStr);
	}
	/**
	 * 获取当前结果,? or 价格 
	 * @param cur_price 当前价格,-1表示未知
	 * @return 显示用的价格文本
	 */
	private String getCurPrice(int cur_price){
		return -1==cur_price?"?":String.valueOf(cur_price);
	}
	/**
	 * 拼接JSON数组,获得Tags字符串
	 * @param jArray 标签数组
	 * @return 以"，"分隔的标签字符串
	 * @throws JSONException
	 */
	private String getTags(JSONArray jArray) throws JSONException{
		// Tags are joined with a full-width comma and the trailing one is dropped. ["a","b"] gives
		// "a，b", and an empty array gives "".
		if(jArray.length()==0)return "";
		StringBuilder sb=new StringBuilder();
		for (int i = 0; i < jArray.length(); i++) {
			sb.append(jArray.getString(i));
			sb.append("，");
		}
		sb.deleteCharAt(sb.length()-1);
		return sb.toString();
	}
	/**
	 * Assigned in onCreate after init, so setBuyed, which only runs from clicks or results, can
	 * rely on it.
	 */
	LinearLayout mBuyLayout;
	/**
	 * Branches on the buy button's visible text, which init and setBuyed keep in step with
	 * mStatusStr.
	 */
	public class OnBuyItemBtnClickListener implements View.OnClickListener{
		/**
		 * Closes the bid panel. Clearing the text and making the field unfocusable stops a stale
		 * price from being sent again and keeps the keyboard from reopening.
		 */
		private void hideIBuy(){
			findViewById(R.id.item_buy_bottom_info_bar).setVisibility(View.VISIBLE);
			findViewById(R.id.item_info_ibuy_layout).setVisibility(View.INVISIBLE);
			//隐藏键盘
			EditText t=(EditText)findViewById(R.id.item_info_ibuy_edit);
			t.setText("");
			t.setFocusable(false);
			t.setFocusableInTouchMode(false);// 这两句不要遗漏 
			t.clearFocus();
			InputMethodManager im=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(t.getWindowToken(), 0);
		}
		public void onClick(View v) {
			String ID=Preferences.getInstance().getUserID();
			if(ID!=null&&!ID.equals("")){
				TextView buyText=(TextView)findViewById(R.id.item_info_buy_text);
				if(buyText.getText().equals("猜价格")){
					//检查有没有猜的机会
					String guessInfo=HttpRun.getGuessInfo(mOrderGuid, ID, Preferences.getInstance().getSession());
					if(guessInfo!=null&&!guessInfo.equals("")){
						//成功获取猜价数据
						int left=0;
						String priceListArray="";
						try {
							JSONObject guessObj=new JSONObject(guessInfo);
							left=guessObj.getInt("left");
							priceListArray=guessObj.getJSONArray("price").toString();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if(left<=0){
							Helper.CreateDialogWithOk(ItemInfoActivity.this, "温馨提示", "您没有猜价格的机会啦，可以关注这件宝贝，待开拍时您会收到提醒");
						}else{
							//有机会,可以进入猜价格页面
							Intent intent=new Intent();
							intent.putExtra("ParamGuessLeft",left);
							intent.putExtra("ParamGuessPrices",priceListArray);
							intent.putExtra("ParamOrderGuid",mOrderGuid);
							intent.setClass(ItemInfoActivity.this,GuessPriceActivity.class);
							// GUESS_PRICE_END is the request code that onActivityResult looks for
							// to tell guess results from discussion results.
							startActivityForResult(intent, GuessPriceActivity.GUESS_PRICE_END);
						}
					}else{
						Toast.makeText(ItemInfoActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
					}
				}else if(buyText.getText().equals("我来拍")||buyText.getText().equals("开启宝贝")){
					//我来拍
					if(!mIsAuction){
						//不是拍卖 直接买
						Pair<Integer, String> resultPair=HttpRun.itemIBuy(Preferences.getInstance().getUserID(), Preferences.getInstance().getSession(), mOrderGuid,mCurPrice);
						if(resultPair!=null&&resultPair.first!=500){
							if(resultPair.first==200){
								int resultStatus=0;
								int curPrice=0;
								try {
									JSONObject resultObj=new JSONObject(resultPair.second);
									resultStatus=resultObj.getInt("status");
									curPrice=resultObj.getInt("cur_price");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// Result status 0 means another buyer came first and maps to
								// setBuyed status 1; any other value maps to 2.
								setBuyed(curPrice, resultStatus==0?1:2);
								if(resultStatus==0){
									Toast.makeText(ItemInfoActivity.this, "您的报价晚了一步", Toast.LENGTH_SHORT).show();
								}else{
									new AlertDialog.Builder(ItemInfoActivity.this).setTitle("购买成功").setMessage("恭喜您购买成功!").setPositiveButton("确定", null).show();
								}
							}else if(resultPair.first==404){
								Toast.makeText(ItemInfoActivity.this, "线团不足", Toast.LENGTH_SHORT).show();
							}else if(resultPair.first==410){
								Toast.makeText(ItemInfoActivity.this, "商品已过期", Toast.LENGTH_SHORT).show();
								hideIBuy();
								mHandler.removeMessages(MSG_TICK_TIME);
								mStatusStr="已售出";
								mLeftNum = 0;
								if(!mIsAuction){
									((TextView)findViewById(R.id.item_info_left_text)).setText("（剩余"+mLeftNum+"件）");
								}
								timeEnd();
							}
						}else{
							Toast.makeText(ItemInfoActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
						}
					}else{
						//拍卖
						findViewById(R.id.item_buy_bottom_info_bar).setVisibility(View.INVISIBLE);
						findViewById(R.id.item_info_ibuy_layout).setVisibility(View.VISIBLE);
						final EditText t=(EditText)findViewById(R.id.item_info_ibuy_edit);
						t.setFocusable(true);  
						t.setFocusableInTouchMode(true);  
						t.requestFocus();     
						t.requestFocusFromTouch();
						//弹出键盘
						InputMethodManager im=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						im.showSoftInput(t, 0);
						//设置最少加价
						final String tHit;
						// The hint shows the minimum raise by price tier: under 100 it is 1, from
						// 100 to 299 it is 2, from 300 to 999 it is 5, and from 1000 up it is 10.
						// Each doubles once mDeadLine is 300 seconds or less. Example: price 250
						// with 200 seconds left gives "最少加价4线团".
						if(mCurPrice<100){
							//两线团,五分钟
							if(mDeadLine>300){
								tHit="最少加价1线团";
							}else{
								tHit="最少加价2线团";
							}
						}else if(mCurPrice>=100&&mCurPrice<300){
							//四线团,五分钟
							if(mDeadLine>300){
								tHit="最少加价2线团";
							}else{
								tHit="最少加价4线团";
							}
						}else if(mCurPrice>=300&&mCurPrice<1000){
							//十线团,五分钟
							if(mDeadLine>300){
								tHit="最少加价5线团";
							}else{
								tHit="最少加价10线团";
							}
						}else{
							//二十线团,五分钟
							if(mDeadLine>300){
								tHit="最少加价10线团";
							}else{
								tHit="最少加价20线团";
							}
						}
						if(mDeadLine<=300){
							Toast.makeText(ItemInfoActivity.this, "最后五分钟,最小加价双倍", Toast.LENGTH_SHORT).show();
						}
						t.setHint(tHit);
						// A tap on the mask behind the panel closes it without bidding.
						findViewById(R.id.publish_category_mask_layout).setOnClickListener(new OnClickListener() {
							
							public void onClick(View v) {
								hideIBuy();
							}
						});
						// This listener is set again each time the panel opens, replacing the
						// previous one. An empty field sends nothing, and the typed text is parsed
						// as an int.
						findViewById(R.id.item_info_ibuy_send_btn).setOnClickListener(new OnClickListener() {
							
							public void onClick(View v) {
								String ID=Preferences.getInstance().getUserID();
								if(ID!=null&&!ID.equals("")){
									final EditText t=(EditText)findViewById(R.id.item_info_ibuy_edit);
									String price=t.getText().toString();
									if(price!=null&&!price.equals("")){
										Pair<Integer, String> resultPair=HttpRun.itemIBuy(Preferences.getInstance().getUserID(), Preferences.getInstance().getSession(), mOrderGuid,Integer.parseInt(price));
										if(resultPair!=null&&resultPair.first!=500){
											if(resultPair.first==200){
												int resultStatus=0;
												int curPrice=0;
												try {
													JSONObject resultObj=new JSONObject(resultPair.second);
													resultStatus=resultObj.getInt("status");
													curPrice=resultObj.getInt("cur_price");
												} catch (JSONException e) {
													e.printStackTrace();
												}
												// Status 0 means the bid was beaten, and setBuyed
												// then shows the newer price. Either way the panel
												// closes after the update.
												if(resultStatus==0){
													Toast.makeText(ItemInfoActivity.this, "您的报价晚了一步", Toast.LENGTH_SHORT).show();
												}
												setBuyed(curPrice, resultStatus==0?1:2);
												hideIBuy();
											}else if(resultPair.first==404){
												Toast.makeText(ItemInfoActivity.this, "线团不足", Toast.LENGTH_SHORT).show();
											}else if(resultPair.first==410){
												// An expired item gets the same teardown as a guess
												// that reports -1.
												Toast.makeText(ItemInfoActivity.this, "商品已过期", Toast.LENGTH_SHORT).show();
												hideIBuy();
												mHandler.removeMessages(MSG_TICK_TIME);
												mStatusStr="已售出";
												mLeftNum = 0;
												if(!mIsAuction){
													((TextView)findViewById(R.id.item_info_left_text)).setText("（剩余"+mLeftNum+"件）");
												}
												timeEnd();
											}
										}else{
											Toast.makeText(ItemInfoActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
										}
									}
								}else{
									//未登录
									Toast.makeText(ItemInfoActivity.this, "登录之后才可购买", Toast.LENGTH_SHORT).show();
									Intent intent=new Intent();
									intent.setClass(ItemInfoActivity.this, AccountActivity.class);
									startActivity(intent);
								}
							}
						});
					}
					
				}else if(buyText.getText().equals("商品下架")){
					// The take-down needs confirmation. 200 closes the page, 404 means a buyer
					// already exists, and any other outcome shows the network toast and leaves the
					// page open.
					new AlertDialog.Builder(ItemInfoActivity.this).
					setTitle("商品下架")
					.setMessage("您要撤下这件宝贝吗？所有信息将不会被保存")
					.setPositiveButton("确定", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which) {
							Pair<Integer, String> resultPair=HttpRun.unShelf(Preferences.getInstance().getUserID(), Preferences.getInstance().getSession(), mOrderGuid);
							if(resultPair!=null&&resultPair.first==200){
								Toast.makeText(ItemInfoActivity.this, "下架成功", Toast.LENGTH_SHORT).show();
								finish();
							}else{
								if(resultPair!=null&&resultPair.first==404){
									Toast.makeText(ItemInfoActivity.this, "已经有人购买这件宝贝,无法下架", Toast.LENGTH_SHORT).show();
								}else{
									Toast.makeText(ItemInfoActivity.this, "网络异常,请稍后再试", Toast.LENGTH_SHORT).show();
								}
								dialog.dismiss();
							}
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
						}
					}).show();
				}
			}else{
				//未登录
				Toast.makeText(ItemInfoActivity.this, "登录之后才可购买", Toast.LENGTH_SHORT).show();
				Intent intent=new Intent();
				intent.setClass(ItemInfoActivity.this, AccountActivity.class);
				startActivity(intent);
			}
		}
		
	}
}
