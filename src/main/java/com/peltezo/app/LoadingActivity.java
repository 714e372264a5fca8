/*
 * Runs the splash screen as a chain of steps on the main thread's handler. GetImgTask downloads
 * the start image and banner list and stores them in Preferences, then sends step 0, which checks
 * the app version against the server. Step 1 restores a saved login on a background thread and
 * copies the user profile into Preferences. Step 2 opens MainActivity and closes the splash. A
 * failed version request or an update dialog without a cancel button stops the chain there, while
 * each handled outcome of step 1 leads on to step 2. mStartTime, set in onCreate, keeps the splash
 * visible for about two seconds before step 2.
 */
package com.peltezo.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import cn.jpush.android.api.InstrumentedActivity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.peltezo.app.Network.HttpRun;
import com.peltezo.app.Network.HttpWork;
import com.peltezo.app.Network.UrlUtils;
import com.peltezo.app.data.Preferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 启动引导页
 */

public class LoadingActivity extends InstrumentedActivity{

    /**
     * Time at which onCreate ran, in milliseconds since the epoch; step 2 is delayed by whatever
     * remains of 2000 ms after it.
     */
    private long mStartTime;


    /**
     * Created with the activity on the main thread, so handleMessage runs there and may show
     * dialogs. The message code picks the step: 0 is the version check, 1 the login restore and 2
     * opening the main screen. Other codes are ignored.
     */
    public Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0: {
                    // The version is fetched off the main thread. A null result or any status
                    // other than 200 shows a dialog whose button finishes the activity. No further
                    // step is sent.
                    new AsyncTask<String, Object, Pair<Integer, String>>() {
                        @Override
                        protected Pair<Integer, String> doInBackground(String... strings) {
                            // Runs on the background thread; the result pairs an HTTP status with
                            // the response body, and onPostExecute treats a null result like a
                            // failed request.
                            return HttpRun.checkUpdate();
                        }

                        @Override
                        protected void onPostExecute(Pair<Integer, String> result) {
                            if(result == null || result.first != 200) {
                                new AlertDialog.Builder(LoadingActivity.this)
                                        .setTitle("网络异常")
                                        .setMessage("网络异常,无法连接至服务器,请稍后重新连接")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                               finish();
                                            }
                                        })
                                        .show();
                            }else{
                                try {
                                    JSONObject jObj = new JSONObject(result.second);
                                    // The versions are compared part by part, a missing part counting as
                                    // 0, so "1.10" is newer than "1.9.0".
                                    String[] newVersion = jObj.getString("version").split("\\.");
                                    // The installed version name from UpdateHelper, split on dots
                                    // the same way as the server's.
                                    String[] curVersion = UpdateHelper.getVerName(LoadingActivity.this).split("\\.");
                                    int diff = 0;
                                    // The loop stops at the first part that differs. For "2.0"
                                    // against "2.0.0" all three parts give 0, so diff stays 0 and
                                    // no update is offered. A part that is not a number throws
                                    // NumberFormatException, which is caught below.
                                    for (int i = 0; diff == 0 && i < Math.max(newVersion.length, curVersion.length); i++) {
                                        diff = (i < newVersion.length ? Integer.parseInt(newVersion[i]) : 0)
                                                - (i < curVersion.length ? Integer.parseInt(curVersion[i]) : 0);
                                    }
                                    if (diff > 0) {
                                            final String updateContent = jObj.getString("content");
                                            final String updateUrl = jObj.getString("android_url");
                                            // With type 0 the dialog also gets a cancel button
                                            // that carries on to step 1. With any other type the
                                            // only button is the update one, which does not send
                                            // step 1, so startup halts at this dialog.
                                            final int type = jObj.getInt("type");
                                            AlertDialog.Builder builder = new AlertDialog.Builder(LoadingActivity.this)
                                                    .setTitle("有新的版本可用")
                                                    .setMessage(updateContent)
                                                    .setNegativeButton("更新", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            UpdateHelper.showDownload(LoadingActivity.this,updateUrl);
                                                        }
                                                    });
                                            if (type == 0){
                                                builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                        // Declining the optional update resumes startup at
                                                        // the login step.
                                                        mHandler.sendEmptyMessage(1);
                                                    }
                                                });
                                            }
                                            builder.show();
                                    } else {
                                        // The server version is equal or older, so startup goes
                                        // straight on to the login step.
                                        mHandler.sendEmptyMessage(1);
                                    }
                                } catch (JSONException | NumberFormatException e) {
                                    // Version info that cannot be read offers no update: startup goes on.
                                    e.printStackTrace();
                                    mHandler.sendEmptyMessage(1);
                                }
                            }
                        }
                    }.execute();
                    break;
                }
                case 1:{
                    // The saved login is restored off the main thread; its dialogs and toasts go
                    // back to it.
                    new Thread() {
                        @Override
                        public void run() {
                            // User ID and session saved by an earlier login. Both must be
                            // non-empty for the restore to be tried; otherwise the thread goes
                            // straight to the delayed step 2 below.
                            String uID = Preferences.getInstance().getUserID();
                            String session = Preferences.getInstance().getSession();
                            if(uID != null && !uID.equals("") && session != null && !session.equals("")) {
                                try {
                                    // Blocking call on this worker thread. A
                                    // HttpRun.NetConnectError here or in the session check below
                                    // jumps to the catch that clears the saved login.
                                    String uInfo = HttpRun.getUserInfo(uID,null);
                                    // Empty user info counts as an expired login. The return ends the
                                    // thread early, so step 2 is scheduled only once.
                                    if(uInfo == null || uInfo.equals("")) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Helper.CreateDialogWithOk(LoadingActivity.this, "登录失败", "登录已过期,请重新登录");
                                            }
                                        });
                                        // Clearing both keys logs the user out, so MainActivity
                                        // treats this launch as not logged in.
                                        Preferences.getInstance().setUserID("");
                                        Preferences.getInstance().setSession("");
                                        long timeDelta = System.currentTimeMillis() - mStartTime;
                                        // Delay example: if 700 ms have passed since onCreate, the
                                        // message waits 1300 ms, so the main screen opens about
                                        // 2000 ms after start. After 2500 ms it waits only 1 ms.
                                        mHandler.sendEmptyMessageDelayed(2, timeDelta > 2000 ? 1:2000 - timeDelta);
                                        return;
                                    }

                                    try {
                                        // Each getter throws JSONException when its key is missing
                                        // or has the wrong type. Values stored before that point
                                        // stay in Preferences while the catch clears the login.
                                        JSONObject infoObj = new JSONObject(uInfo);
                                        Preferences.getInstance().setCoin(infoObj.getInt("coin"));
                                        Preferences.getInstance().setSex(infoObj.getString("sex"));
                                        Preferences.getInstance().setThunbmail(infoObj.getString("thumbnail"));
                                        Preferences.getInstance().setIsVaildIDCard(infoObj.getBoolean("is_idcard_validated"));
                                        // A null phone is stored as 0.
                                        Preferences.getInstance().setPhoneNum(infoObj.isNull("phone") ? 0 : infoObj.getLong("phone"));
                                        Preferences.getInstance().setQQName(infoObj.getString("bind_qq_name"));
                                        Preferences.getInstance().setQQWeiboName(infoObj.getString("bind_qq_weibo_name"));
                                        Preferences.getInstance().setSinaName(infoObj.getString("bind_sina_name"));

                                        JSONObject locationObj = infoObj.getJSONObject("location");
                                        // The address is the city and area strings joined with
                                        // nothing between them.
                                        Preferences.getInstance().setAddress(locationObj.getString("city")+locationObj.getString("area"));
                                        // The conditional mixes a String and a double, so
                                        // String.valueOf receives either "" for a null coordinate
                                        // or the boxed Double, giving text such as "121.5".
                                        Preferences.getInstance().setLongitude(String.valueOf(locationObj.isNull("longitude") ? "" : locationObj.getDouble("longitude")));
                                        Preferences.getInstance().setLatitude(String.valueOf(locationObj.isNull("latitude") ? "" : locationObj.getDouble("latitude")));
                                    } catch (JSONException e) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Helper.CreateDialogWithOk(LoadingActivity.this, "登录失败", "登录已过期,请重新登录");
                                            }
                                        });
                                        Preferences.getInstance().setUserID("");
                                        Preferences.getInstance().setSession("");
                                        long timeDelta = System.currentTimeMillis() - mStartTime;
                                        mHandler.sendEmptyMessageDelayed(2, timeDelta > 2000 ? 1:2000 - timeDelta);
                                        return;
                                    }

                                    // The server answers the stored ID and session with a session
                                    // string, and the login counts as valid only if it equals the
                                    // stored one exactly.
                                    String serverSession = HttpRun.loginByIDAndSession(uID, session);
                                    // A null or different session logs the user out with a toast.
                                    // Unlike the checks above there is no return, so the thread
                                    // reaches the shared step 2 below.
                                    if (serverSession == null || !serverSession.equals(session)) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(LoadingActivity.this, "登录已过期,请重新登录", Toast.LENGTH_LONG).show();
                                            }
                                        });
                                        Preferences.getInstance().setUserID("");
                                        Preferences.getInstance().setSession("");
                                    }
                                }catch(HttpRun.NetConnectError e)
                                {
                                    // The toast is posted to the main thread because this code
                                    // runs on the worker.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(LoadingActivity.this, "网络不通畅,请稍后重新登录", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                    // A network failure also discards the saved login, so the user
                                    // must log in again.
                                    Preferences.getInstance().setUserID("");
                                    Preferences.getInstance().setSession("");
                                }

                            }
                            // Every outcome that did not return early, including having no saved
                            // login, waits out the rest of the 2000 ms here.
                            long timeDelta = System.currentTimeMillis() - mStartTime;
                            mHandler.sendEmptyMessageDelayed(2, timeDelta > 2000 ? 1:2000 - timeDelta);
                        }
                    }.start();
                    break;
                }
                case 2:{
                    // Opens the main screen. Finishing the splash takes it off the back stack, so
                    // Back from MainActivity does not return here.
                    Intent intent =new Intent();
                    intent.setClass(LoadingActivity.this,MainActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);

        ImageView bgImage = (ImageView) findViewById(R.id.loading_bg_img);
        String loadingImg = Preferences.getInstance().getLoadingImgUrl();
        if(loadingImg!=null && !loadingImg.equals(""))
        {
			bgImage.setImageDrawable(getResources().getDrawable(R.drawable.loading));
        }else{
            bgImage.setImageDrawable(getResources().getDrawable(R.drawable.loading));
        }

        // Recorded before the banner download starts, so the download time counts toward the
        // minimum splash time.
        mStartTime = System.currentTimeMillis();
        // Starts the chain: the task sends step 0 when it finishes.
        new GetImgTask().execute();
    }

    /** Leaving the splash (Back) drops the pending steps, so the main screen does not open after it. */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Downloads the start image URL and banner entries from UrlUtils.getIndexImgsUrl(), stores
     * them in Preferences and then begins the handler's step chain.
     */
    public class GetImgTask extends AsyncTask<String, Object, Pair<Integer, String>> {

        @Override
        protected Pair<Integer, String> doInBackground(String... strings) {
            Pair<Integer, String> result = HttpWork.get(UrlUtils.getIndexImgsUrl(), null);
            return result;
        }

        @Override
        protected void onPostExecute(Pair<Integer, String> resultPair) {
            // Parallel lists: index i of each comes from the same info_list entry, which keeps the
            // three saved strings aligned.
            List<String> imgUrlList = new ArrayList<String>();
            List<String> orderGuidList = new ArrayList<String>();
            List<String> tagList = new ArrayList<String>();
            // A null result or a non-200 status leaves all lists empty, so no banner data is
            // saved, yet step 0 is still sent below.
            if(resultPair!=null && resultPair.first == 200)
            {
                try {
                    JSONObject jObj = new JSONObject(resultPair.second);
                    String index_img = jObj.getString("index_img");
                    if(index_img!=null && !index_img.equals(""))
                    {
                        // Loading runs asynchronously, and the URL is saved only when the image
                        // finishes loading. A failed or cancelled load leaves the previously saved
                        // URL in place.
                        ImageLoader.getInstance().loadImage(index_img, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String s, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String s, View view, FailReason failReason) {

                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                                Preferences.getInstance().setLoadingImgUrl(imageUri);
                            }

                            @Override
                            public void onLoadingCancelled(String s, View view) {

                            }
                        });
                    }else{
                        // An empty index_img clears the saved start image URL.
                        Preferences.getInstance().setLoadingImgUrl("");
                    }

                    // A missing info_list or entry field throws JSONException. Entries read before
                    // that point stay in the lists and are still saved below.
                    JSONArray bannerArray = jObj.getJSONArray("info_list");
                    int length = bannerArray.length();
                    for(int i=0;i<length;i++)
                    {
                        JSONObject infoObj =  bannerArray.getJSONObject(i);
                        String url = infoObj.getString("img");
                        String guid = infoObj.getString("guid");
                        String tag = "";
                        // A missing tag becomes "" so the tag list keeps one slot per image.
                        if(infoObj.has("tag"))
                            tag = infoObj.getString("tag");
                        imgUrlList.add(url);
                        orderGuidList.add(guid);
                        tagList.add(tag);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Joins the URLs with ';' between them and none at the end; for example ["a.jpg",
            // "b.jpg"] gives "a.jpg;b.jpg".
            StringBuilder bannerUrlSb = new StringBuilder();
            for(int i = 0,length = imgUrlList.size(); i < length; i++){
                bannerUrlSb.append(imgUrlList.get(i));
               if (i != length-1){
                    bannerUrlSb.append(';');
                }
            }
            String urlListStr = bannerUrlSb.toString();
            // An empty join is not written, so the previously saved list survives a failed
            // download.
            if(!urlListStr.equals(""))
                Preferences.getInstance().setBannerUrlListString(urlListStr);

            StringBuilder orderGuidSb = new StringBuilder();
            for(int i = 0,length = orderGuidList.size(); i < length; i++){
                orderGuidSb.append(orderGuidList.get(i));
                if (i != length-1){
                    orderGuidSb.append(';');
                }
            }
            String orderListStr = orderGuidSb.toString();
            // The same join and keep-old rule applies to the order GUIDs, which sit at the same
            // positions as the URLs.
            if(!orderListStr.equals(""))
                Preferences.getInstance().setBannerOrderGuidListString(orderListStr);

            StringBuilder tagSb = new StringBuilder();
            for(int i = 0,length = tagList.size(); i < length; i++){
                tagSb.append(tagList.get(i));
                if (i != length-1){
                    tagSb.append(';');
                }
            }
            String tagStr = tagSb.toString();
            // Two entries without tags join to ";", which is not empty and is saved. A single
            // untagged entry joins to "" and leaves the old tag list in place.
            if(!tagStr.equals(""))
                Preferences.getInstance().setBannerTagListString(tagStr);

            // Step 0 is sent whatever the download outcome, so startup continues even without
            // banner data.
            mHandler.sendEmptyMessage(0);
        }
    }


}
