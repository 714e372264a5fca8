/*
 * Offers two WeChat share targets for the coin page, both going through com.peltezo.app.Helper
 * (not the Network Helper). Each sends the same title, description, icon and link, the link being
 * the page URL with the encoded user ID appended.
 */
package com.peltezo.app.mine;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.peltezo.app.Helper;
import com.peltezo.app.Network.UrlUtils;
import com.peltezo.app.R;
import com.peltezo.app.data.Preferences;

public class WeChatGetCoinShareActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_we_chat_get_coin_share);
				
		findViewById(R.id.share_to_weixin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The link must be built exactly as in WeChatGetCoinActivity so that shared
				// friends land on the same page. The second button differs only in the Helper
				// method it calls.
				Helper.shareToWeixin(WeChatGetCoinShareActivity.this, getResources().getString(R.string.weixin_app_id), "微信好友帮你赢线团", "衣闺蜜：感受交换品牌服饰的乐趣",getResources().getString(R.string.share_app_icon),
						getResources().getString(R.string.wechat_get_coin_url) + UrlUtils.encodeURL(Preferences.getInstance().getUserID()));
			}
		});            
		
		findViewById(R.id.share_to_pengyouquan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Helper.shareToPengyouquan(WeChatGetCoinShareActivity.this, getResources().getString(R.string.weixin_app_id), "微信好友帮你赢线团", "衣闺蜜：感受交换品牌服饰的乐趣",getResources().getString(R.string.share_app_icon), 
						getResources().getString(R.string.wechat_get_coin_url) + UrlUtils.encodeURL(Preferences.getInstance().getUserID()));
			}
		});
	}
}
