/*
 * Collects the remaining profile data for a new account (nickname, sex, avatar, location and an
 * optional referee phone) and submits the registration. Starting values come from the launching
 * intent, or from the saved state on re-creation, and the register type picks between
 * phone/password and social-account fields. On start a one-shot Baidu location request fills city,
 * district and coordinates; the address screen can supply them instead. Submitting first uploads a
 * locally picked avatar to Qiniu when needed, then regiester posts the JSON profile. On success it
 * caches the returned user info in Preferences and sets a JPush alias before opening MainActivity.
 */
package com.peltezo.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.InstrumentedActivity;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qiniu.auth.JSONObjectRet;
import com.peltezo.app.Network.HttpRun;
import com.peltezo.app.Network.QiniuUtils;
import com.peltezo.app.data.Preferences;
import com.peltezo.app.mine.InputAddrActivity;
import com.peltezo.app.model.LocationInfo;
import com.peltezo.app.model.user.RegisterUserInfo;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers pass the keys below as intent extras. The same keys are reused for the saved-instance
 * bundle, so the restore code in onCreate can read either source with one name.
 */
public class PerfectInfoActivity extends InstrumentedActivity {


    /**
     * Selects the credential branch: 0 reads password and phone number, 1 and 2 read the social
     * name and uid and register with social_type "qq" or "sina"; any other value sends neither
     * kind of credential.
     */
    private int mRegisterType = 0;
    /**
     * True when mPicPath is a file on the device that must be uploaded before registering; the
     * upload listener clears it once mPicPath holds the remote URL.
     */
    private boolean mIsLocalPic = true;

    /**
     * Holds either a local file path or a remote image URL, depending on mIsLocalPic; it is sent
     * as the thumbnail field.
     */
    private String mPicPath = "";
    private String mSex = "Female";
    private String mPwd = "";
    private String mPhoneNum = "";
    private String mSocialName = "";
    private String mSocialUid = "";
    public static final String REGISTER_TYPE = "RegisterType";
    public static final String PIC_URL = "PicUrl";
    public static final String SEX = "Sex";
    public static final String PWD = "Pwd";
    public static final String PHONE_NUM = "PhoneNum";
    public static final String PARAM_SOCIAL_NAME = "ParamSocialName";
    public static final String PARAM_SOCIAL_UID = "ParamSocialUID";
    public static final String NECK_NAME = "NeckName";
    public static final String IS_PIC_LOCAL = "IsLocalPic";

    private ImageLoader mImageLoader = ImageLoader.getInstance();

    private LocationClient mLocationClient;

