/*
 * Lets a seller fill in an item for an auction listing, attach up to four photos, upload them to
 * Qiniu storage and then post the order as JSON. Photo buttons open a picker activity, and its
 * result stores a local path for each button id. Choice dialogs and a category overlay fill text
 * fields that publish() later reads back. publish() checks the form, fetches upload key/token
 * pairs once, and starts one asynchronous upload per photo, plus an optional small image. Each
 * upload callback bumps shared counters and calls uploadImgEnd(), which waits for every expected
 * reply, builds the image fields in genOrderImgs() and sends the order, while mIsPublish blocks a
 * second publish meanwhile.
 */
package com.peltezo.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.InstrumentedActivity;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qiniu.auth.JSONObjectRet;
import com.peltezo.app.Network.HttpRun;
import com.peltezo.app.Network.ImageCompress;
import com.peltezo.app.Network.QiniuUtils;
import com.peltezo.app.data.Preferences;
import com.peltezo.app.mine.InputAddrActivity;
import com.peltezo.app.mine.verify.PhoneVerifyActivity;
import com.peltezo.app.model.OrderItem.ImageInfo;
import com.peltezo.app.model.OrderItem.PublishOrder;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PublishActivity extends InstrumentedActivity {
	private final static String TAG = "PublishActivity";
	/**
	 * Option labels shown in the single-choice dialogs. The chosen index is kept in mSelectSize,
	 * mSelectNewOld or mSelectLogistic, and the label is copied into the matching text view, which
	 * publish() later reads.
	 */
	private final static String[] sPublishSize = new String[]{ "XS", "S", "M", "L", "XL", "XXL", "其它" };
	private final static String[] sNewOld = new String[]{ "全新", "九成新", "八成新", "多次穿洗"};
	private final static String[] sLogistic = new String[]{ "仅线下自取", "快递-买家到付", "快递-卖家包邮", "不限"};
	/**
	 * Key used both for the intent extra that carries the order GUID in and for the saved-state
	 * bundle, so the same GUID survives activity recreation.
	 */
	public  final static String PARAM_GUID = "ParamGUID";
	private String    mOrderGUID;
	private DisplayImageOptions mImageLoaderOptions;
	/**
	 * Base domain passed to QiniuUtils.getImgUrl to turn an uploaded key into the image name
	 * stored on the order.
	 */
	private String mQiniuImgDomain;
	
	ProgressDialog           progressDialog;
	ImageButton              mPhotoBtn1;
	ImageButton              mPhotoBtn2;
	ImageButton              mPhotoBtn3;
	ImageButton              mPhotoBtn4;

	
	/**
	 * Local photo path for each photo button's view id. publish() also adds key -1 with a null
	 * value as a marker for the small image, so the key count equals the number of uploads
	 * uploadImgEnd() waits for.
	 */
	HashMap<Integer, String>    mPhotoPathDict = new HashMap<Integer, String>();
	/**
	 * Upload result for each slot index, not view id: 0 to 3 for the four buttons and -1 for the
	 * small image. genOrderImgs() sorts these keys to order the images.
	 */
	HashMap<Integer, ImageInfo> mSuccessedInfoDict = new HashMap<Integer, ImageInfo>();
	/**
	 * Upload key/token pairs from the server, fetched once and reused on later attempts. Pair i
	 * serves photo slot i, and when there are more than four pairs the last one serves the small
	 * image.
	 */
	List<Pair<String, String>>  mKeyTokenList = new ArrayList<Pair<String, String>>();
	private PublishOrder        mOrderObj = new PublishOrder();
	/**
	 * Counters shared by all upload callbacks: uploads that have replied (success or failure) and
	 * uploads that returned a usable key. Both are reset to zero on each failure path in
	 * uploadImgEnd().
	 */
	private int                 mHadUpload = 0;
	private int                 mUploadSuccess = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publish);
	    
		mQiniuImgDomain = getResources().getString(R.string.qiniu_img_domain);
		// On recreation the GUID comes from the saved bundle instead of the intent, matching what
		// onSaveInstanceState writes.
		mOrderGUID = (savedInstanceState == null) ? getIntent().getStringExtra(PARAM_GUID) : savedInstanceState.getString(PARAM_GUID);
		if (mOrderGUID == null) {
			Toast.makeText(getApplicationContext(), "发生未知错误，请重试", Toast.LENGTH_LONG).show();
			finish();
		}
		
		// Local photos are shown without memory or disk caching, rotated per EXIF and decoded as
		// RGB_565. The same options are reused for category icons in the grid adapter.
		mImageLoaderOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(false)
			.cacheOnDisk(false)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
		
		// 地址显示
		String addr = Preferences.getInstance().getAddress();
		TextView v = (TextView)findViewById(R.id.publish_address_text);
		// A missing address and the literal string "nullnull" both show the placeholder text.
		if (addr == null || addr.equals("nullnull"))
			addr = "还未录入地址";
		v.setText(addr);
		findViewById(R.id.publish_addr_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent();
				i.setClass(PublishActivity.this, InputAddrActivity.class);
				// 来自发布页
				i.putExtra("ParamType", 1);
				// The ParamType extra of 1 tells the address screen it was opened from here. On
				// RESULT_OK, onActivityResult refreshes the address text from Preferences.
				startActivityForResult(i, InputAddrActivity.REQUEST_CODE_INPUTADDR);
			}
		});
		
		// 右上角的取消按钮
		Button cancelBtn = (Button)findViewById(R.id.publish_cancel_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Confirming discards the form, since nothing on this screen is saved before
				// publishing; the negative button only closes the dialog.
				new AlertDialog.Builder(PublishActivity.this)
				.setTitle("温馨提示")
				.setMessage("您要取消发布吗？所有信息将不会被保存")
				.setPositiveButton("确定", new DialogInterface.OnClickListener(){
					@Override 
					public void onClick(DialogInterface dialog, int which) {
	   					dialog.dismiss();
						finish();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener(){
					@Override 
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				}).show();
			}
		});

		// 发布按钮
		Button okBtn = (Button)findViewById(R.id.publish_ok_btn);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// mIsPublish stays true from here until a form error, a failed token fetch or
				// upload, or a server result clears it, so repeated taps during an upload start no
				// second publish.
				if (mIsPublish == false) {
					mIsPublish = true;
					publish();
				}
			}
		});
		
		// 拍照点击
		OnTakePhotoBtnClicked photol = new OnTakePhotoBtnClicked();
		// All four buttons share one listener, which tells them apart by view id. That id is also
		// the key later used in mPhotoPathDict.
		mPhotoBtn1 = (ImageButton)findViewById(R.id.publish_photo_1_btn);
		mPhotoBtn1.setOnClickListener(photol);
		mPhotoBtn2 = (ImageButton)findViewById(R.id.publish_photo_2_btn);
		mPhotoBtn2.setOnClickListener(photol);
		mPhotoBtn3 = (ImageButton)findViewById(R.id.publish_photo_3_btn);
		mPhotoBtn3.setOnClickListener(photol);
		mPhotoBtn4 = (ImageButton)findViewById(R.id.publish_photo_4_btn);
		mPhotoBtn4.setOnClickListener(photol);
		
		// 显示尺码选择界面
		findViewById(R.id.publish_size_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialog.Builder builder = new AlertDialog.Builder(PublishActivity.this);  
				builder.setTitle("请选择尺码");  
				// Tapping an item arrives with i >= 0: the index is stored, the label shown and
				// the dialog closed at once. The 取消 button arrives as BUTTON_NEGATIVE, which
				// matches neither branch, so it only dismisses and keeps the earlier choice.
				// mCacheSelect is reset to -1 after every click.
				DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialogInterface, int i) {  
		            	if (i >= 0) {
		            		mCacheSelect = i;
		            		mSelectSize = i;
		            		TextView t = (TextView)findViewById(R.id.publish_size_text);
	            			t.setText(sPublishSize[mSelectSize]);
		            	}
		            	else if (i == DialogInterface.BUTTON_POSITIVE) {
		            		if (-1 != mCacheSelect) {
		            			mSelectSize = mCacheSelect;
		            		}
		            		TextView t = (TextView)findViewById(R.id.publish_size_text);
	            			t.setText(sPublishSize[mSelectSize]);
		            	}
		            	dialogInterface.dismiss();
		            	mCacheSelect = -1;
		            }  
		        };
				// The stored index preselects the current choice. It starts at 0, so the first
				// option is checked on first opening, though this code writes the text view only
				// after a tap.
				builder.setSingleChoiceItems(sPublishSize, mSelectSize, cl);
				builder.setNegativeButton("取消", cl); 
				builder.show();
			}
		});
		
		// 显示新旧选择界面
		findViewById(R.id.publish_new_old_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialog.Builder builder = new AlertDialog.Builder(PublishActivity.this);  
				builder.setTitle("请选择新旧");  
				// Works like the size dialog: a tap stores the index in mSelectNewOld and updates
				// publish_is_new_text, whose text publish() sends as prop.is_new.
				DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialogInterface, int i) {  
		            	if (i >= 0) {
		            		mCacheSelect = i;
		            		mSelectNewOld = i;
		            		TextView t = (TextView)findViewById(R.id.publish_is_new_text);
	            			t.setText(sNewOld[mSelectNewOld]);
		            	}
		            	else if (i == DialogInterface.BUTTON_POSITIVE) {
		            		if (-1 != mCacheSelect) {
		            			mSelectNewOld = mCacheSelect;
		            		}
		            		TextView t = (TextView)findViewById(R.id.publish_is_new_text);
	            			t.setText(sNewOld[mSelectNewOld]);
		            	}
		            	dialogInterface.dismiss();
		            	mCacheSelect = -1;
		            }  
		        };
				builder.setSingleChoiceItems(sNewOld, mSelectNewOld, cl);
				builder.setNegativeButton("取消", cl); 
				builder.show();
			}
		});
		
		// 显示物流选择界面
		findViewById(R.id.publish_logistic_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialog.Builder builder = new AlertDialog.Builder(PublishActivity.this);  
				builder.setTitle("请选择新旧");  
				// Same pattern again. The chosen label in publish_logistis_text, not the index, is
				// what publish() sends as logistis.
				DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialogInterface, int i) {  
		            	if (i >= 0) {
		            		mCacheSelect = i;
		            		mSelectLogistic = i;
		            		TextView t = (TextView)findViewById(R.id.publish_logistis_text);
	            			t.setText(sLogistic[mSelectLogistic]);
		            	}
		            	else if (i == DialogInterface.BUTTON_POSITIVE) {
		            		if (-1 != mCacheSelect) {
		            			mSelectLogistic = mCacheSelect;
		            		}
		            		TextView t = (TextView)findViewById(R.id.publish_logistis_text);
	            			t.setText(sLogistic[mSelectLogistic]);
		            	}
		            	dialogInterface.dismiss();
		            	mCacheSelect = -1;
		            }  
		        };
				builder.setSingleChoiceItems(sLogistic, mSelectLogistic, cl);
				builder.setNegativeButton("取消", cl); 
				builder.show();
			}
		});
		
		// 选择分类界面
		findViewById(R.id.publish_category_text).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the category overlay. A grid item click or a tap on the mask layout hides
				// it again.
				findViewById(R.id.publish_select_category_layout).setVisibility(View.VISIBLE);
			}
		});
		
		findViewById(R.id.publish_category_mask_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				findViewById(R.id.publish_select_category_layout).setVisibility(View.GONE);
			}
		});

		// 分类适配器
		ViewGroup dressLayout   = (ViewGroup)findViewById(R.id.found_dress_layout);
		ViewGroup shoesLayout   = (ViewGroup)findViewById(R.id.found_shoes_layout);
		ViewGroup bagsLayout    = (ViewGroup)findViewById(R.id.found_bags_layout);
		ViewGroup necklaceLayout= (ViewGroup)findViewById(R.id.found_necklace_layout);
		ViewGroup makeupLayout  = (ViewGroup)findViewById(R.id.found_makeup_layout);
		ViewGroup moreLayout    = (ViewGroup)findViewById(R.id.found_more_layout);
		
		// The constructor takes makeup first, then dress, more, shoes, bags and necklace; the
		// arguments must follow that parameter order.
		OnTabClickedListener l = new OnTabClickedListener(makeupLayout, dressLayout, moreLayout, shoesLayout, bagsLayout, necklaceLayout);
		dressLayout.setOnClickListener(l);
		shoesLayout.setOnClickListener(l);
		bagsLayout.setOnClickListener(l);
		necklaceLayout.setOnClickListener(l);
		makeupLayout.setOnClickListener(l);
		moreLayout.setOnClickListener(l);

		mCategoryGrid = (GridView)findViewById(R.id.found_gridview);
		// Simulating a click on the dress tab marks it active and fills the grid before the
		// overlay is ever shown. mCategoryGrid has to be assigned first, because the grid is
		// filled inside this call.
		l.onClick(dressLayout);
	}
	
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
		// Only the GUID is put in the bundle here. Photo paths, selected indexes and tokens held
		// in fields are not.
		savedInstanceState.putString(PARAM_GUID, mOrderGUID);  
    }
	
	/**
	 * Closes any progress dialog, shows the message and clears mIsPublish, so the user can correct
	 * the form and tap publish again.
	 */
	private void showErrorDialog(String errorMsg) {
		if (progressDialog != null)
			progressDialog.dismiss();
		
		new AlertDialog.Builder(PublishActivity.this)
		.setTitle("商品发布")
		.setMessage(errorMsg)
		.setPositiveButton("确定", new DialogInterface.OnClickListener(){
			@Override 
			public void onClick(DialogInterface dialog, int which) {}
		}).show();
		
		mIsPublish = false;
	}
	
	/**
	 * Closes the progress dialog; confirming the success dialog finishes the activity.
	 */
	private void showSuccessDialog(String msg) {
		if (progressDialog != null)
			progressDialog.dismiss();
		
		new AlertDialog.Builder(PublishActivity.this)
        .setTitle("发布成功")
        .setMessage(msg)
        .setPositiveButton("确定", new DialogInterface.OnClickListener(){
        	@Override 
        	public void onClick(DialogInterface dialog, int which) {
        		finish();
        	}
        }).show();
		
		mIsPublish = false;
	}
	
	private String getTextStr(int id) {
		TextView t = (TextView)findViewById(id);
		// Returns trimmed text, so input of only spaces counts as empty in every check in
		// publish().
		return t.getText().toString().trim();
	}

	/**
	 * Collects the non-empty trimmed values of the three tag fields in order, and returns null
	 * when all are empty. For example "a", "", "b" gives ["a", "b"].
	 */
	private String[] getTags() {
		String tag1Str = getTextStr(R.id.item_info_tag_1_text);
		String tag2Str = getTextStr(R.id.item_info_tag_2_text);
		String tag3Str = getTextStr(R.id.item_info_tag_3_text);
		
		List<String> tagsList = new ArrayList<String>();
		if (tag1Str != null && !tag1Str.equals(""))
			tagsList.add(tag1Str);
		if (tag2Str != null && !tag2Str.equals(""))
			tagsList.add(tag2Str);
		if (tag3Str != null && !tag3Str.equals(""))
			tagsList.add(tag3Str);
		
		if (tagsList.size() == 0)
			return null;
		
		return tagsList.toArray(new String[0]);
	}
	
	private boolean mIsPublish = false;
	/**
	 * Checks run in a fixed order and stop at the first failure: main photo, category, price,
	 * tags, size, original price. Only after all pass is the progress dialog shown and are uploads
	 * started; the server call itself happens later in uploadImgEnd().
	 */
	private void publish() {
		// The main photo is present only once onActivityResult has stored a path under
		// mPhotoBtn1's id.
		if (!mPhotoPathDict.containsKey(mPhotoBtn1.getId())) {
			showErrorDialog("商品必须有主图");
			return;
		}
		else if (getTextStr(R.id.publish_category_text).equals("")) {
			showErrorDialog("分类不能为空");
			return;
		}
		else {
			mOrderObj.category = getTextStr(R.id.publish_category_text);
		}

		if (getTextStr(R.id.publish_price_text).equals("")) {
			showErrorDialog("最低翻牌价格不能为空");
			return;
		}
		else {
			// The field must hold a whole number that fits an int; anything else is refused.
			try {
				mOrderObj.true_price = Integer.parseInt(getTextStr(R.id.publish_price_text));
			} catch (NumberFormatException e) {
				showErrorDialog("请输入正确的价格");
				return;
			}
		}

		if (true) {
			// Tags are rebuilt on each attempt, so a retry after an error does not append them
			// twice.
			mOrderObj.tags.clear();
			String[] tags = getTags();
			if (tags != null) {
				int tagsLength = 0;
				for (int i=0; i<tags.length; i++) {
					String tag = tags[i];
					if (tag != null && !tag.equals("")) {
						tagsLength += 1;
						// Length is counted in Java chars, so an 11-char tag such as "abcdefghijk"
						// is refused.
						if (tag.length() > 10) {
							showErrorDialog("单个标签不能超过五个字");
							return;
						}
						
						mOrderObj.tags.add(tag);
					}
				}
				
				if (tagsLength > 3) {
					showErrorDialog("标签最多只能为三个");
					return;
				}
			}
		}
		
		String size = getTextStr(R.id.publish_size_text);
		if (size == null || "".equals(size)) {
			showErrorDialog("请输入尺码");
			return;
		}
		
		String original_price = getTextStr(R.id.publish_original_price_text);
		if (original_price == null || "".equals(original_price)) {
			showErrorDialog("请输入原价");
			return;
		}
		
		// 发布
		progressDialog = ProgressDialog.show(PublishActivity.this, "请稍等...", "正在发布...", true);
		
		// The title is simply the chosen category name.
		mOrderObj.title = mOrderObj.category;
		mOrderObj.prop.brand = getTextStr(R.id.publish_brand_text);
		mOrderObj.prop.is_new = getTextStr(R.id.publish_is_new_text);
		mOrderObj.prop.size = getTextStr(R.id.publish_size_text);
		// Same rule for the original price.
		try {
			mOrderObj.prop.original_price = Integer.parseInt(getTextStr(R.id.publish_original_price_text));
		} catch (NumberFormatException e) {
			showErrorDialog("请输入正确的原价");
			return;
		}
		mOrderObj.prop.ps = getTextStr(R.id.publish_ps_text);
		mOrderObj.logistis = getTextStr(R.id.publish_logistis_text);
		// The listing duration comes from a string resource parsed as an int.
		mOrderObj.duration = Integer.parseInt(getResources().getString(R.string.publish_duration));
		mOrderObj.is_auction = true;
		
		// Tokens are fetched only when none are cached, so a retry after a failed upload reuses
		// the pairs from the first attempt.
		if (mKeyTokenList.size() == 0) {
			Preferences pf = Preferences.getInstance();
			try {
				mKeyTokenList = HttpRun.getOrderImgToken(mOrderGUID, pf.getUserID(), pf.getSession());
			} catch (HttpRun.NetConnectError e) {
				Log.e(TAG, e.getMessage());
			}
			
			// A network exception leaves the list empty, and a null or empty reply ends the same
			// way: the dialog closes, a network error shows, and an empty list is restored so the
			// next tap fetches again.
			if (mKeyTokenList == null || mKeyTokenList.size() == 0) {
				progressDialog.dismiss();
				com.peltezo.app.Network.Helper.showNetErrorDialog(PublishActivity.this);
				mKeyTokenList = new ArrayList<Pair<String, String>>();
				mIsPublish = false;
				return;
			}
		}

		// A fifth pair means a small image is also uploaded, and the -1 marker raises by one the
		// number of replies uploadImgEnd() waits for. Example: main photo plus photo 3 with five
		// pairs gives keys {btn1, btn3, -1}, so three replies are needed.
		if (mKeyTokenList.size() > 4) {
			mPhotoPathDict.put(-1, null); // -1 代表小图
		}
		
		// Slot i maps to button i+1 and to token pair i. Slots with no path are skipped, with no
		// upload and no callback.
		for (int i=0; i<4; i++) {
			int btnID = -1;
			switch (i) {
			case 0:
				btnID = mPhotoBtn1.getId();
				break;
			case 1:
				btnID = mPhotoBtn2.getId();
				break;
			case 2:
				btnID = mPhotoBtn3.getId();
				break;
			case 3:
				btnID = mPhotoBtn4.getId();
				break;
			}
			
			String path = mPhotoPathDict.get(btnID);
			if (path == null || path.equals(""))
				continue;
			
			Pair<String, String> pair = mKeyTokenList.get(i);
			// Each photo is compressed with bounds 720 by 1280 and encoded as JPEG at quality 100.
			// The upload is given the byte array, not the bitmap, so the bitmap is recycled right
			// after the call.
			Bitmap bitmap = ImageCompress.getCompressedImg(path, 720, 1280);
			ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			// The listener carries slot index i, not the view id, so results land in
			// mSuccessedInfoDict under 0 to 3.
			QiniuUtils.upload(pair.first, pair.second, baos.toByteArray(), new OnQiniuUploadListener(i));
			bitmap.recycle();
		}
		
		if (mPhotoPathDict.containsKey(-1)) {
			String path = mPhotoPathDict.get(mPhotoBtn1.getId());
			if (path == null || path.equals("")) {
				return;
			}
			
			// The small image is a second, smaller copy (360 by 640) of the main photo, uploaded
			// with the last pair and reported under index -1.
			int i = mKeyTokenList.size()-1;
			Pair<String, String> pair = mKeyTokenList.get(i);
			Bitmap bitmap = ImageCompress.getCompressedImg(path, 360, 640);
			ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			QiniuUtils.upload(pair.first, pair.second, baos.toByteArray(), new OnQiniuUploadListener(-1));
			bitmap.recycle();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The address screen returns under its own request code. Any other RESULT_OK with data is
		// treated as a photo result from GetPhotoActivity, carrying PicPath and the ViewID that
		// was sent out.
		if (requestCode == InputAddrActivity.REQUEST_CODE_INPUTADDR && resultCode == RESULT_OK) {
			// 更新界面
			TextView v = (TextView)findViewById(R.id.publish_address_text);
			v.setText(Preferences.getInstance().getAddress());
		}
		else if(resultCode == RESULT_OK && data != null){
			Bundle bundle = data.getExtras();
			String path   = bundle.getString("PicPath");
			int    viewID = bundle.getInt("ViewID");
			
			if (viewID == mPhotoBtn1.getId())
				loadLocalPic(path, mPhotoBtn1);
			else if (viewID == mPhotoBtn2.getId())
				loadLocalPic(path, mPhotoBtn2);
			else if (viewID == mPhotoBtn3.getId())
				loadLocalPic(path, mPhotoBtn3);
			else if (viewID == mPhotoBtn4.getId())
				loadLocalPic(path, mPhotoBtn4);
			
			// The path is stored even when ViewID matches no button, and choosing again for the
			// same button overwrites its path.
			mPhotoPathDict.put(viewID, path);
		}
	}
	
	private ImageLoader mImageLoader = ImageLoader.getInstance();
	private void loadLocalPic(String path, ImageView img) {
		mImageLoader.displayImage("file://" + path, img, mImageLoaderOptions);
	}

	private GridView mCategoryGrid;
	/**
	 * Index tapped in the open choice dialog, or -1 when there is none; each dialog resets it on
	 * every click.
	 */
	private int mCacheSelect = -1;
	// select
	private int mSelectSize = 0;
	private int mSelectNewOld = 0;
	private int mSelectLogistic = 0;

	// 拍照点击
	class OnTakePhotoBtnClicked implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Once the main photo has a path it cannot be replaced, while the other three buttons
			// may be picked again.
			if (view.getId() == R.id.publish_photo_1_btn && mPhotoPathDict.containsKey(R.id.publish_photo_1_btn)) {
				Toast.makeText(PublishActivity.this, "主图不能更改", Toast.LENGTH_SHORT).show();
				return;
			}
			
			Intent i = new Intent(PublishActivity.this, GetPhotoActivity.class);  
            // 构建Bundle对象并放入按钮ID，传递给拍照页
            Bundle b = new Bundle();   
            // The button's id goes out and comes back unchanged, which tells onActivityResult
            // which slot the picture is for.
            b.putInt("ViewID", view.getId());
            i.putExtras(b);  
            startActivityForResult(i, 0);
		}
	}
	
	/**
	 * Keeps exactly one of the six category tabs highlighted, tracks it in mCurTab, and fills
	 * mCategoryGrid with that tab's categories.
	 */
	class OnTabClickedListener implements View.OnClickListener {
		ViewGroup mCurTab;
		ViewGroup mMakeupLayout;
		ViewGroup mDressLayout;
		ViewGroup mMoreLayout;
		ViewGroup mShoesLayout;
		ViewGroup mBagsLayout;
		ViewGroup mNecklaceLayout;
		
		/**
		 * Adapters are looked up here by category name before any network fetch; only names found
		 * here skip the request.
		 */
		private HashMap<String, FoundCategoryGridAdapter> mCatagorySourceCache = new HashMap<String, FoundCategoryGridAdapter>();
		
		public OnTabClickedListener(ViewGroup makeupLayout, ViewGroup dressLayout, ViewGroup moreLayout, ViewGroup shoesLayout, ViewGroup bagsLayout, ViewGroup necklaceLayout) {
			mMakeupLayout   = makeupLayout;
			mDressLayout    = dressLayout;
			mMoreLayout     = moreLayout;
			mShoesLayout    = shoesLayout;
			mBagsLayout     = bagsLayout;
			mNecklaceLayout = necklaceLayout;
		}
		
		/**
		 * Activating a tab sets mCurTab, switches its background, text colour and icon to the
		 * active versions, then loads its grid. Deactivating only restores the plain look and
		 * leaves mCurTab alone.
		 */
		private void setMoreTab(boolean isActive) {
			if (isActive)
				mCurTab = mMoreLayout;
			mMoreLayout.setBackgroundResource(isActive ? R.drawable.bg_searchmenu_active : R.drawable.bg_searchmenu);
			((TextView)mMoreLayout.findViewById(R.id.found_more_text)).setTextColor(getResources().getColor(isActive ? R.color.content_red : R.color.content_gray));
			((ImageView)mMoreLayout.findViewById(R.id.found_more_img)).setImageDrawable(getResources().getDrawable(isActive ? R.drawable.icon_search_more_active : R.drawable.icon_search_more));
			if (isActive) {
				inputCategoryGrid("其它");
			}
		}
		
		private void setDressTab(boolean isActive) {
			if (isActive)
				mCurTab = mDressLayout;
			mDressLayout.setBackgroundResource(isActive ? R.drawable.bg_searchmenu_active : R.drawable.bg_searchmenu);
			((TextView)mDressLayout.findViewById(R.id.found_dress_text)).setTextColor(getResources().getColor(isActive ? R.color.content_red : R.color.content_gray));
			((ImageView)mDressLayout.findViewById(R.id.found_dress_img)).setImageDrawable(getResources().getDrawable(isActive ? R.drawable.icon_search_dress_active : R.drawable.icon_search_dress));
			if (isActive) {
				inputCategoryGrid("女装");
			}
		}
		
		private void setMakeupTab(boolean isActive) {
			if (isActive)
				mCurTab = mMakeupLayout;
			mMakeupLayout.setBackgroundResource(isActive ? R.drawable.bg_searchmenu_active : R.drawable.bg_searchmenu);
			((TextView)mMakeupLayout.findViewById(R.id.found_makeup_text)).setTextColor(getResources().getColor(isActive ? R.color.content_red : R.color.content_gray));
			((ImageView)mMakeupLayout.findViewById(R.id.found_makeup_img)).setImageDrawable(getResources().getDrawable(isActive ? R.drawable.icon_search_makeup_active : R.drawable.icon_search_makeup));
			if (isActive) {
				inputCategoryGrid("化妆");
			}
		}
		
		private void setShoesTab(boolean isActive) {
			if (isActive)
				mCurTab = mShoesLayout;
			mShoesLayout.setBackgroundResource(isActive ? R.drawable.bg_searchmenu_active : R.drawable.bg_searchmenu);
			((TextView)mShoesLayout.findViewById(R.id.found_shoes_text)).setTextColor(getResources().getColor(isActive ? R.color.content_red : R.color.content_gray));
			((ImageView)mShoesLayout.findViewById(R.id.found_shoes_img)).setImageDrawable(getResources().getDrawable(isActive ? R.drawable.icon_search_shoes_active : R.drawable.icon_search_shoes));
			if (isActive) {
				inputCategoryGrid("鞋");
			}
		}
		
		private void setBagsTab(boolean isActive) {
			if (isActive)
				mCurTab = mBagsLayout;
			mBagsLayout.setBackgroundResource(isActive ? R.drawable.bg_searchmenu_active : R.drawable.bg_searchmenu);
			((TextView)mBagsLayout.findViewById(R.id.found_bags_text)).setTextColor(getResources().getColor(isActive ? R.color.content_red : R.color.content_gray));
			((ImageView)mBagsLayout.findViewById(R.id.found_bags_img)).setImageDrawable(getResources().getDrawable(isActive ? R.drawable.icon_search_active : R.drawable.icon_search_bag));
			if (isActive) {
				inputCategoryGrid("箱包");
			}
		}

		private void setNecklaceTab(boolean isActive) {
			if (isActive)
				mCurTab = mNecklaceLayout;
			mNecklaceLayout.setBackgroundResource(isActive ? R.drawable.bg_searchmenu_active : R.drawable.bg_searchmenu);
			((TextView)mNecklaceLayout.findViewById(R.id.found_necklace_text)).setTextColor(getResources().getColor(isActive ? R.color.content_red : R.color.content_gray));
			((ImageView)mNecklaceLayout.findViewById(R.id.found_necklace_img)).setImageDrawable(getResources().getDrawable(isActive ? R.drawable.icon_search_necklace_active : R.drawable.icon_search_necklace));
			if (isActive) {
				inputCategoryGrid("配饰");
			}
		}
		
		/**
		 * HttpRun.getCategory returns pairs of display name and image URI. A null result returns
		 * early and leaves the earlier grid in place; a network error shows a toast instead.
		 */
		private void inputCategoryGrid(String categoryStr) {
			try {
				FoundCategoryGridAdapter adapter = null;
				if (!mCatagorySourceCache.containsKey(categoryStr)) {
					ArrayList<Pair<String, String>> itemSource = HttpRun.getCategory(categoryStr);
					if (itemSource == null)
						return;
			
					adapter = new FoundCategoryGridAdapter(PublishActivity.this, itemSource);
				}
				else {
					adapter = mCatagorySourceCache.get(categoryStr);
				}
				
				if (adapter != null) {
					mCategoryGrid.setAdapter(adapter);
					// Picking a grid item writes its name into publish_category_text, which
					// publish() requires and uses as both category and title, then hides the
					// overlay.
					mCategoryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
							@SuppressWarnings("unchecked")
							Pair<String, String> item = (Pair<String, String>)parent.getItemAtPosition(position);
							findViewById(R.id.publish_select_category_layout).setVisibility(View.GONE);
							TextView t = (TextView)findViewById(R.id.publish_category_text);
							t.setText(item.first);
						}
					});
				} 
			}
			catch(HttpRun.NetConnectError e) {
				Toast.makeText(PublishActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
			}
		}
		
		@Override
		public void onClick(View view) {
			final int activeID = view.getId();
			// A click on the already active tab does nothing, so its grid is not reloaded.
			// Otherwise the tapped tab is activated before the five others are cleared.
			if (mCurTab == null || activeID != mCurTab.getId()) {
				if (activeID == mMoreLayout.getId()) {
					setMoreTab(true);
					setDressTab(false);
					setMakeupTab(false);
					setShoesTab(false);
					setBagsTab(false);
					setNecklaceTab(false);
				}
				else if (activeID == mDressLayout.getId()) {
					setDressTab(true);
					setMoreTab(false);
					setMakeupTab(false);
					setShoesTab(false);
					setBagsTab(false);
					setNecklaceTab(false);
				}
				else if (activeID == mMakeupLayout.getId()) {
					setMakeupTab(true);
					setMoreTab(false);
					setDressTab(false);
					setShoesTab(false);
					setBagsTab(false);
					setNecklaceTab(false);
				}
				else if (activeID == mShoesLayout.getId()) {
					setShoesTab(true);
					setMoreTab(false);
					setDressTab(false);
					setMakeupTab(false);
					setBagsTab(false);
					setNecklaceTab(false);
				}
				else if (activeID == mBagsLayout.getId()) {
					setBagsTab(true);
					setMoreTab(false);
					setDressTab(false);
					setMakeupTab(false);
					setShoesTab(false);
					setNecklaceTab(false);
				}
				else if (activeID == mNecklaceLayout.getId()) {
					setNecklaceTab(true);
					setMoreTab(false);
					setDressTab(false);
					setMakeupTab(false);
					setShoesTab(false);
					setBagsTab(false);
				}
			}
		}
		
		/**
		 * Shows each category pair as a grid cell: first is the label, and second is the image URI
		 * handed to the shared image loader.
		 */
		public class FoundCategoryGridAdapter extends BaseAdapter {
			private Context context = null;
			private LayoutInflater inflater = null;
			private ArrayList<Pair<String, String>> mItemSource;
			
			public FoundCategoryGridAdapter(Context context, ArrayList<Pair<String, String>> itemSource) {
				this.context = context;
				this.mItemSource = itemSource;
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
				Holder holder = null;
				
				// New cells inflate the item layout and keep a Holder in the tag, and recycled
				// cells reuse it, which avoids repeated findViewById calls.
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.gridview_item_found_category, null);
					holder = new Holder();
					holder.tv = (TextView)convertView.findViewById(R.id.text_category_text);
					holder.img = (ImageView)convertView.findViewById(R.id.img_category_img);
					convertView.setTag(holder);
				} else {
					holder = (Holder)convertView.getTag();
				}

				Pair<String, String> itemData = mItemSource.get(position);
				holder.tv.setText(itemData.first);
				ImageLoader.getInstance().displayImage(itemData.second, holder.img, mImageLoaderOptions);

				return convertView;
			}
			
			private class Holder {
				TextView tv = null;
				ImageView img = null;

				public TextView getTv() {
					return tv;
				}

				public void setTv(TextView tv) {
					this.tv = tv;
				}

				public ImageView getImg() {
					return img;
				}

				public void setImg(ImageView img) {
					this.img = img;
				}
			}
		}
	}
	
	/**
	 * Receives the result of one upload. mCtrlIndex is the slot index (0 to 3, or -1 for the small
	 * image) under which a success is recorded.
	 */
	class OnQiniuUploadListener extends JSONObjectRet {
		private int mCtrlIndex;
		
		OnQiniuUploadListener(int ctrlIndex) {
			mCtrlIndex = ctrlIndex;
		}
		
	    @Override
	    public void onProcess(long current, long total) {
	    	
	    };
	    @Override
	    public void onSuccess(JSONObject resp) {
	    	// Counted before any check, so every reply, good or not, moves uploadImgEnd() closer
	    	// to its total.
	    	++mHadUpload;
	    	
	    	String key = null;
	    	int w = 0, h = 0;
	    	try {
				key = resp.getString("key");
		    	w = resp.getInt("w");
		    	h = resp.getInt("h");
			} catch (JSONException e) {
				// Without its size the image is no success either.
				e.printStackTrace();
				key = null;
			}
	    	
	    	// A missing or empty key counts as finished but not successful, which makes
	    	// uploadImgEnd() report a network error once all replies are in.
	    	if (key == null || key.equals("")) {
	    		uploadImgEnd();
	    		return;
	    	}
	    	
	    	++mUploadSuccess;
	    	
	    	ImageInfo info = new ImageInfo();
	    	// The stored name is the full URL built from the configured domain and the returned
	    	// key, along with the width and height from the reply.
	    	info.name = QiniuUtils.getImgUrl(mQiniuImgDomain, key);
	    	info.w = w;
	    	info.h = h;
	    	mSuccessedInfoDict.put(mCtrlIndex, info);
	    	
	    	uploadImgEnd();
	    }
	    
	    @Override
	    public void onFailure(Exception ex) {
	    	// Failures count toward the total too; without this the final step in uploadImgEnd()
	    	// would never be reached.
	    	++mHadUpload;

	    	uploadImgEnd();
	    }
	}
	
	/**
	 * Called after each upload reply, and returns early until the number of replies equals the
	 * keys in mPhotoPathDict. If any upload failed, both counters reset and a network error shows.
	 * Otherwise the image fields are set, and the order is serialized with Gson and posted.
	 */
	private void uploadImgEnd() {
		if (mHadUpload != mPhotoPathDict.keySet().size())
			return;
		
		if (mUploadSuccess != mHadUpload) {
			progressDialog.dismiss();
			com.peltezo.app.Network.Helper.showNetErrorDialog(PublishActivity.this);
			mIsPublish = false;
			
			mHadUpload = 0;
			mUploadSuccess = 0;
			return;
		}

		// 整理orderobj
		genOrderImgs();
		
		// 通信
		Gson    gson = new Gson();
		String jsonText = gson.toJson(mOrderObj);
		Preferences pf = Preferences.getInstance();
		Pair<Integer, String> resultPair = HttpRun.upblishItem(pf.getUserID(), pf.getSession(), mOrderGUID, jsonText);
		// Status 200 means published. 409 and 412 are refusals with their own dialogs, and any
		// other code or a null reply is treated as a network error.
		if (resultPair != null && resultPair.first == 200) {
			showSuccessDialog("商品发布成功");
		}
		else if (resultPair != null && resultPair.first == 409) {
			progressDialog.dismiss();
			// Confirming this refusal closes the publish screen.
			new AlertDialog.Builder(PublishActivity.this)
			.setTitle("发布失败")
			.setMessage("您只有五个衣架，如果想上传更多衣服，请尽快售出您手中的宝贝吧！")
			.setPositiveButton("确定", new DialogInterface.OnClickListener(){
				@Override 
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).show();
			
			mIsPublish = false;
			
			mHadUpload = 0;
			mUploadSuccess = 0;
		}
		else if (resultPair != null && resultPair.first == 412) {
			progressDialog.dismiss();
			// Confirming opens phone verification while this screen stays open, with the cached
			// tokens and photo paths kept for another attempt.
			new AlertDialog.Builder(PublishActivity.this)
			.setTitle("发布失败")
			.setMessage("亲，做一个靠谱的卖家，绑定手机号，上传更多的宝贝吧！")
			.setPositiveButton("确定", new DialogInterface.OnClickListener(){
				@Override 
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent();
					i.setClass(PublishActivity.this, PhoneVerifyActivity.class);  
					startActivityForResult(i, 0);
				}
			}).show();
			
			mIsPublish = false;
			
			mHadUpload = 0;
			mUploadSuccess = 0;
		}
		else {
			progressDialog.dismiss();
			com.peltezo.app.Network.Helper.showNetErrorDialog(PublishActivity.this);
			mIsPublish = false;
			
			mHadUpload = 0;
			mUploadSuccess = 0;
		}
	}
	
	/**
	 * Sorting the slot keys puts -1 first when present, then the photo slots in order. Example:
	 * keys {2, -1, 0} sort to [-1, 0, 2]; -1 fills the mini thumbnail, slot 0 the thumbnail, and
	 * slot 2 becomes the only entry of imgs.
	 */
	private void genOrderImgs() {
		Object[] indexArray = mSuccessedInfoDict.keySet().toArray();
		Arrays.sort(indexArray, new Comparator() {
		    public int compare(Object o1, Object o2) {
		    	Integer oi1 = (Integer)o1;
		    	Integer oi2 = (Integer)o2;
		    	return oi1 > oi2 ? 1 : oi1 < oi2 ? -1 : 0;  
		    }
		});

		// 小图
		if (mSuccessedInfoDict.containsKey(-1)) {
			ImageInfo tInfo = mSuccessedInfoDict.get(-1);
			mOrderObj.mini_thumbnail = tInfo.name;
			mOrderObj.mini_thumbnail_h = tInfo.h;
			mOrderObj.mini_thumbnail_w = tInfo.w;
		}
		// 大图的第一个绝对存在
		// The main photo comes first, after the small image when there is one.
		int mainIndex = mSuccessedInfoDict.containsKey(-1) ? 1 : 0; // 0为小图
		ImageInfo tInfo = mSuccessedInfoDict.get((Integer)indexArray[mainIndex]);
		mOrderObj.thumbnail = tInfo.name;
		mOrderObj.thumbnail_h = tInfo.h;
		mOrderObj.thumbnail_w = tInfo.w;
		
		// imgs is cleared first, so a retry does not keep images from an earlier attempt.
		mOrderObj.imgs.clear();
		// Starts after the main photo, which is already used as the thumbnail (and the small
		// image before it). The remaining slots keep ascending slot order.
		for (int i=mainIndex+1; i<indexArray.length; i++) {
			ImageInfo imgInfo = mSuccessedInfoDict.get((Integer)indexArray[i]);
			mOrderObj.imgs.add(imgInfo);
		}
	}
}
