/*
 * Lets the user change their avatar, sex and address, keeping the shown values in step with
 * Preferences. The avatar change runs through onActivityResult in stages. A photo picked in
 * GetPhotoActivity is cropped square into a cache file, and a background task then fetches an
 * upload token pair. The crop is compressed and uploaded with QiniuUtils, and
 * OnQiniuUploadListener sends the resulting URL to the server with HttpRun.modifyProfile before
 * showing and saving it. Sex changes are sent with modifyProfile and applied through reflashSex
 * only on success, and the address is edited in InputAddrActivity and re-read from Preferences
 * when it returns OK.
 */
package com.peltezo.app.mine;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.InstrumentedActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qiniu.auth.JSONObjectRet;
import com.soundcloud.android.crop.Crop;
import com.peltezo.app.GetPhotoActivity;
import com.peltezo.app.Network.HttpRun;
import com.peltezo.app.Network.ImageCompress;
import com.peltezo.app.Network.QiniuUtils;
import com.peltezo.app.R;
import com.peltezo.app.data.Preferences;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoModifyActivity extends InstrumentedActivity {
	private DisplayImageOptions mHeaderImageLoaderOptions;
	private static final String TAG = "InfoModifyActivity";
	/**
	 * Sex read at start or last accepted by the server; reflashSex treats only the exact string
	 * "Male" as male.
	 */
	private String mSex;
	/**
	 * Blocks a second photo picker from opening while an avatar change is in progress. A cancelled
	 * pick or crop, a failed token fetch, and the end of the upload and profile update clear it.
	 */
	private boolean mIsModifyThubnamil = false;
	private TextView mMaleText;
	private TextView mFemaleText;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info_modify);
		mHeaderImageLoaderOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.img_avatar_default)
		.showImageForEmptyUri(R.drawable.img_avatar_default)
		.showImageOnFail(R.drawable.img_avatar_default)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		ImageButton returnBtn = (ImageButton) this.findViewById(R.id.info_modify_back_btn);
		returnBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InfoModifyActivity.this.finish();
			}
		});
		
		ImageView thunbmailImg = (ImageView) this.findViewById(R.id.info_modify_user_img);
		// Opens the photo picker with request code 0 and passes this view's ID as ViewID; while an
		// avatar change is in progress, further taps are ignored.
		thunbmailImg.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View view) {

				 if(!mIsModifyThubnamil)
				 {
					 mIsModifyThubnamil = true;
					 Intent intent = new Intent(InfoModifyActivity.this, GetPhotoActivity.class);
					 Bundle extras = new Bundle();
					 extras.putInt("ViewID", view.getId());
					 intent.putExtras(extras);
					 InfoModifyActivity.this.startActivityForResult(intent, 0);
				 }
			 }
		});
		// Shows the saved avatar URL, using the default avatar while loading, on failure or for an
		// empty URL.
		ImageLoader.getInstance().displayImage(Preferences.getInstance().getThunbmail(), 
				thunbmailImg, mHeaderImageLoaderOptions);
		
		mSex = Preferences.getInstance().getSex();
		OnClickSexListener sexListener = new OnClickSexListener(); 
		mMaleText = (TextView) this.findViewById(R.id.info_modify_male_text);
		mMaleText.setOnClickListener(sexListener);
		mFemaleText = (TextView) this.findViewById(R.id.info_modify_female_text);
		mFemaleText.setOnClickListener(sexListener);
		this.findViewById(R.id.verify_address_layout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();  
		        intent.setClass(InfoModifyActivity.this, InputAddrActivity.class);  
		        intent.putExtra("ParamType", 1);
		        startActivityForResult(intent, InputAddrActivity.REQUEST_CODE_INPUTADDR);
			}
		});
		((TextView)this.findViewById(R.id.info_modify_addr_text)).setText(Preferences.getInstance().getAddress());
		
		// Colors the two sex labels from the stored value and writes that value back to
		// Preferences.
		reflashSex();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Branch order matters: the crop check must come before the generic OK branch, which would
		// otherwise take the crop result for a new photo pick. The address result is matched
		// first, so it never reaches the photo branches.
		if(requestCode == InputAddrActivity.REQUEST_CODE_INPUTADDR && resultCode == RESULT_OK)
		{
			((TextView)this.findViewById(R.id.info_modify_addr_text)).setText(Preferences.getInstance().getAddress());
		}
		else if (requestCode == Crop.REQUEST_CROP && resultCode == RESULT_OK) {
			// The token pair is fetched off the main thread, and its first and second values are
			// passed to QiniuUtils.upload in that order. The final data parameter lets the crop
			// result be read once the token arrives.
			new AsyncTask<String, Object, Pair<String, String>>() {
				@Override
				protected Pair<String, String> doInBackground(String... params) {
					try {
						return HttpRun.getUserThumnbailToken(Preferences.getInstance().getUserID(),
								Preferences.getInstance().getSession());

					} catch (HttpRun.NetConnectError e) {
						Log.e(TAG, e.getMessage());
						return null;
					}
				}

				@Override
				protected void onPostExecute(Pair<String, String> userThumnbailToken) {
					if (userThumnbailToken == null) {
						mIsModifyThubnamil = false;
						Toast.makeText(InfoModifyActivity.this, "网络异常,请稍后再试", Toast.LENGTH_SHORT).show();
					}
					else
					{
						Uri cropedImg = Crop.getOutput(data);
						// The cropped file is loaded with 256 and 256 passed as limits, then
						// encoded as JPEG at quality 100; the bytes are taken before the bitmap is
						// recycled.
						Bitmap bitmap = ImageCompress.getCompressedImg(cropedImg.getPath(), 256, 256);
						ByteArrayOutputStream baos = new ByteArrayOutputStream();  
				        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);  
				        QiniuUtils.upload(userThumnbailToken.first, userThumnbailToken.second, baos.toByteArray(), new OnQiniuUploadListener());
				        bitmap.recycle();
					}
				}
			}.execute();
		} else if (resultCode == RESULT_OK && data != null) {
			String localImgPath = data.getExtras().getString("PicPath");
			// Each crop writes to the same cache file, replacing the previous one.
			Uri outputUri = Uri.fromFile(new File(this.getCacheDir(), "cropped"));
			new Crop(Uri.parse("file://"+localImgPath)).output(outputUri).asSquare().start(this);
		} else if (requestCode != InputAddrActivity.REQUEST_CODE_INPUTADDR) {
			// A cancelled photo pick or crop ends the avatar change.
			mIsModifyThubnamil = false;
		}
	}
	
	/**
	 * Receives the upload outcome; the avatar flag is cleared by onFailure or when the profile
	 * update finishes.
	 */
	class OnQiniuUploadListener extends JSONObjectRet {
		@Override
		public void onProcess(long current, long total) {
		}

		@Override
		public void onSuccess(JSONObject resp) {
			try {
				// The public URL is built from the configured image domain and the key returned in
				// the upload reply.
				final String picUrl = QiniuUtils.getImgUrl(getResources().getString(R.string.qiniu_img_domain),resp.getString("key"));
				new AsyncTask<String, Object, Boolean>() {
					@Override
					protected Boolean doInBackground(String... params) {
						// Only the avatar argument is given; the other two profile arguments are
						// null, mirroring the sex update, which passes only the sex.
						return HttpRun.modifyProfile(Preferences.getInstance().getUserID(), 
	    									    Preferences.getInstance().getSession(), null, null, picUrl);
					}

					@Override
					protected void onPostExecute(Boolean isSuccess) {
						// The change ends here, whether the server took the new URL or not.
						mIsModifyThubnamil = false;
			    		if(!isSuccess)
			    		{
			    			Toast.makeText(InfoModifyActivity.this, "网络异常,请稍后再试", Toast.LENGTH_SHORT).show();
			    			return;
			    		}
			    		// The new URL is shown and saved locally only after the server accepts it.
			    		ImageLoader.getInstance().displayImage(picUrl, (ImageView)InfoModifyActivity.this.findViewById(R.id.info_modify_user_img), mHeaderImageLoaderOptions);
			    		Preferences.getInstance().setThunbmail(picUrl);
					}
				}.execute();
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
				// A reply without "key" is reported like a failed upload, which clears the flag.
				onFailure(e);
			}
			
		}

		@Override
		public void onFailure(Exception ex) {
			mIsModifyThubnamil = false;
			Toast.makeText(InfoModifyActivity.this, "网络异常,请稍后再试", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Highlights the selected label in content_red and greys the other; any value other than
	 * "Male" takes the female branch and is stored as "Female".
	 */
	private void reflashSex()
	{
		if(mSex.equals("Male"))
		{
			Preferences.getInstance().setSex("Male");
			mMaleText.setTextColor(this.getResources().getColor(R.color.content_red));
			mFemaleText.setTextColor(this.getResources().getColor(R.color.publish_title_gray));
		}
		else
		{
			Preferences.getInstance().setSex("Female");
			mMaleText.setTextColor(this.getResources().getColor(R.color.publish_title_gray));
			mFemaleText.setTextColor(this.getResources().getColor(R.color.content_red));
		}
	}
	
	/**
	 * Both labels share this listener, which tells them apart by view ID; the request is sent even
	 * when the tapped sex is already selected.
	 */
	private class OnClickSexListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			final String newSex;
			if(v.getId() == R.id.info_modify_male_text)
			{
				newSex = "Male";
			}
			else
			{
				newSex = "Female";
			}
			new AsyncTask<String, Object, Boolean>() {
				@Override
				protected Boolean doInBackground(String... params) {
					return HttpRun.modifyProfile(Preferences.getInstance().getUserID(), 
											    Preferences.getInstance().getSession(), null, newSex, null);
				}

				@Override
				protected void onPostExecute(Boolean isSuccess) {
					if(!isSuccess)
					{
						Toast.makeText(InfoModifyActivity.this, "网络异常,请稍后再试", Toast.LENGTH_SHORT).show();
					}
					else
					{
						// mSex changes only after the server accepts, so a failed request leaves
						// the old highlight in place.
						mSex = newSex;
						reflashSex();
					}
				}
			}.execute();
		}
		
	}
}
