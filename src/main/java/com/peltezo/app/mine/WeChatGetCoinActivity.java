/*
 * Shows a web page for earning coins through WeChat, built from a URL in string resources with the
 * current user's ID, URL-encoded, appended to it. The back button closes the screen, and the share
 * button opens WeChatGetCoinShareActivity, which shares the same link.
 */
package com.peltezo.app.mine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.peltezo.app.Network.UrlUtils;
import com.peltezo.app.R;
import com.peltezo.app.data.Preferences;

public class WeChatGetCoinActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_we_chat_get_coin);

		findViewById(R.id.wechat_get_coin_back_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						finish();
					}
				});
		
		findViewById(R.id.wechat_get_coin_share_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent();
			        	intent.setClass(WeChatGetCoinActivity.this, WeChatGetCoinShareActivity.class);
			        	startActivity(intent);	
					}
				});
		
		final WebView webView = (WebView) findViewById(R.id.wechat_get_coin_webview);				
		// The encoded ID is concatenated directly, so the resource string must end exactly where
		// the ID belongs. WeChatGetCoinShareActivity builds the same URL the same way.
		webView.loadUrl(getResources().getString(R.string.wechat_get_coin_url) + UrlUtils.encodeURL(Preferences.getInstance().getUserID()));
		
	}
}