    /**
     * Gate for the submit button: it is set only by a successful location fix or by an OK result
     * from the address screen.
     */
    private boolean mIsLocation = false;
    /**
     * The location fields are not written to the saved state; each onCreate starts a fresh
     * location request instead.
     */
    private String mCity;
    private String mDistrict;
    private double mLatitude;
    private double mLongitude;
    private ProgressDialog progressDialog = null;
    private ProgressDialog regesterProgressDialog = null;
    private static final String TAG = "PerfectInfoActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perfect_info);
        findViewById(R.id.prefect_info_to_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(PerfectInfoActivity.this, UserAgreementActivity.class);
                startActivity(intent);
            }
        });


        // bd09ll asks for Baidu coordinates, and setIsNeedAddress is needed so that getCity and
        // getDistrict are filled in the result.
        mLocationClient = new LocationClient(this);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setCoorType("bd09ll");
        option.setIsNeedAddress(true);
        mLocationClient.setLocOption(option);
        mLocationClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                // The listener handles exactly one fix: it closes the waiting dialog and stops the
                // client whether or not the result is usable.
                progressDialog.dismiss();
                mLocationClient.stop();
                // A missing or empty city counts as failure even when coordinates exist, because
                // the label and registration both need a city.
                if (bdLocation == null
                        || bdLocation.getCity() == null
                        || bdLocation.getCity().equals("")) {
                    Toast.makeText(PerfectInfoActivity.this,
                            "定位失败,请点击\"我的地址\"完成设置",
                            Toast.LENGTH_SHORT).show();
                    ((TextView) findViewById(R.id.prefect_info_arrd_text))
                            .setText( "定位失败");
                    return;
                }

                mIsLocation = true;
                mCity = bdLocation.getCity();
                // Normalises the city to carry the 市 suffix, e.g. 杭州 becomes 杭州市, while 杭州市 stays
                // unchanged.
                if (!mCity.endsWith("市"))
                    mCity += "市";
                mDistrict = bdLocation.getDistrict();
                mLatitude = bdLocation.getLatitude();
                mLongitude = bdLocation.getLongitude();
                ((TextView) findViewById(R.id.prefect_info_arrd_text))
                        .setText( mCity + mDistrict);
            }
        });

        // The dialog must exist before start(), since the listener dismisses it on the first
        // callback.
        progressDialog = ProgressDialog.show(this, "请稍等...", "定位中...", true);
        mLocationClient.start();

        // On first launch values come from the intent; after re-creation they come from the bundle
        // filled by onSaveInstanceState.
        mRegisterType = (
                savedInstanceState == null ?
                        getIntent().getIntExtra(REGISTER_TYPE, 0)
                        : savedInstanceState.getInt(REGISTER_TYPE)
        );

        mPicPath = (
                savedInstanceState == null ?
                        getIntent().getStringExtra(PIC_URL)
                        : savedInstanceState.getString(PIC_URL)
        );

        // Without a sex extra the default, Female, stays.
        mSex = (
                savedInstanceState == null ?
                        (getIntent().hasExtra(SEX) ? getIntent().getStringExtra(SEX) : mSex)
                        : savedInstanceState.getString(SEX)
        );

        mIsLocalPic = (
                savedInstanceState == null ?
                        getIntent().getBooleanExtra(IS_PIC_LOCAL, true)
                        : savedInstanceState.getBoolean(IS_PIC_LOCAL)
        );

        // Only the phone branch keeps the password and number; the social branch leaves them as
        // empty strings and also shows the remote avatar and recolours the sex labels.
        if (mRegisterType == 0) {
            mPwd = (
                    savedInstanceState == null ?
                            getIntent().getStringExtra(PWD)
                            : savedInstanceState.getString(PWD)
            );
            mPhoneNum = (
                    savedInstanceState == null ?
                            getIntent().getStringExtra(PHONE_NUM)
                            : savedInstanceState.getString(PHONE_NUM)
            );
        }else {

            mSocialName = (
                    savedInstanceState == null ?
                            getIntent().getStringExtra(PARAM_SOCIAL_NAME)
                            : savedInstanceState.getString(PARAM_SOCIAL_NAME)
            );

            mSocialUid = (
                    savedInstanceState == null ?
                            getIntent().getStringExtra(PARAM_SOCIAL_UID)
                            : savedInstanceState.getString(PARAM_SOCIAL_UID)
            );

            // A social login with no picture URL falls back to local-picture mode, but since
            // mPicPath is null the submit step skips the upload.
            if (mPicPath != null){
                mImageLoader.displayImage(
                        mPicPath,
                        (ImageView)findViewById(R.id.buyer_item_img));
            }else {mIsLocalPic = true;}

            // In this branch any value other than "Male" is normalised to "Female" before it is
            // stored through setSex.
            if (mSex != null){
                String s = "Female";
                if (mSex.equals("Male")) s = "Male";
                setSex(s);
            }

        }

        String neckName = (
                savedInstanceState == null ?
                        getIntent().getStringExtra(NECK_NAME)
                        : savedInstanceState.getString(NECK_NAME)
        );
        // A null nickname is replaced with the empty string before filling the EditText.
        if (neckName == null || neckName.equals("")){
            neckName = "";
        }
        setNeckName(neckName);

        findViewById(R.id.info_modify_female_text).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The comparison assumes mSex is non-null; setSex also repaints both
                        // labels, so re-selecting the current value is skipped.
                        if (!mSex.equals("Female"))
                            setSex("Female");
                    }
                }
        );

        findViewById(R.id.info_modify_male_text).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!mSex.equals("Male"))
                            setSex("Male");
                    }
                }
        );


        findViewById(R.id.info_modify_back_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.verify_address_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent();
                i.setClass(PerfectInfoActivity.this, InputAddrActivity.class);
                // ParamType 2 is passed to the address screen, and its result is handled in
                // onActivityResult under REQUEST_CODE_INPUTADDR.
                i.putExtra("ParamType", 2);
                startActivityForResult(i, InputAddrActivity.REQUEST_CODE_INPUTADDR);
            }
        });

        findViewById(R.id.info_modify_ok_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Checks run in order: a location source, then a non-empty nickname; either
                // failure shows a dialog and sends nothing.
                if (!mIsLocation){
                    Helper.CreateDialogWithOk(PerfectInfoActivity.this, "信息不完整.", "请点击\"我的地址\"完成定位");
                    return;
                }
                final String name = getNeckName();
                if (name == null || name.equals("")) {
                    Helper.CreateDialogWithOk(PerfectInfoActivity.this, "信息不完整", "请输入昵称");
                    return;
                }

                // mHasAddr is a field rather than a local because the asynchronous upload callback
                // must pass the same flag to regiester later. Any empty city/district or a zero
                // latitude or longitude drops the whole location object from the request.
                mHasAddr = true;
                if (mCity == null || mCity.equals("") ||
                        mDistrict == null || mDistrict.equals("") ||
                        mLatitude == 0 || mLongitude == 0){
                    mHasAddr = false;
                }
                regesterProgressDialog = ProgressDialog.show(PerfectInfoActivity.this, "请稍等...", "注册中...", true);
                // Only a local, non-empty picture is uploaded first; a remote URL or no picture
                // goes straight to regiester with mPicPath unchanged.
                if (mIsLocalPic && mPicPath != null && !mPicPath.equals("")) {
                    Pair<String, String> p = null;
                    try {
                        // The call returns a pair of upload parameters used below as the Qiniu
                        // token and key; a null pair is read as the nickname already being taken.
                        p = HttpRun.getUserThumnbailToken(name, null);
                    } catch (HttpRun.NetConnectError e) {
                        Log.e(TAG, e.getMessage());
                        if (regesterProgressDialog != null)
                            regesterProgressDialog.dismiss();
                        Helper.CreateDialogWithOk(PerfectInfoActivity.this,
                                "注册失败", "网络不通畅,请稍后重试");
                        return;
                    }

                    if (p == null) {
                        if (regesterProgressDialog != null)
                            regesterProgressDialog.dismiss();
                        Helper.CreateDialogWithOk(PerfectInfoActivity.this,
                                "昵称已存在", "昵称已存在,请修改昵称");
                        return;
                    } else {
                        // Registration continues in OnQiniuUploadListener.onSuccess, which swaps
                        // in the remote URL before calling regiester.
                        QiniuUtils.upload(PerfectInfoActivity.this,
                                p.first, p.second, mPicPath, new OnQiniuUploadListener());
                    }
                }else {
                    regiester(mHasAddr);
                }
            }
        });

        findViewById(R.id.buyer_item_img).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent i = new Intent(PerfectInfoActivity.this, GetPhotoActivity.class);
                Bundle b = new Bundle();
                // The view id travels to GetPhotoActivity and back, and onActivityResult shows the
                // picture only when the returned id matches this image view.
                b.putInt("ViewID", view.getId());
                i.putExtras(b);
                startActivityForResult(i, 0);
            }
        });

    }


    /**
     * Builds the request body, registers, and on success loads the new profile and binds the push
     * alias. The progress dialog opened by the submit handler is dismissed on every exit path here
     * or in the alias callback.
     */
    private void regiester(boolean hasAddr){
        RegisterUserInfo userInfo = new RegisterUserInfo();

        // With hasAddr false the location field stays null, so Gson leaves it out of the JSON.
        if (hasAddr){
            userInfo.location = new LocationInfo();
            userInfo.location.city = mCity;
            userInfo.location.area = mDistrict;
            userInfo.location.latitude = String.valueOf(mLatitude);
            userInfo.location.longitude = String.valueOf(mLongitude);
        }

        userInfo.sex = mSex;
        userInfo.thumbnail = mPicPath;

        switch (mRegisterType) {
            case 0:
                userInfo.password = mPwd;
                userInfo.phone = mPhoneNum;
                break;
            case 1:
                // Social accounts send the fixed password "0" together with the provider name and
                // uid.
                userInfo.password = "0";
                userInfo.social_type = "qq";
                userInfo.social_name = mSocialName;
                userInfo.social_uid = mSocialUid;
                break;
            case 2:
                userInfo.password = "0";
                userInfo.social_type = "sina";
                userInfo.social_name = mSocialName;
                userInfo.social_uid = mSocialUid;
                break;

            default:break;
        }
        Gson gson = new Gson();

        String referee_phone_no = ((TextView) findViewById(R.id.perfect_info_refenre_phone_text)).getText().toString();
        // The referee number is set only when typed, so an empty field is left out of the
        // serialized JSON.
        if (referee_phone_no != null && !referee_phone_no.equals(""))
            userInfo.referee_phone_no = referee_phone_no;
        String jsonText = gson.toJson(userInfo);
        // A null or empty session means registration failed; only that case shows the network
        // dialog without finishing the activity.
        final String session = HttpRun.register(getNeckName(), jsonText);

        if (session != null && !session.equals("")){
            final String neckName = getNeckName();
            String uInfo = HttpRun.getUserInfo(neckName, null);
            if (uInfo != null && !uInfo.equals("")){
                try {
                    JSONObject infoObj = new JSONObject(uInfo);
                    Preferences.getInstance().setCoin(infoObj.getInt("coin"));
                    Preferences.getInstance().setSex(infoObj.getString("sex"));
                    Preferences.getInstance().setThunbmail(infoObj.getString("thumbnail"));
                    Preferences.getInstance().setIsVaildIDCard(infoObj.getBoolean("is_idcard_validated"));
                    // A null phone, as with a social-only account, is stored as 0.
                    Preferences.getInstance().setPhoneNum(infoObj.isNull("phone") ? 0 : infoObj.getLong("phone"));
                    Preferences.getInstance().setQQName(infoObj.getString("bind_qq_name"));
                    Preferences.getInstance().setQQWeiboName(infoObj.getString("bind_qq_weibo_name"));
                    Preferences.getInstance().setSinaName(infoObj.getString("bind_sina_name"));
                    JSONObject locationObj = infoObj.getJSONObject("location");
                    // The address is stored as city followed by area, matching how the label shows
                    // it.
                    Preferences.getInstance().setAddress(locationObj.getString("city") + locationObj.getString("area"));
                    // The ternary mixes a String and a double, so an absent value yields "" and a
                    // present one its decimal text, e.g. 116.4 becomes "116.4".
                    Preferences.getInstance().setLongitude(
                            String.valueOf(locationObj.isNull("longitude") ? "" : locationObj.getDouble("longitude")));
                    Preferences.getInstance().setLatitude(
                            String.valueOf(locationObj.isNull("latitude") ? "" : locationObj.getDouble("latitude")));


                    // The alias is the MD5 of the nickname. User id and session are saved only
                    // inside this callback, so the account counts as logged in only after the
                    // alias call reports back.
                    JPushInterface.setAlias(PerfectInfoActivity.this, Helper.stringToMD5(neckName),
                            new TagAliasCallback() {
                                @Override
                                public void gotResult(int responseCode, String alias, Set<String> tags) {
                                    // Code 6002 still completes the login but warns that push
                                    // delivery needs a new login; any other non-zero code leaves
                                    // the stored session unset.
                                    if (responseCode == 0 || responseCode == 6002){
                                        if (responseCode == 6002){
                                            Helper.CreateDialogWithOk(PerfectInfoActivity.this,
                                                    "推送功能连接失败", "您可以正常使用,但需要重新登录以恢复推送功能");
                                        }
                                        Preferences f = Preferences.getInstance();
                                        f.setUserID(neckName);
                                        f.setSession(session);
                                        if (regesterProgressDialog != null)
                                            regesterProgressDialog.dismiss();
                                        Intent intent = new Intent();
                                        intent.setClass(PerfectInfoActivity.this, MainActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }else {
                                        if (regesterProgressDialog != null) regesterProgressDialog.dismiss();
                                        Toast.makeText(PerfectInfoActivity.this,
                                                "登录失败,请稍后手动登录",Toast.LENGTH_SHORT).show();
                                        finish();
                                    }
                                }
                            });


                } catch (JSONException e) {
                    if (regesterProgressDialog != null) regesterProgressDialog.dismiss();
                    Toast.makeText(PerfectInfoActivity.this, "登录失败,请稍后手动登录",Toast.LENGTH_SHORT).show();
                    finish();
                }
            }else {
                if (regesterProgressDialog != null) regesterProgressDialog.dismiss();
                Toast.makeText(PerfectInfoActivity.this, "登录失败,请稍后手动登录",Toast.LENGTH_SHORT).show();
                finish();
            }
        }else {
            if (regesterProgressDialog != null) regesterProgressDialog.dismiss();
            Helper.CreateDialogWithOk(PerfectInfoActivity.this,
                    "注册失败", "网络不通畅,请稍后重试");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The address request is checked first; any other OK result that carries data is treated
        // as the photo picker's reply.
        if (requestCode == InputAddrActivity.REQUEST_CODE_INPUTADDR && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            mCity = bundle.getString("ResultCity");
            mDistrict = bundle.getString("ResultArea");
            // Coordinates supplied here replace the location fix, and setting mIsLocation unblocks
            // the submit button.
            mLatitude = bundle.getDouble("ResultLatitude");
            mLongitude = bundle.getDouble("ResultLongitude");
            ((TextView) findViewById(R.id.prefect_info_arrd_text)).setText( mCity + mDistrict);
            mIsLocation = true;
        }else if (resultCode == RESULT_OK && data != null) {
            Bundle bundle = data.getExtras();
            // The new path is kept and marked local even when the returned ViewID does not match
            // the image view.
            mPicPath = bundle.getString("PicPath");
            mIsLocalPic = true;
            int viewID = bundle.getInt("ViewID");
            if (viewID == R.id.buyer_item_img){
                ImageView v = (ImageView) findViewById(R.id.buyer_item_img);
                loadLocalPic(mPicPath, v);
            }
        }
    }

    /**
     * 从本地加载图片
     * @param path
     * @param img
     */
    private void loadLocalPic(String path, ImageView img) {
        mImageLoader.displayImage("file://" + path, img);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString(PIC_URL, mPicPath);
        // The nickname is read from the EditText so typed-but-unsubmitted text survives
        // re-creation.
        savedInstanceState.putString(NECK_NAME, getNeckName());
        savedInstanceState.putString(SEX, mSex);
        savedInstanceState.putString(PWD, mPwd);
        savedInstanceState.putBoolean(IS_PIC_LOCAL, mIsLocalPic);
        savedInstanceState.putString(PHONE_NUM, mPhoneNum);
        savedInstanceState.putInt(REGISTER_TYPE, mRegisterType);
        savedInstanceState.putString(PARAM_SOCIAL_NAME, mSocialName);
        savedInstanceState.putString(PARAM_SOCIAL_UID, mSocialUid);
    }

    private String getNeckName(){
        return ((EditText) findViewById(R.id.info_modify_name_text)).getText().toString();
    }

    private void setNeckName(String s){
        ((EditText) findViewById(R.id.info_modify_name_text)).setText(s);
    }

    /**
     * Highlights the chosen label in content_red and greys the other; any value other than
     * "Female" highlights the male label.
     */
    private void setSex(String sex){
        TextView feMaleText = (TextView) findViewById(R.id.info_modify_female_text);
        TextView maleText = (TextView)  findViewById(R.id.info_modify_male_text);

        if (sex.equals("Female")){
            feMaleText.setTextColor(getResources().getColor(R.color.content_red));
            maleText.setTextColor(getResources().getColor(R.color.publish_title_gray));
        }else {
            maleText.setTextColor(getResources().getColor(R.color.content_red));
            feMaleText.setTextColor(getResources().getColor(R.color.publish_title_gray));
        }
        mSex = sex;
    }

    /**
     * Continues the submit flow after the avatar upload; every failure path dismisses the register
     * dialog and shows the network-error dialog.
     */
    class OnQiniuUploadListener extends JSONObjectRet {

        @Override
        public void onSuccess(JSONObject resp ) {
            try {
                // The upload response key is turned into a public URL with the configured image
                // domain, so the server receives a remote thumbnail.
                mPicPath = QiniuUtils.getImgUrl(getResources().getString(R.string.qiniu_img_domain),
                        resp.getString("key"));
                mIsLocalPic = false;
                regiester(mHasAddr);

            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
                // A response without a key is handled the same way as a failed upload.
                onFailure(e);
            }
        }

        @Override
        public void onProcess(long current, long total) { }

        @Override
        public void onFailure(Exception ex) {
            if (regesterProgressDialog != null)
                regesterProgressDialog.dismiss();
            Helper.CreateDialogWithOk(PerfectInfoActivity.this,
                    "注册失败", "网络不通畅,请稍后重试");
        }
    }

    /**
     * Set by the submit handler just before registering and read again by the upload callback; its
     * true default is overwritten on every submit.
     */
    boolean mHasAddr = true;
}
