package com.peltezo.app.mine;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.peltezo.app.AccountActivity;
import com.peltezo.app.Helper;
import com.peltezo.app.Network.HeadeBuilder;
import com.peltezo.app.Network.HttpRun;
import com.peltezo.app.Network.HttpWork;
import com.peltezo.app.Network.UrlUtils;
import com.peltezo.app.R;
import com.peltezo.app.SeeAddrActivity;
import com.peltezo.app.data.Preferences;
import com.peltezo.app.mine.settings.HelperActivity;
import com.peltezo.app.mine.settings.SettingsActivity;
import com.peltezo.app.mine.verify.VerifyActivity;

import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class MineFragment extends Fragment {
    private static final int MSG_LOG_OUT = 1;
    private static final int MSG_JPUSH_OUT= 2 ;
    private static final int MSG_SHOW_RED_DOT = 3 ;

    private TextView mCoinText;
    private TextView mAddressText;
    private ImageLoader mImageLoader = ImageLoader.getInstance();
    private ImageView mThunbmailImg;
    private ImageView mSexThunbmailImg;
    private DisplayImageOptions mHeaderImageLoaderOptions;

    private View mTradeMsgRedDot;
    private View mPrivateMsgRedDot;
    private View mCommentMsgRedDot;
    private GetDotTask mDotTask;

    private boolean mIsInLogout = false;
    private boolean mIsDestory = false;
    public static Fragment newInstance() {
        Fragment fragment = new MineFragment();
        return fragment;
    }

    /**
     * Does nothing until onCreateView has assigned the views. It re-reads coin, address, avatar
     * and sex from Preferences.
     */
    public void reflash() {
        if (mCoinText != null) {
            mCoinText.setText(String.valueOf(Preferences.getInstance().getCoin()));
            String addressText = Preferences.getInstance().getAddress();
            // A location whose city and area are both JSON null is stored as "nullnull" by the
            // home-layout handler, so the placeholder is shown instead.
            if (addressText.equals("nullnull"))
                addressText = "还未录入地址";
            mAddressText.setText(String.valueOf(addressText));

            mImageLoader.displayImage(Preferences.getInstance().getThunbmail(), mThunbmailImg, mHeaderImageLoaderOptions);
            mSexThunbmailImg.setImageResource(Preferences.getInstance().getSex().equals("Male") ?
                    R.drawable.img_me_male : R.drawable.img_me_female);
        }

    }

    public MineFragment() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Read by GetDotTask.onPostExecute to stop rescheduling.
        mIsDestory = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    	// Click handlers and GetDotTask can still run after the view is gone. They check these for
    	// null instead of touching detached views.
    	mTradeMsgRedDot=null;
    	mPrivateMsgRedDot=null;
    	mCommentMsgRedDot=null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The default avatar covers loading, an empty URI and a failed load. RGB_565 uses 2 bytes
        // per pixel instead of 4 and drops alpha.
        mHeaderImageLoaderOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.img_avatar_default)
                .showImageForEmptyUri(R.drawable.img_avatar_default)
                .showImageOnFail(R.drawable.img_avatar_default)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        View v = inflater.inflate(R.layout.fragment_mine, container, false);

        mTradeMsgRedDot = v.findViewById(R.id.mine_red_dot_trade_msg);
        mPrivateMsgRedDot = v.findViewById(R.id.mine_red_dot_private_msg);
        mCommentMsgRedDot = v.findViewById(R.id.mine_red_dot_comment_msg);

        // Starts the red-dot poll each time the view is created.
        mHandler.sendEmptyMessage(MSG_SHOW_RED_DOT);

        TextView idTextView = (TextView) v.findViewById(R.id.mine_id_text);
        Preferences pf=Preferences.getInstance();
        idTextView.setText(pf.getUserID());


        v.findViewById(R.id.see_addr_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Double.valueOf would throw on an empty string, so both coordinates must be
                // non-empty before the map is opened.
                if (!"还未录入地址".equals(Preferences.getInstance().getAddress())
                        && Preferences.getInstance().getLatitude() != null && !"".equals(Preferences.getInstance().getLatitude())
                        && Preferences.getInstance().getLongitude() != null && !"".equals(Preferences.getInstance().getLongitude())) {
                    Intent intent = new Intent();
                    intent.putExtra("ParamLatitude", Double.valueOf(Preferences.getInstance().getLatitude()));
                    intent.putExtra("ParamLongitude", Double.valueOf(Preferences.getInstance().getLongitude()));
                    intent.setClass(getActivity(), SeeAddrActivity.class);
                    getActivity().startActivity(intent);
                }

            }
        });

        v.findViewById(R.id.mine_info_coins_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), MyCoinsActivity.class);
                getActivity().startActivity(intent);
            }
        });

        v.findViewById(R.id.settings_helper_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent= new Intent();
                intent.setClass(getActivity(), HelperActivity.class);
                startActivity(intent);
            }
        });

        RelativeLayout myHomeLayout = (RelativeLayout) v.findViewById(R.id.mine_my_home_layout);
        myHomeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String userID = Preferences.getInstance().getUserID();
                // The user ID is passed as both arguments, so this fetches the user's own profile.
                String uInfo = HttpRun.getUserInfo(userID, userID);
                if (uInfo != null && !uInfo.equals("")) {
                    try {
                        JSONObject infoObj = new JSONObject(uInfo);
                        Preferences.getInstance().setCoin(infoObj.getInt("coin"));
                        Preferences.getInstance().setSex(infoObj.getString("sex"));
                        Preferences.getInstance().setThunbmail(infoObj.getString("thumbnail"));
                        Preferences.getInstance().setIsVaildIDCard(infoObj.getBoolean("is_idcard_validated"));
                        // A JSON null phone is stored as 0.
                        Preferences.getInstance().setPhoneNum(infoObj.isNull("phone") ? 0L : infoObj.getLong("phone"));
                        Preferences.getInstance().setQQName(infoObj.getString("bind_qq_name"));
                        Preferences.getInstance().setQQWeiboName(infoObj.getString("bind_qq_weibo_name"));
                        Preferences.getInstance().setSinaName(infoObj.getString("bind_sina_name"));
                        JSONObject locationObj = infoObj.getJSONObject("location");
                        Preferences.getInstance().setAddress(locationObj.getString("city") + locationObj.getString("area"));
                        // The conditional yields Object, so a missing value becomes "" and a
                        // present one its decimal text, e.g. 116.4 becomes "116.4". The address
                        // check above treats "" as no coordinates.
                        Preferences.getInstance().setLongitude(String.valueOf(
                                locationObj.isNull("longitude") ? "" : locationObj.getDouble("longitude")));
                        Preferences.getInstance().setLatitude(String.valueOf(
                                locationObj.isNull("latitude") ? "" : locationObj.getDouble("latitude")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Intent intent = new Intent();
                    intent.putExtra("userID", userID);
                    intent.putExtra("userInfoJson", uInfo);

                    intent.setClass(getActivity(), MyHomeActivity.class);
                    getActivity().startActivity(intent);
                } else {
                    // Null or empty means the request failed, so the screen is not opened.
                    Toast.makeText(getActivity(), "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
                }
            }
        });

        RelativeLayout infoModifyLayout = (RelativeLayout) v.findViewById(R.id.mine_info_modify_layout);
        infoModifyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), InfoModifyActivity.class);
                // Started on the host activity, so the result with request code 0 is delivered to
                // the activity's onActivityResult, not this fragment's.
                getActivity().startActivityForResult(intent, 0);
            }
        });
        RelativeLayout verifyLayout = (RelativeLayout) v.findViewById(R.id.mine_verify_layout);
        verifyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getActivity(),VerifyActivity.class);
                getActivity().startActivity(intent);
            }
        });


        v.findViewById(R.id.mine_chat_list_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hidden as soon as the entry is tapped. The next poll shows it again if the
                // server still reports new messages.
                if (mPrivateMsgRedDot != null) {
                    mPrivateMsgRedDot.setVisibility(View.INVISIBLE);
                }

                Intent intent = new Intent();
                intent.setClass(getActivity(), ChatListActivity.class);
                getActivity().startActivity(intent);
            }
        });

        v.findViewById(R.id.mine_discuss_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCommentMsgRedDot != null) {
                    mCommentMsgRedDot.setVisibility(View.INVISIBLE);
                }
                Intent intent = new Intent();
                intent.setClass(getActivity(), MineDiscussActivity.class);
                getActivity().startActivity(intent);
            }
        });

        RelativeLayout sellerLayout = (RelativeLayout) v.findViewById(R.id.mine_seller_layout);
        sellerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // The seller entry passes ParamType 2 and the buyer entry below passes 1 to the
                // same activity.
                intent.putExtra("ParamType", 2);
                intent.setClass(getActivity(), BuyerSellerActivity.class);
                getActivity().startActivity(intent);
            }
        });

        RelativeLayout buyerLayout = (RelativeLayout) v.findViewById(R.id.mine_buyer_layout);
        buyerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("ParamType", 1);
                intent.setClass(getActivity(), BuyerSellerActivity.class);
                getActivity().startActivity(intent);
            }
        });

        RelativeLayout tradeMsgLayout = (RelativeLayout) v.findViewById(R.id.mine_trade_msg_layout);
        tradeMsgLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mTradeMsgRedDot != null) {
                    mTradeMsgRedDot.setVisibility(View.INVISIBLE);
                }
                Intent intent = new Intent();
                intent.setClass(getActivity(), TradeMsgActivity.class);
                getActivity().startActivity(intent);
            }
        });

        RelativeLayout badgeMsgLayout = (RelativeLayout) v.findViewById(R.id.mine_badge_layout);
        badgeMsgLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String info = HttpRun.getBadgeInfo(Preferences.getInstance().getUserID());
                if (info != null && !info.equals("")) {
                    Intent intent = new Intent();
                    // The raw response body is handed over. MyBadgeActivity does the parsing.
                    intent.putExtra("ParamBadgeJson", info);
                    intent.setClass(getActivity(), MyBadgeActivity.class);
                    getActivity().startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
                }
            }
        });

        v.findViewById(R.id.mine_settings_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), SettingsActivity.class);
                getActivity().startActivity(intent);
            }
        });

        v.findViewById(R.id.mine_share_app_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), WeChatGetCoinActivity.class);
                startActivity(intent);

            }
        });

        // 登出
        v.findViewById(R.id.mine_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Routed through the handler so the mIsInLogout guard is checked on one thread.
                mHandler.sendEmptyMessage(MSG_LOG_OUT);
            }
        });

        mCoinText = (TextView) v.findViewById(R.id.mine_coin_text);
        mCoinText.setText(String.valueOf(Preferences.getInstance().getCoin()));

        String addressText = Preferences.getInstance().getAddress();
        if (addressText.equals("nullnull"))
            addressText = "还未录入地址";
        mAddressText = (TextView) v.findViewById(R.id.mine_address_text);
        mAddressText.setText(String.valueOf(addressText));
        mThunbmailImg = (ImageView) v.findViewById(R.id.mine_user_big_img);
        mImageLoader.displayImage(Preferences.getInstance().getThunbmail(), mThunbmailImg, mHeaderImageLoaderOptions);

        mSexThunbmailImg = (ImageView) v.findViewById(R.id.my_home_sex_img);
        mSexThunbmailImg.setImageResource(Preferences.getInstance().getSex().equals("Male") ?
                R.drawable.img_me_male : R.drawable.img_me_female);

        return v;
    }
    /**
     * Runs on the thread that created the fragment. Logout and red-dot polling are driven through
     * it, so the JPush callback and the AsyncTask both report back here rather than touching views
     * themselves.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOG_OUT:
                    // Guards against repeated taps while logout is in progress. The flag is
                    // cleared only on the two failure paths; on success the activity finishes
                    // instead.
                    if (!mIsInLogout) {
                        mIsInLogout = true;
                        Preferences pf = Preferences.getInstance();
                        try {
                            // Throws NetConnectError before the alias is cleared, so a network
                            // failure leaves the JPush alias and local session untouched.
                            HttpRun.logout(pf.getUserID(), pf.getSession());
                            // An empty alias clears the push alias. The result code is forwarded
                            // in arg1 so the follow-up runs through mHandler rather than on the
                            // callback's thread.
                            JPushInterface.setAlias(getActivity(), "", new TagAliasCallback(){

                                @Override
                                public void gotResult(int responseCode, String alias, Set<String> tags) {

                                    Message msg = Message.obtain(mHandler,MSG_JPUSH_OUT);
                                    msg.arg1 = responseCode;
                                    mHandler.sendMessage(msg);
                                }
                            });
                        } catch (HttpRun.NetConnectError e) {
                            Helper.CreateDialogWithOk(getActivity(), "登出失败", "网络不通畅,请稍后重试");
                            mIsInLogout = false;
                        }
                    }
                    break;
                case MSG_JPUSH_OUT :

                    // These authorizations are removed before arg1 is checked. They are cleared
                    // even when the logout is then reported as failed.
                    UMSocialService controller = UMServiceFactory.getUMSocialService("com.umeng.login");
                    controller.deleteOauth(getActivity(), SHARE_MEDIA.SINA, new SocializeListeners.SocializeClientListener() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onComplete(int i, SocializeEntity socializeEntity) {

                        }
                    });
                    controller.deleteOauth(getActivity(), SHARE_MEDIA.QQ, new SocializeListeners.SocializeClientListener() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onComplete(int i, SocializeEntity socializeEntity) {

                        }
                    });
                    controller.deleteOauth(getActivity(), SHARE_MEDIA.QZONE, new SocializeListeners.SocializeClientListener() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onComplete(int i, SocializeEntity socializeEntity) {

                        }
                    });
                    controller.deleteOauth(getActivity(), SHARE_MEDIA.WEIXIN, new SocializeListeners.SocializeClientListener() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onComplete(int i, SocializeEntity socializeEntity) {

                        }
                    });
                    controller.deleteOauth(getActivity(), SHARE_MEDIA.WEIXIN_CIRCLE, new SocializeListeners.SocializeClientListener() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onComplete(int i, SocializeEntity socializeEntity) {

                        }
                    });

                    Preferences pf = Preferences.getInstance();
                    // JPush reports 0 for success. Any other code keeps the user logged in and
                    // lets the button be used again.
                    if(msg.arg1== 0){
                    // Only these fields are reset. Sex, thumbnail, address and the bound account
                    // names keep their last values.
                    pf.setUserID("");
                    pf.setSession("");
                    pf.setCoin(0);
                    pf.setLatitude("");
                    pf.setLongitude("");
                    Toast.makeText(getActivity(), "登出成功", Toast.LENGTH_LONG).show();
                    Intent intent = new Intent();
                    // ParamIsToMain tells AccountActivity where to go after a new login. The host
                    // activity is finished so Back cannot return to the logged-out screen.
                    intent.putExtra("ParamIsToMain", true);
                    intent.setClass(getActivity(), AccountActivity.class);
                    startActivity(intent);
                    getActivity().finish();
                }else {
                Helper.CreateDialogWithOk(getActivity(), "登出失败", "网络不通畅,请稍后重试");
                mIsInLogout = false;
                 }
                break;

                case MSG_SHOW_RED_DOT:
                    // Only one poll runs at a time. A message that arrives while a task is still
                    // running is dropped, because that task reschedules itself when it finishes.
                    if (mDotTask == null || mDotTask.getStatus() != AsyncTask.Status.RUNNING) {
                        mDotTask = new GetDotTask();
                        mDotTask.execute();
                    }
                    break;
            }
        }
    };

    public class GetDotTask extends  AsyncTask<String,Object,Pair<Integer, String>> {

        @SuppressWarnings("unchecked")
		@Override
        protected Pair<Integer, String> doInBackground(String... objects) {
            // The poll is authenticated by the stored session in a "Session" header. The result
            // pairs the HTTP status with the response body.
            HeadeBuilder hb = new HeadeBuilder();
            hb.add("Session", Preferences.getInstance().getSession());
            return HttpWork.get(UrlUtils.getShowDotUrl(Preferences.getInstance().getUserID()), hb.toDict());
        }

        @Override
        protected void onPostExecute(Pair<Integer, String> result) {
            // After onDestroy no further message is posted, which is the only thing that stops the
            // polling loop.
            if (mIsDestory)
                return;
            // After a 200 the next poll is 10 * 1000 ms = 10 s away, even if the body fails to
            // parse. A null result or any other status retries at once.
            if (result != null && result.first == HttpsURLConnection.HTTP_OK) {
                try {
                    JSONObject jObj = new JSONObject(result.second);
                    boolean isNewTradeMsg = jObj.getBoolean("is_new_trade_message");
                    boolean isNewPrivateMsg = jObj.getBoolean("is_new_private_msg");
                    boolean isNewCommentMsg = jObj.getBoolean("is_new_comment");

                    // The dots are null between onDestroyView and the next onCreateView, so each
                    // one is checked before use. A dot is only ever shown here, never hidden;
                    // hiding happens when its entry is tapped.
                    if (isNewTradeMsg && mTradeMsgRedDot != null)
                        mTradeMsgRedDot.setVisibility(View.VISIBLE);
                    if (isNewPrivateMsg && mPrivateMsgRedDot != null)
                        mPrivateMsgRedDot.setVisibility(View.VISIBLE);
                    if (isNewCommentMsg && mCommentMsgRedDot != null)
                        mCommentMsgRedDot.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                mHandler.sendEmptyMessageDelayed(MSG_SHOW_RED_DOT, 10 * 1000);
            } else {
                mHandler.sendEmptyMessage(MSG_SHOW_RED_DOT);
            }
        }
    }


}
