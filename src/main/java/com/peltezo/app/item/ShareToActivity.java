/*
 * Presents a share sheet with six targets (QQ, QQ Zone, SMS, Sina Weibo, WeChat friends and WeChat
 * Moments) and hands the chosen content to the matching Helper method. A share type read in
 * onCreate picks between two payloads. Type 1 shares one order, built from the order id, title and
 * thumbnail passed in the launch intent. Any other value shares the app itself, using the app icon
 * and app URL resources. onSaveInstanceState writes back exactly the values onCreate reads, so a
 * recreated activity rebuilds the same payload, and onActivityResult forwards results to the Umeng
 * single sign-on handler.
 */
package com.peltezo.app.item;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.jpush.android.api.InstrumentedActivity;

import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;
import com.peltezo.app.Helper;
import com.peltezo.app.Network.UrlUtils;
import com.peltezo.app.R;
import com.peltezo.app.data.Preferences;

public class ShareToActivity extends InstrumentedActivity {
	/**
	 * These keys name the launch-intent extras and also the saved-state Bundle entries, so the
	 * intent and the Bundle share one set of names.
	 */
	public static String PARAM_SHARE_TYPE = "ParamShareType";
	public static String PARAM_ORDER_GUID = "ParamOrderGuid";
	public static String PARAM_ORDER_THUMBNAIL = "ParamOrderThumbnail";
	public static String PARAM_ORDER_TITLE = "ParamOrderTitle";

