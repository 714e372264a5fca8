/*
 * Collects the front and back photos of an ID card, uploads both with QiniuUtils, then submits the
 * holder's name, ID number and the two image URLs for real-name verification. The caller passes
 * the name and number through PARAM_TRUE_NAME and PARAM_ID_NUM. Each photo button opens
 * GetPhotoActivity, and its result stores a local path keyed by that button's view ID. The submit
 * button checks both paths, fetches two upload tokens and starts one upload per photo. Each
 * OnQiniuUploadListener callback bumps shared counters and calls endUpload, which acts only once
 * both uploads have reported, while mIsUpload blocks the back, photo and submit clicks during a
 * round.
 */
package com.peltezo.app.mine.verify;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qiniu.auth.JSONObjectRet;
import com.peltezo.app.GetPhotoActivity;
import com.peltezo.app.Network.HttpRun;
import com.peltezo.app.Network.QiniuUtils;
import com.peltezo.app.R;
import com.peltezo.app.data.Preferences;
import com.peltezo.app.model.VerifyIDCardInfo;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyUploadPhotoActivity extends Activity {
    /**
     * 身份证真实姓名,String
     */
    public static final String PARAM_TRUE_NAME = "ParamTrueName";

    /**
     * 身份证ID号码,String
     */
    public static final String PARAM_ID_NUM = "ParamIDNum";

    private String mTrueName;
    private String mIDNum;

    private ImageButton mPhotoBtn1;
    private ImageButton mPhotoBtn2;
    private ImageLoader mImageLoader = ImageLoader.getInstance();

    /**
     * Local file path per photo button, keyed by the button's view ID; filled in onActivityResult
     * and read when submitting.
     */
    HashMap<Integer, String> mPhotoPathDict = new HashMap<Integer, String>();
    /**
     * True from a submit click until a check fails or endUpload sees both callbacks; while true,
     * the back, photo and submit clicks do nothing.
     */
    private boolean mIsUpload = false;

    /**
     * Image URLs of finished uploads, stored under "front" for index 0 and "back" for index 1.
     */
    private HashMap<String, String> mSuccessedInfoDict = new HashMap<String, String>();
    /**
     * Callbacks received this round, whether they succeeded or failed; endUpload waits until this
     * equals mNeedUpload.
     */
    private int mHasUpload = 0;
    /**
     * Callbacks whose response carried a non-empty key.
     */
    private int mUploadSuccess = 0;
    private final int mNeedUpload = 2;

    private DisplayImageOptions mImageLoaderOptions;

    /**
     * 成功时返回Status值为1
     */
    public static final String RESULT_STATUS = "ResultStatus";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_upload_photo);

        // After recreation the values come from onSaveInstanceState, otherwise from the caller's
        // Intent extras.
        mTrueName = savedInstanceState == null
                ? getIntent().getStringExtra(PARAM_TRUE_NAME)
                : savedInstanceState.getString(PARAM_TRUE_NAME);

        mIDNum = savedInstanceState == null
                ? getIntent().getStringExtra(PARAM_ID_NUM)
                : savedInstanceState.getString(PARAM_ID_NUM);

        ImageButton returnBtn = (ImageButton) findViewById(R.id.verify_upload_photo_back_btn);
        returnBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Back is ignored while an upload round is running.
                if (!mIsUpload) {
                    // 直接返回,不做任何处理
                    VerifyUploadPhotoActivity.this.finish();
                }
            }
        });

        OnTakePhotoBtnClicked takePhotoListener = new OnTakePhotoBtnClicked();
        mPhotoBtn1 = (ImageButton) findViewById(R.id.verify_add_photo_1_btn);
        mPhotoBtn1.setOnClickListener(takePhotoListener);
        mPhotoBtn2 = (ImageButton) findViewById(R.id.verify_add_photo_2_btn);
        mPhotoBtn2.setOnClickListener(takePhotoListener);

        findViewById(R.id.verify_upload_photo_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mIsUpload) {
                    mIsUpload = true;
                    // Counters and URLs are reset so that a retried round starts from zero.
                    mHasUpload = 0;
                    mUploadSuccess = 0;
                    mSuccessedInfoDict.clear();

                    // Front (button 1) is checked before back (button 2), so only the first
                    // missing photo is reported.
                    if (!mPhotoPathDict.containsKey(mPhotoBtn1.getId())) {
                        Toast.makeText(VerifyUploadPhotoActivity.this, "请提交身份证正面照片", Toast.LENGTH_SHORT).show();
                        // The flag is cleared on every early exit so the user can press submit
                        // again.
                        mIsUpload = false;
                        return;
                    } else if (!mPhotoPathDict.containsKey(mPhotoBtn2.getId())) {
                        Toast.makeText(VerifyUploadPhotoActivity.this, "请提交身份证反面照片", Toast.LENGTH_SHORT).show();
                        mIsUpload = false;
                        return;
                    }

                    // 提交照片
                    List<Pair<String, String>> tokenList = HttpRun.getIDVerifyImgToken(Preferences.getInstance().getUserID(), Preferences.getInstance().getSession());
                    // One token pair is needed per photo, so fewer than two aborts before any
                    // upload starts.
                    if (tokenList == null || tokenList.size() == 0 || tokenList.size() < 2) {
                        Toast.makeText(VerifyUploadPhotoActivity.this, "网络异常,请稍后重试", Toast.LENGTH_LONG).show();
                        mIsUpload = false;
                        return;
                    }

                    // Index 0 maps to button 1 and token 0, and index 1 to button 2 and token 1;
                    // the listener gets the same index so the URL is filed as front or back.
                    for (int i = 0; i < 2; i++) {
                        int viewID = -1;
                        switch (i) {
                            case 0:
                                viewID = mPhotoBtn1.getId();
                                break;
                            case 1:
                                viewID = mPhotoBtn2.getId();
                                break;
                        }

                        String fileName = mPhotoPathDict.get(viewID);
                        if (fileName == null || fileName.equals("")) {
                            continue;
                        }

                        Pair<String, String> pair = tokenList.get(i);
                        QiniuUtils.upload(VerifyUploadPhotoActivity.this, pair.first, pair.second, fileName, new OnQiniuUploadListener(i));
                    }
                }
            }
        });

        // Pictures are decoded without memory or disk caching, rotated by their EXIF data and held
        // as RGB_565, which uses two bytes per pixel instead of four for ARGB_8888.
        mImageLoaderOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(false) // 内存缓存
                .cacheOnDisk(false) // 硬盘缓存
                .considerExifParams(true) // 旋转
                .bitmapConfig(Bitmap.Config.RGB_565) // 图片解码配置
                .build();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the name and ID number are kept across recreation.
        outState.putString(PARAM_TRUE_NAME, mTrueName);
        outState.putString(PARAM_ID_NUM, mIDNum);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick or missing data leaves the stored paths unchanged.
        if (resultCode == RESULT_OK && data != null) {
            Bundle bundle = data.getExtras();
            String path = bundle.getString("PicPath");
            // The view ID echoes the one sent by OnTakePhotoBtnClicked and picks which button's
            // preview and path to update.
            int viewID = bundle.getInt("ViewID");
            if (viewID == mPhotoBtn1.getId()) {
                loadLocalPic(path, mPhotoBtn1);
            } else if (viewID == mPhotoBtn2.getId()) {
                loadLocalPic(path, mPhotoBtn2);
            }

            // Picking again for the same button replaces its earlier path.
            mPhotoPathDict.put(viewID, path);
        }
    }

    private void loadLocalPic(String path, ImageView img) {
        mImageLoader.displayImage("file://" + path, img, mImageLoaderOptions);
    }

    private void endUpload() {
        // Called after every callback, it does nothing until both uploads have reported; after the
        // first callback mHasUpload is 1 and it returns.
        if (mHasUpload == mNeedUpload) {
            mIsUpload = false;
            // Any failed upload or missing key leaves mUploadSuccess below 2, and a network error
            // is shown instead of submitting.
            if (mUploadSuccess == mNeedUpload) {
                // 发起认证请求
                VerifyIDCardInfo uploadObj = new VerifyIDCardInfo();
                uploadObj.card_num = mIDNum;
                uploadObj.session = Preferences.getInstance().getSession();
                uploadObj.true_name = mTrueName;
                uploadObj.pic_urls.put("front", mSuccessedInfoDict.get("front"));
                uploadObj.pic_urls.put("back", mSuccessedInfoDict.get("back"));

                // Gson serializes fields by name, so card_num, pic_urls, true_name and session
                // become the JSON keys.
                Gson gson = new Gson();
                boolean isSuccess = HttpRun.uploadNameVerifyInfo(Preferences.getInstance().getUserID(), gson.toJson(uploadObj));
                mIsUpload = false;
                if (isSuccess) {
                    Toast.makeText(VerifyUploadPhotoActivity.this, "提交成功,请耐心等待审核结果", Toast.LENGTH_LONG).show();

                    Intent i = new Intent();
                    Bundle b = new Bundle();
                    // Status 1 tells the caller that the request was accepted.
                    b.putInt(RESULT_STATUS, 1);
                    i.putExtras(b);
                    setResult(RESULT_OK, i);
                    finish();
                } else {
                    Toast.makeText(VerifyUploadPhotoActivity.this, "网络异常,请稍后重试", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(VerifyUploadPhotoActivity.this, "网络异常,请稍后重试", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Receives one upload's outcome, where mCtrlIndex is 0 for the front photo and 1 for the back.
     */
    class OnQiniuUploadListener extends JSONObjectRet {
        private int mCtrlIndex;

        OnQiniuUploadListener(int ctrlIndex) {
            mCtrlIndex = ctrlIndex;
        }

        @Override
        public void onSuccess(JSONObject response) {
            // The callback is counted before the key is checked, so a response without a key still
            // completes the round, but as a failure.
            mHasUpload++;

            String key = null;
            try {
                // A missing key throws JSONException, which leaves key null.
                key = response.getString("key");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (key != null && !key.equals("")) {
                mUploadSuccess++;
                // The stored URL is built from the configured image domain and the returned key.
                mSuccessedInfoDict.put(mCtrlIndex == 0 ? "front" : "back", QiniuUtils.getImgUrl(getResources().getString(R.string.qiniu_img_domain), key));
            }

            endUpload();
        }

        @Override
        public void onFailure(Exception error) {
            // A failure counts toward completion but not toward mUploadSuccess.
            mHasUpload++;
            endUpload();
        }
    }

    /**
     * Opens GetPhotoActivity for the clicked button and passes its view ID so the result can be
     * routed back.
     */
    class OnTakePhotoBtnClicked implements View.OnClickListener {
        public void onClick(View v) {
            if (!mIsUpload) {
                Intent i = new Intent(VerifyUploadPhotoActivity.this, GetPhotoActivity.class);
                Bundle b = new Bundle();
                b.putInt("ViewID", v.getId());
                i.putExtras(b);
                startActivityForResult(i, 0);
            }
        }
    }
}
