/*
 * Signs a user in with a phone number and password, or through QQ or Sina Weibo authorization,
 * then caches the account profile and registers a push alias before leaving the screen. On the
 * paths where the server accepts the login, it returns a user ID and session, HttpRun.getUserInfo
 * fetches the profile, and the profile fields are copied into the Preferences singleton.
 * JPushInterface.setAlias is then called with an MD5 of the user ID, and only its callback saves
 * the user ID and session and closes the activity. When a social login gets any status other than
 * 200, PerfectInfoActivity is opened instead, prefilled from the platform profile, to finish
 * registration. The shared mIsInLogin flag lets only one attempt run at a time, and mIsToMain
 * decides whether leaving opens MainActivity first.
 */
package com.peltezo.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.jpush.android.api.InstrumentedActivity;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.peltezo.app.Network.HttpRun;
import com.peltezo.app.data.Preferences;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountActivity extends InstrumentedActivity {

    /**
     * Key used both for the launching intent's extra and for the saved instance state, so the same
     * boolean is read back in either case.
     */
    public static final String PARAM_IS_TO_MAIN = "ParamIsToMain";
    private EditText mPhoneNumText;
    private EditText mPasswordText;
    /**
     * When true, closing the screen or finishing a login starts MainActivity before finish(); when
     * false the activity only finishes and returns to the screen that opened it.
     */
    private boolean mIsToMain = false;
    /**
     * Guards against overlapping attempts: phone, QQ and Weibo logins each check it first and set
     * it, and each ends by clearing it. While it is true, further taps or Enter presses do
     * nothing.
     */
    private boolean mIsInLogin;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that a recreated activity keeps the navigation choice it was launched with;
        // onCreate reads it back under the same key.
        outState.putBoolean(PARAM_IS_TO_MAIN, mIsToMain);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        // On first creation savedInstanceState is null and the intent extra is used; after
        // recreation the saved value takes precedence. Both sources default to false when the key
        // is absent.
        mIsToMain = savedInstanceState==null ? getIntent().getBooleanExtra(PARAM_IS_TO_MAIN, false):savedInstanceState.getBoolean(PARAM_IS_TO_MAIN, false);
        mPhoneNumText = (EditText) findViewById(R.id.account_phone_num_text);
        mPasswordText = (EditText)findViewById(R.id.account_password_text);
        // Pressing Enter in the password field submits like the login button. Only ACTION_DOWN
        // triggers login(), so the key-up of the same press does not start a second call; true
        // consumes that key-down.
        mPasswordText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
                    login();
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.account_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });

        // Opens phone registration without finishing, so going back returns to this screen.
        findViewById(R.id.account_phone_register_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(AccountActivity.this, PhoneRegisterActivity.class);
                startActivity(intent);
            }
        });
        // Uses the same navigation rule as a successful login: with mIsToMain set, MainActivity is
        // started before this activity finishes; otherwise it just finishes.
        findViewById(R.id.account_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mIsToMain){
                    Intent intent = new Intent();
                    intent.setClass(AccountActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }else{
                    finish();
                }
            }
        });
        // QQ login runs Umeng OAuth and sends the resulting openid to the server. A known account
        // is logged in directly; otherwise the QQ profile is fetched and handed to registration.
        findViewById(R.id.account_qq_login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!mIsInLogin){
                    mIsInLogin = true;
                    // The "com.umeng.login" descriptor is also used by the Weibo path and by
                    // onActivityResult, which looks up the SSO handler registered here by request
                    // code.
                    UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.login");
                    // App id and key come from string resources; addToSocialSDK registers this
                    // handler so the controller can find it when the authorization result arrives
                    // in onActivityResult.
                    UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(AccountActivity.this, getResources().getString(R.string.qq_app_id), getResources().getString(R.string.qq_app_key));
                    qqSsoHandler.addToSocialSDK();
                    mController.doOauthVerify(AccountActivity.this, SHARE_MEDIA.QQ, new SocializeListeners.UMAuthListener() {
                        @Override
                        public void onError(SocializeException e, SHARE_MEDIA share_media) {
                            mIsInLogin = false;
                        }

                        @Override
                        public void onComplete(Bundle value, SHARE_MEDIA platform) {
                            // A null bundle counts as a failed authorization: a toast is shown and
                            // the flag is cleared so the user can retry.
                            if (value == null) {
                                Toast.makeText(AccountActivity.this, "授权失败", Toast.LENGTH_SHORT).show();
                                mIsInLogin = false;
                            } else {
                                // The openid from the bundle is the QQ identity; if it is missing
                                // or empty, the final else branch shows the same failure toast.
                                final String openID = value.getString("openid");
                                if (!TextUtils.isEmpty(openID)) {
                                    Toast.makeText(AccountActivity.this, "授权成功.", Toast.LENGTH_SHORT).show();
                                    // A null pair means no response was obtained. Status 200 means
                                    // the openid belongs to an existing account, and any other
                                    // status is handled as an unregistered user by the
                                    // registration branch.
                                    Pair<Integer, String> resultPair = HttpRun.socialLogin(openID, "qq");
                                    if (resultPair == null) {
                                        Toast.makeText(AccountActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
                                        mIsInLogin = false;
                                    } else if (resultPair.first == 200) {
                                        try {
                                            // The 200 body must hold "ID" and "session"; a missing
                                            // key throws JSONException, which the outer catch
                                            // reports with a network toast. Both values are final
                                            // so the alias callback can use them.
                                            JSONObject jobj = new JSONObject(resultPair.second);
                                            final String userID = jobj.getString("ID");
                                            final String session = jobj.getString("session");
                                            // A null or empty profile response ends the attempt
                                            // before any preference is written, and the previously
                                            // stored user ID and session remain.
                                            String uInfo = HttpRun.getUserInfo(userID, null);
                                            if(uInfo == null || uInfo.equals("")){
                                                Helper.CreateDialogWithOk(AccountActivity.this, "登录失败", "网络不通畅,请稍后重试");
                                                mIsInLogin = false;
                                                return;
                                            }
                                            // The inner catch gives malformed profile data its own
                                            // server-error dialog. Any missing key or wrong type
                                            // stops the attempt before the alias step, so no user
                                            // ID or session is saved.
                                            try {
                                                JSONObject infoObj = new JSONObject(uInfo);
                                                Preferences.getInstance().setCoin(infoObj.getInt("coin"));
                                                Preferences.getInstance().setSex(infoObj.getString("sex"));
                                                Preferences.getInstance().setThunbmail(infoObj.getString("thumbnail"));
                                                Preferences.getInstance().setIsVaildIDCard(infoObj.getBoolean("is_idcard_validated"));
                                                // A JSON null phone is stored as 0; otherwise the
                                                // number is read as a long.
                                                Preferences.getInstance().setPhoneNum(infoObj.isNull("phone") ? 0 : infoObj.getLong("phone"));
                                                Preferences.getInstance().setQQName(infoObj.getString("bind_qq_name"));
                                                Preferences.getInstance().setQQWeiboName(infoObj.getString("bind_qq_weibo_name"));
                                                Preferences.getInstance().setSinaName(infoObj.getString("bind_sina_name"));
                                                JSONObject locationObj = infoObj.getJSONObject("location");
                                                // City and area are joined with no separator, e.g.
                                                // city "Hangzhou" and area "Xihu" give
                                                // "HangzhouXihu".
                                                Preferences.getInstance().setAddress(locationObj.getString("city") + locationObj.getString("area"));
                                                // A null coordinate is stored as an empty string;
                                                // otherwise the double's text, e.g. 120.15 becomes
                                                // "120.15". The same rule applies to latitude on the
                                                // next line.
                                                Preferences.getInstance().setLongitude(String.valueOf(locationObj.isNull("longitude") ? "" : locationObj.getDouble("longitude")));
                                                Preferences.getInstance().setLatitude(String.valueOf(locationObj.isNull("latitude") ? "" : locationObj.getDouble("latitude")));
                                            } catch (JSONException e) {
                                                Helper.CreateDialogWithOk(AccountActivity.this, "登录失败", "服务器发生异常,请稍后重试");
                                                mIsInLogin = false;
                                                return;
                                            }
                                            // The push alias is the MD5 of the user ID. Saving the
                                            // login happens only inside this callback, so the
                                            // account is not committed until the alias result
                                            // arrives.
                                            JPushInterface.setAlias(AccountActivity.this, Helper.stringToMD5(userID), new TagAliasCallback() {

                                                @Override
                                                public void gotResult(int responseCode, String alias, Set<String> tags) {
                                                    // Codes 0 and 6002 both complete the login; 6002
                                                    // also shows a dialog about push, and the login is
                                                    // still saved. Any other code shows a failure dialog
                                                    // and saves nothing.
                                                    if (responseCode == 0 || responseCode == 6002) {
                                                        if (responseCode == 6002) {
                                                            Helper.CreateDialogWithOk(AccountActivity.this, "推送功能连接失败", "您可以正常使用,但需要重新登录以恢复推送功能");
                                                        }
                                                        mIsInLogin = false;
                                                        Preferences pref = Preferences.getInstance();
                                                        // The user ID and session are written only here,
                                                        // after the profile fields. A failed attempt
                                                        // therefore never overwrites the stored login.
                                                        pref.setUserID(userID);
                                                        pref.setSession(session);
                                                        if(mIsToMain){
                                                            Intent intent = new Intent();
                                                            intent.setClass(AccountActivity.this, MainActivity.class);
                                                            startActivity(intent);
                                                            finish();
                                                        }else{
                                                            finish();
                                                        }
                                                    } else {
                                                        Helper.CreateDialogWithOk(AccountActivity.this, "登录失败", "网络不通畅,请稍后重试");
                                                        mIsInLogin = false;
                                                    }
                                                }
                                            });
                                        } catch (JSONException e) {
                                            // Reached when the login response is not valid JSON or
                                            // lacks "ID" or "session"; the user gets a network
                                            // toast and can retry.
                                            e.printStackTrace();
                                            Toast.makeText(AccountActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
                                            mIsInLogin = false;
                                        }
                                    } else {
                                        // For an unregistered openid, the QQ profile is requested
                                        // from the platform to prefill the registration form.
                                        UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.login");
                                        mController.getPlatformInfo(AccountActivity.this, SHARE_MEDIA.QQ, new SocializeListeners.UMDataListener() {
                                            @Override
                                            public void onStart() {
                                            }

                                            @Override
                                            public void onComplete(int status, Map<String, Object> stringObjectMap) {
                                                // Only status 200 with a non-null map continues;
                                                // anything else shows a toast and clears the flag.
                                                if (status == 200 && stringObjectMap != null) {
                                                    // The QQ path uses the openid from authorization as
                                                    // the social UID, not a value from the profile map.
                                                    String uid = openID;
                                                    String sex;
                                                    // Exactly the gender value "男" maps to "Male"; every
                                                    // other value maps to "Female".
                                                    if (stringObjectMap.get("gender").equals("男")) {
                                                        sex = "Male";
                                                    } else {
                                                        sex = "Female";
                                                    }
                                                    String name = (String) stringObjectMap.get("screen_name");
                                                    String thumbnail;
                                                    // When the profile has no avatar URL, a fixed
                                                    // default avatar URL is sent instead.
                                                    if (stringObjectMap.containsKey("profile_image_url")) {
                                                        thumbnail = (String) stringObjectMap.get("profile_image_url");
                                                    } else {
                                                        thumbnail = "http://avatars.example/img_avatar_default.png";
                                                    }
                                                    // Registration data for PerfectInfoActivity.
                                                    // RegisterType is 1 here and 2 on the Weibo path,
                                                    // and the screen name is passed both as NeckName and
                                                    // as ParamSocialName.
                                                    Intent intent = new Intent();
                                                    intent.putExtra("PicUrl", thumbnail);
                                                    intent.putExtra("IsLocalPic", false);
                                                    intent.putExtra("NeckName", name);
                                                    intent.putExtra("Sex", sex);
                                                    intent.putExtra("RegisterType", 1);
                                                    intent.putExtra("ParamSocialUID", uid);
                                                    intent.putExtra("ParamSocialName", name);
                                                    intent.setClass(AccountActivity.this, PerfectInfoActivity.class);
                                                    AccountActivity.this.startActivity(intent);
                                                    // This activity is not finished here, so leaving
                                                    // registration comes back to it with the flag
                                                    // already cleared.
                                                    mIsInLogin = false;
                                                } else {
                                                    Toast.makeText(AccountActivity.this, "获取用户信息失败,请稍后重试", Toast.LENGTH_SHORT).show();
                                                    mIsInLogin = false;
                                                }
                                            }
                                        });
                                    }
                                } else {
                                    Toast.makeText(AccountActivity.this, "授权失败", Toast.LENGTH_SHORT).show();
                                    mIsInLogin = false;
                                }
                            }
                        }

                        @Override
                        public void onCancel(SHARE_MEDIA share_media) {
                            mIsInLogin = false;
                        }

                        @Override
                        public void onStart(SHARE_MEDIA share_media) {
                            // The login stays in progress until the authorization ends.
                            mIsInLogin = true;
                        }
                    });
                }
            }
        });
        // Weibo login follows the QQ sequence, with three differences: no SSO handler is
        // registered here, the uid comes from the bundle's "uid" key, and the controller is kept
        // final so the registration branch reuses it.
        findViewById(R.id.account_weibo_login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!mIsInLogin){
                    mIsInLogin = true;
                    final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.login");
                    mController.doOauthVerify(AccountActivity.this, SHARE_MEDIA.SINA, new SocializeListeners.UMAuthListener() {
                        @Override
                        public void onError(SocializeException e, SHARE_MEDIA share_media) {
                            mIsInLogin = false;
                        }

                        @Override
                        public void onComplete(Bundle value, SHARE_MEDIA platform) {
                            // A null bundle or an empty uid is treated as a failed authorization,
                            // with a toast and the flag cleared.
                            if (value == null ||
                                    TextUtils.isEmpty(value.getString("uid"))) {
                                Toast.makeText(AccountActivity.this, "授权失败", Toast.LENGTH_SHORT).show();
                                mIsInLogin = false;
                            } else {
                                Toast.makeText(AccountActivity.this, "授权成功.", Toast.LENGTH_SHORT).show();
                                // The platform name sent to the server is "sina"; the status
                                // meanings match the QQ path.
                                Pair<Integer, String> resultPair = HttpRun.socialLogin(value.getString("uid"), "sina");
                                if (resultPair == null) {
                                    Toast.makeText(AccountActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
                                    mIsInLogin = false;
                                } else if (resultPair.first == 200) {
                                    try {
                                        // The same ID and session parsing as the QQ path; a
                                        // missing key lands in the outer catch and shows a network
                                        // toast.
                                        JSONObject jobj = new JSONObject(resultPair.second);
                                        final String userID = jobj.getString("ID");
                                        final String session = jobj.getString("session");
                                        // Same profile fetch and copy as the QQ path: an empty
                                        // response or a bad field ends the attempt before the
                                        // alias step.
                                        String uInfo = HttpRun.getUserInfo(userID, null);
                                        if(uInfo == null || uInfo.equals("")){
                                            Helper.CreateDialogWithOk(AccountActivity.this, "登录失败", "网络不通畅,请稍后重试");
                                            mIsInLogin = false;
                                            return;
                                        }
                                        try {
                                            JSONObject infoObj = new JSONObject(uInfo);
                                            Preferences.getInstance().setCoin(infoObj.getInt("coin"));
                                            Preferences.getInstance().setSex(infoObj.getString("sex"));
                                            Preferences.getInstance().setThunbmail(infoObj.getString("thumbnail"));
                                            Preferences.getInstance().setIsVaildIDCard(infoObj.getBoolean("is_idcard_validated"));
                                            Preferences.getInstance().setPhoneNum(infoObj.isNull("phone") ? 0 : infoObj.getLong("phone"));
                                            Preferences.getInstance().setQQName(infoObj.getString("bind_qq_name"));
                                            Preferences.getInstance().setQQWeiboName(infoObj.getString("bind_qq_weibo_name"));
                                            Preferences.getInstance().setSinaName(infoObj.getString("bind_sina_name"));
                                            JSONObject locationObj = infoObj.getJSONObject("location");
                                            Preferences.getInstance().setAddress(locationObj.getString("city") + locationObj.getString("area"));
                                            Preferences.getInstance().setLongitude(String.valueOf(locationObj.isNull("longitude") ? "" : locationObj.getDouble("longitude")));
                                            Preferences.getInstance().setLatitude(String.valueOf(locationObj.isNull("latitude") ? "" : locationObj.getDouble("latitude")));
                                        } catch (JSONException e) {
                                            Helper.CreateDialogWithOk(AccountActivity.this, "登录失败", "服务器发生异常,请稍后重试");
                                            mIsInLogin = false;
                                            return;
                                        }
                                        // Same commit rule as the QQ path: codes 0 and 6002 save
                                        // the user ID and session and navigate away, and other
                                        // codes fail without saving.
                                        JPushInterface.setAlias(AccountActivity.this, Helper.stringToMD5(userID), new TagAliasCallback() {
                                            @Override
                                            public void gotResult(int responseCode, String alias, Set<String> tags) {
                                                if (responseCode == 0 || responseCode == 6002) {
                                                    if (responseCode == 6002) {
                                                        Helper.CreateDialogWithOk(AccountActivity.this, "推送功能连接失败", "您可以正常使用,但需要重新登录以恢复推送功能");
                                                    }
                                                    mIsInLogin = false;
                                                    Preferences pref = Preferences.getInstance();
                                                    pref.setUserID(userID);
                                                    pref.setSession(session);
                                                    if(mIsToMain){
                                                        Intent intent = new Intent();
                                                        intent.setClass(AccountActivity.this, MainActivity.class);
                                                        startActivity(intent);
                                                        finish();
                                                    }else{
                                                        finish();
                                                    }
                                                } else {
                                                    Helper.CreateDialogWithOk(AccountActivity.this, "登录失败", "网络不通畅,请稍后重试");
                                                    mIsInLogin = false;
                                                }
                                            }
                                        });
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Toast.makeText(AccountActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
                                        mIsInLogin = false;
                                    }
                                } else {
                                    // An unregistered Weibo user gets a profile request through
                                    // the same controller that ran the authorization.
                                    mController.getPlatformInfo(AccountActivity.this, SHARE_MEDIA.SINA, new SocializeListeners.UMDataListener() {
                                        @Override
                                        public void onStart() {
                                        }

                                        @Override
                                        public void onComplete(int status, Map<String, Object> stringObjectMap) {
                                            if (status == 200 && stringObjectMap != null) {
                                                // The uid comes from the profile map through
                                                // String.valueOf, so a numeric uid becomes its
                                                // decimal text and a missing key becomes the text
                                                // "null".
                                                String uid = String.valueOf(stringObjectMap.get("uid"));
                                                // A gender value of 1 maps to "Male", and any other
                                                // integer maps to "Female".
                                                String sex = ((int) stringObjectMap.get("gender")) == 1 ? "Male" : "Female";
                                                String name = (String) stringObjectMap.get("screen_name");
                                                // Unlike the QQ path, there is no default avatar
                                                // here, so a missing key passes null as PicUrl.
                                                String thumbnail = (String) stringObjectMap.get("profile_image_url");
                                                Intent intent = new Intent();
                                                intent.putExtra("PicUrl", thumbnail);
                                                intent.putExtra("IsLocalPic", false);
                                                intent.putExtra("NeckName", name);
                                                intent.putExtra("Sex", sex);
                                                // RegisterType 2 marks a Weibo registration for
                                                // PerfectInfoActivity.
                                                intent.putExtra("RegisterType", 2);
                                                intent.putExtra("ParamSocialUID", uid);
                                                intent.putExtra("ParamSocialName", name);
                                                intent.setClass(AccountActivity.this, PerfectInfoActivity.class);
                                                AccountActivity.this.startActivity(intent);
                                                mIsInLogin = false;
                                            } else {
                                                Toast.makeText(AccountActivity.this, "获取用户信息失败,请稍后重试", Toast.LENGTH_SHORT).show();
                                                mIsInLogin = false;
                                            }
                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public void onCancel(SHARE_MEDIA share_media) {
                            mIsInLogin = false;
                        }

                        @Override
                        public void onStart(SHARE_MEDIA share_media) {
                            // The login stays in progress until the authorization ends.
                            mIsInLogin = true;
                        }
                    });
                }
            }
        });

        // Opens password reset without finishing, so going back returns here.
        findViewById(R.id.account_password_reset_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(AccountActivity.this, ResetPasswordActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Forwards activity results to the Umeng SSO handler registered for that request code, such as
     * the QQ handler added by addToSocialSDK, so OAuth can complete. Request codes with no
     * registered handler give null and are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMSocialService controller = UMServiceFactory.getUMSocialService("com.umeng.login");
        UMSsoHandler ssoHandler = controller.getConfig().getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * Phone-and-password login: the credentials are checked on the server, the profile is fetched
     * and cached, and the same alias step as the social paths commits the login. Returns at once
     * if another attempt is in progress.
     */
    private void login() {
        if(!mIsInLogin){
            mIsInLogin = true;
            String phoneNum = mPhoneNumText.getText().toString();
            String password = mPasswordText.getText().toString();
            // If either field is empty, the flag is cleared and nothing else happens; no message
            // is shown.
            if ((phoneNum != null && !phoneNum.equals("")) && (password != null && !password.equals(""))) {
                try {
                    // The password is sent as its MD5 digest through Helper.stringToMD5. A
                    // non-null pair holds the user ID in first and the session in second; null
                    // means the server rejected the credentials.
                    Pair<String, String> p = HttpRun.loginByPhone(phoneNum, Helper.stringToMD5(password));
                    if (p != null) {
                        // Same profile fetch as the social paths, keyed by the returned user ID;
                        // an empty result shows a network dialog before anything is saved.
                        String uInfo = HttpRun.getUserInfo(p.first, null);
                        if(uInfo == null || uInfo.equals("")){
                            Helper.CreateDialogWithOk(this, "登录失败", "网络不通畅,请稍后重试");
                            mIsInLogin = false;
                            return;
                        }
                        try {
                            // A missing key or wrong type in the profile stops the attempt with a
                            // server-error dialog, so no alias is set and no login is saved.
                            JSONObject infoObj = new JSONObject(uInfo);
                            Preferences.getInstance().setCoin(infoObj.getInt("coin"));
                            Preferences.getInstance().setSex(infoObj.getString("sex"));
                            Preferences.getInstance().setThunbmail(infoObj.getString("thumbnail"));
                            Preferences.getInstance().setIsVaildIDCard(infoObj.getBoolean("is_idcard_validated"));
                            Preferences.getInstance().setPhoneNum(infoObj.isNull("phone") ? 0 : infoObj.getLong("phone"));
                            Preferences.getInstance().setQQName(infoObj.getString("bind_qq_name"));
                            Preferences.getInstance().setQQWeiboName(infoObj.getString("bind_qq_weibo_name"));
                            Preferences.getInstance().setSinaName(infoObj.getString("bind_sina_name"));
                            JSONObject locationObj = infoObj.getJSONObject("location");
                            Preferences.getInstance().setAddress(locationObj.getString("city") + locationObj.getString("area"));
                            Preferences.getInstance().setLongitude(String.valueOf(locationObj.isNull("longitude") ? "" : locationObj.getDouble("longitude")));
                            Preferences.getInstance().setLatitude(String.valueOf(locationObj.isNull("latitude") ? "" : locationObj.getDouble("latitude")));
                        } catch (JSONException e) {
                            Helper.CreateDialogWithOk(this, "登录失败", "服务器发生异常,请稍后重试");
                            mIsInLogin = false;
                            return;
                        }

                        // The alias is the MD5 of the user ID. Codes 0 and 6002 save the user ID
                        // and session and navigate away, while other codes fail without saving, as
                        // on the social paths.
                        JPushInterface.setAlias(AccountActivity.this, Helper.stringToMD5(p.first), new TagAliasCallback() {
                            @Override
                            public void gotResult(int responseCode, String alias, Set<String> tags) {
                                if (responseCode == 0 || responseCode == 6002) {
                                    if (responseCode == 6002) {
                                        Helper.CreateDialogWithOk(AccountActivity.this, "推送功能连接失败", "您可以正常使用,但需要重新登录以恢复推送功能");
                                    }
                                    mIsInLogin = false;
                                    Preferences pref = Preferences.getInstance();
                                    pref.setUserID(p.first);
                                    pref.setSession(p.second);
                                    if(mIsToMain){
                                        Intent intent = new Intent();
                                        intent.setClass(AccountActivity.this, MainActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }else{
                                        finish();
                                    }
                                } else {
                                    Helper.CreateDialogWithOk(AccountActivity.this, "登录失败", "网络不通畅,请稍后重试");
                                    mIsInLogin = false;
                                }
                            }
                        });
                    } else {
                        // A null pair from loginByPhone is reported as a wrong account or
                        // password.
                        Helper.CreateDialogWithOk(this, "登录失败", "账号或密码错误");
                        mIsInLogin = false;
                    }
                } catch (HttpRun.NetConnectError netConnectError) {
                    mIsInLogin = false;
                    Helper.CreateDialogWithOk(this, "登录失败", "网络不通畅,请稍后重试");
                }
            } else {
                mIsInLogin = false;
            }
        }
    }
}