	/**
	 * A value of 1 selects the order payload and any other value selects the app payload; it
	 * defaults to 1 when the intent omits it.
	 */
	private int mShareType;
	/**
	 * The order fields are filled only for type 1 and stay null otherwise; they are also null when
	 * the launch intent lacks the matching extra.
	 */
	private String mOrderGuid;
	private String mOrderThumbnail;
	private String mOrderTitle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_to);
		// A non-null savedInstanceState means the activity is being recreated, so values come from
		// the Bundle written by onSaveInstanceState instead of the intent.
		mShareType = savedInstanceState == null? getIntent().getIntExtra(PARAM_SHARE_TYPE, 1) : savedInstanceState.getInt(PARAM_SHARE_TYPE);
		// Order fields are read only for type 1, mirroring onSaveInstanceState, which writes them
		// only for type 1.
		if (mShareType == 1) {
		    mOrderGuid = savedInstanceState == null ? getIntent().getStringExtra(PARAM_ORDER_GUID) : savedInstanceState.getString(PARAM_ORDER_GUID);
		    mOrderThumbnail = savedInstanceState == null ? getIntent().getStringExtra(PARAM_ORDER_THUMBNAIL) : savedInstanceState.getString(PARAM_ORDER_THUMBNAIL);
		    mOrderTitle = savedInstanceState == null ? getIntent().getStringExtra(PARAM_ORDER_TITLE) : savedInstanceState.getString(PARAM_ORDER_TITLE);
        }
		//分享到qq
		findViewById(R.id.share_to_qq).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			    // The QQ, QZone and two WeChat targets take separate title, summary, image and
			    // link arguments, while SMS and Weibo take a single text with the link embedded.
			    if (mShareType == 1) {
	                // The order link is the share_order_url resource with the order id appended
	                // directly, then '&user=' and the URL-encoded user id from Preferences;
	                // nothing separates the resource text from the id, so that text decides where
	                // the id lands.
	                Helper.shareToQQ(ShareToActivity.this, getResources().getString(R.string.qq_app_id), getResources()
	                        .getString(R.string.qq_app_key), mOrderTitle, "衣闺蜜：感受交换品牌服饰的乐趣",
	                        mOrderThumbnail, getResources().getString(R.string.share_order_url) + mOrderGuid
	                                + "&user=" + UrlUtils.encodeURL(Preferences.getInstance().getUserID()));
			    } else {
	                // The app payload uses a fixed title, the share_app_icon resource as image and
	                // share_app_url as link, and adds no order data or user id.
	                Helper.shareToQQ(ShareToActivity.this, getResources().getString(R.string.qq_app_id),
	                        getResources().getString(R.string.qq_app_key), "衣闺蜜", "衣闺蜜：感受交换品牌服饰的乐趣",
	                        getResources().getString(R.string.share_app_icon), getResources()
	                                .getString(R.string.share_app_url));
			    }
			}
		});
		//分享到QQ空间
		findViewById(R.id.share_to_qzone).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			    if (mShareType == 1) {
                    // This uses the same arguments and link as the QQ case; only the Helper method
                    // differs.
                    Helper.shareToQZone(ShareToActivity.this, getResources().getString(R.string.qq_app_id), getResources()
                            .getString(R.string.qq_app_key), mOrderTitle, "衣闺蜜：感受交换品牌服饰的乐趣",
                            mOrderThumbnail, getResources().getString(R.string.share_order_url) + mOrderGuid
                                    + "&user=" + UrlUtils.encodeURL(Preferences.getInstance().getUserID()));
                } else {
                    Helper.shareToQZone(ShareToActivity.this, getResources().getString(R.string.qq_app_id),
                            getResources().getString(R.string.qq_app_key), "衣闺蜜", "衣闺蜜：感受交换品牌服饰的乐趣",
                            getResources().getString(R.string.share_app_icon), getResources()
                                    .getString(R.string.share_app_url));
                }
			}
		});

		//分享到短信
		findViewById(R.id.share_to_sms).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			    if (mShareType == 1) {
                    // SMS gets one message: a bracketed fixed lead-in, the order title, a fixed
                    // prompt and then the order link, joined with no spaces between them.
                    Helper.shareToSms(ShareToActivity.this, "【衣闺蜜：感受交换品牌服饰的乐趣】" + mOrderTitle + "快来看看吧！"
                            + getResources().getString(R.string.share_order_url) + mOrderGuid + "&user="
                            + UrlUtils.encodeURL(Preferences.getInstance().getUserID()));
			    } else {
                    Helper.shareToSms(ShareToActivity.this, "衣闺蜜：感受交换品牌服饰的乐趣！点击链接关注我们！"
                            + getResources().getString(R.string.share_app_url));
			    }
			}
		});
		
		//分享到新浪微博
		findViewById(R.id.share_to_sina).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mShareType == 1) {
                    // The Weibo text matches the SMS text except for a fixed suffix, after two
                    // spaces, at the very end.
                    Helper.shareToSina(ShareToActivity.this,
                            "【衣闺蜜：感受交换品牌服饰的乐趣】" + mOrderTitle + "快来看看吧！"
                                    + getResources().getString(R.string.share_order_url)
                                    + mOrderGuid
                                    + "&user="
                                    + UrlUtils.encodeURL(Preferences.getInstance().getUserID()) + "  来自@衣闺蜜");
				} else {
                    Helper.shareToSina(ShareToActivity.this, "衣闺蜜：感受交换品牌服饰的乐趣！点击链接关注我们！"
                            + getResources().getString(R.string.share_app_url) + "  来自@衣闺蜜");
				}
			}
		});
		
		//分享到微信好友
		findViewById(R.id.share_to_weixin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			    if (mShareType == 1) {
                    // WeChat takes the weixin_app_id resource and no app key, unlike the two QQ
                    // targets.
                    Helper.shareToWeixin(ShareToActivity.this, getResources().getString(R.string.weixin_app_id),
                            mOrderTitle, "衣闺蜜：感受交换品牌服饰的乐趣", mOrderThumbnail, getResources().getString(
                                    R.string.share_order_url)
                                    + mOrderGuid + "&user=" + UrlUtils.encodeURL(Preferences.getInstance().getUserID()));
			    } else {
                    Helper.shareToWeixin(ShareToActivity.this, getResources().getString(R.string.weixin_app_id),
                            "衣闺蜜", "衣闺蜜：感受交换品牌服饰的乐趣",
                            getResources().getString(R.string.share_app_icon), getResources()
                                    .getString(R.string.share_app_url));
			    }
			}
		});

		//分享到微信朋友圈
		findViewById(R.id.share_to_pengyouquan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			    if (mShareType == 1) {
                    // This takes the same arguments as the WeChat friends case, passed to a
                    // different Helper method.
                    Helper.shareToPengyouquan(ShareToActivity.this, getResources().getString(
                            R.string.weixin_app_id), mOrderTitle, "衣闺蜜：感受交换品牌服饰的乐趣", mOrderThumbnail,
                            getResources().getString(R.string.share_order_url) + mOrderGuid + "&user="
                                    + UrlUtils.encodeURL(Preferences.getInstance().getUserID()));
			    } else {
                    Helper.shareToPengyouquan(ShareToActivity.this, getResources().getString(
                            R.string.weixin_app_id), "衣闺蜜", "衣闺蜜：感受交换品牌服饰的乐趣",
                            getResources().getString(R.string.share_app_icon), getResources()
                                    .getString(R.string.share_app_url));
			    }
			}
		});
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    outState.putInt(PARAM_SHARE_TYPE, mShareType);
	    // Order fields are written only for type 1, so on restore onCreate never reads keys that
	    // were not saved.
	    if (mShareType == 1) {
	        outState.putString(PARAM_ORDER_GUID, mOrderGuid);
	        outState.putString(PARAM_ORDER_THUMBNAIL, mOrderThumbnail);
	        outState.putString(PARAM_ORDER_TITLE, mOrderTitle);
	    }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The SSO handler registered for this requestCode receives the result; a null handler
		// means the result belongs to some other request, so nothing is forwarded.
		UMSocialService controller = UMServiceFactory.getUMSocialService("com.umeng.share");
		UMSsoHandler ssoHandler = controller.getConfig().getSsoHandler(requestCode);
		if (ssoHandler != null){
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
}
