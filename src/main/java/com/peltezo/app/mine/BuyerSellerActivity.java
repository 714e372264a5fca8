/*
 * Shows one of two lists, buyer or seller, under a header with two tab buttons that toggle which
 * list layout is visible. The launch intent's type picks the starting tab (1 for buyer, anything
 * else for seller) and also fixes the title, which stays the same when the user switches tabs. A
 * tab click acts only when it changes the selection; it then recolors both tab texts, swaps the
 * underlines and swaps layout visibility. An OK result carrying an index is handed to the buyer
 * fragment, and JPush is told when the activity resumes and pauses.
 */
package com.peltezo.app.mine;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.peltezo.app.R;

public class BuyerSellerActivity extends FragmentActivity {
    public static final String PARAM_TYPE = "ParamType";
        
    private View mBuyerLayout;
    private View mSellerLayout;
    private TextView mBuyerBtnText;
    private TextView mSellerBtnText;
    private ImageView mBuyerBtnUnderLine;
    private ImageView mSellerBtnUnderLine;
    
    /**
     * Tracks which tab is currently shown; both click handlers read it to ignore clicks on the tab
     * that is already active.
     */
    private boolean mIsSelectBuyer;
    private int mType; // 1：买家 其他：卖家
    
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buyer_seller);
        
        // When the activity is recreated, the type comes from the Bundle; because only mType is
        // saved, a recreated activity opens on the tab the intent asked for, not the one last
        // tapped.
        mType = savedInstanceState == null? getIntent().getIntExtra(PARAM_TYPE, 1) : savedInstanceState.getInt(PARAM_TYPE);
        mIsSelectBuyer = mType == 1;
        
        ImageButton returnBtn = (ImageButton) findViewById(R.id.bs_back_btn);
        returnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        TextView titleText = (TextView) findViewById(R.id.bs_header_content_text);
        // The title is set once from the starting type and is left unchanged by the tab handlers
        // below.
        titleText.setText(mIsSelectBuyer? "我是买家" : "我是卖家");
        
        // 买家-卖家列表切换
        mBuyerBtnText = (TextView) findViewById(R.id.bs_header_buyer_text);
        mSellerBtnText = (TextView) findViewById(R.id.bs_header_fans_text);
        mBuyerBtnUnderLine = (ImageView) findViewById(R.id.bs_header_follow_underline);
        mSellerBtnUnderLine = (ImageView) findViewById(R.id.bs_header_fans_underline);
        
        mBuyerLayout = findViewById(R.id.buyer_layout);
        mSellerLayout = findViewById(R.id.seller_layout);
        
        // This listener and the one on bs_header_seller_layout each change the same six views that
        // the initial-state block sets, so a change to tab styling has to be made in all three
        // places.
        findViewById(R.id.firends_header_buyer_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (!mIsSelectBuyer) {
                    mIsSelectBuyer = true;
                    mBuyerBtnText.setTextColor(getResources().getColor(R.color.white));
                    mSellerBtnText.setTextColor(getResources().getColor(R.color.firends_btn_red));
                    mBuyerBtnUnderLine.setVisibility(View.VISIBLE);
                    mSellerBtnUnderLine.setVisibility(View.INVISIBLE);
                    // INVISIBLE rather than GONE keeps the hidden list's space reserved in the
                    // layout.
                    mBuyerLayout.setVisibility(View.VISIBLE);
                    mSellerLayout.setVisibility(View.INVISIBLE);
                }
            }
        });
        // The starting tab's styling is applied directly here, because the click handlers do
        // nothing when the state already matches and so cannot be used to set it.
        if (mIsSelectBuyer) {
            mBuyerBtnText.setTextColor(getResources().getColor(R.color.white));
            mSellerBtnText.setTextColor(getResources().getColor(R.color.firends_btn_red));
            mBuyerBtnUnderLine.setVisibility(View.VISIBLE);
            mSellerBtnUnderLine.setVisibility(View.INVISIBLE);
            mBuyerLayout.setVisibility(View.VISIBLE);
            mSellerLayout.setVisibility(View.INVISIBLE);
        } else {
            mSellerBtnText.setTextColor(getResources().getColor(R.color.white));
            mBuyerBtnText.setTextColor(getResources().getColor(R.color.firends_btn_red));
            mSellerBtnUnderLine.setVisibility(View.VISIBLE);
            mBuyerBtnUnderLine.setVisibility(View.INVISIBLE);
            mBuyerLayout.setVisibility(View.INVISIBLE);
            mSellerLayout.setVisibility(View.VISIBLE);
        }
        findViewById(R.id.bs_header_seller_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (mIsSelectBuyer) {
                    mIsSelectBuyer = false;
                    mSellerBtnText.setTextColor(getResources().getColor(R.color.white));
                    mBuyerBtnText.setTextColor(getResources().getColor(R.color.firends_btn_red));
                    mSellerBtnUnderLine.setVisibility(View.VISIBLE);
                    mBuyerBtnUnderLine.setVisibility(View.INVISIBLE);
                    mBuyerLayout.setVisibility(View.INVISIBLE);
                    mSellerLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(PARAM_TYPE, mType);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The index from the comment screen is passed to the buyer
        // fragment, and the step is skipped if that fragment is not attached.
        if (resultCode == RESULT_OK && data != null) { 
            // requestCode is not checked, so any OK result with data is forwarded; Bundle.getInt
            // gives 0 when the key is missing, which sends index 0 to the fragment.
            int index = data.getExtras().getInt("ResultBuyInfoIndex");
            // The fragment is found by the id R.id.waterfall_buyer, so this works only while that
            // fragment is attached to this activity's layout.
            MineBuyerFragment buyerFragment = (MineBuyerFragment) getSupportFragmentManager().findFragmentById(R.id.waterfall_buyer);
            if (buyerFragment != null) {
                buyerFragment.onCommentSuccess(index);
            }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // This is paired with JPushInterface.onPause in onPause, so JPush is told each time this
        // screen enters and leaves the foreground.
        JPushInterface.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
    }
}
