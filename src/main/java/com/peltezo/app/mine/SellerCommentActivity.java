/*
 * send reads the message and the star count, then checks the message. It posts them with the order
 * and pay guids from the launching intent, under the stored user id and session. On success the
 * screen finishes with the index extra; on failure it keeps the screen and the typed text.
 */
package com.peltezo.app.mine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import com.peltezo.app.Network.HttpRun;
import com.peltezo.app.R;
import com.peltezo.app.data.Preferences;

/**
 * The buyer rates the seller of a received order with a message and stars. On success it returns
 * RESULT_OK with the row's index, so the buyer list can mark the row as rated.
 */
public class SellerCommentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seller_comment);

        findViewById(R.id.seller_comment_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.seller_comment_send_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    private void send() {
        String message = ((EditText) findViewById(R.id.seller_comment_edit)).getText().toString();
        // The rating is truncated, so 3.5 stars go out as 3.
        int star = (int) ((RatingBar) findViewById(R.id.selled_item_star_layout)).getRating();
        // Only an exactly empty message is refused; a message of spaces is sent.
        if (message.equals("")) {
            Toast.makeText(this, "请输入评价内容", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = getIntent();
        Preferences pref = Preferences.getInstance();
        if (!HttpRun.sellerComment(pref.getUserID(), pref.getSession(), intent.getStringExtra("ParamOrderGuid"),
                intent.getStringExtra("ParamPayGuid"), message, star)) {
            Toast.makeText(this, "评价失败,请稍后重试", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent data = new Intent();
        // The index from ParamBuyInfoIndex is echoed back, or 0 if it was absent.
        data.putExtra("ResultBuyInfoIndex", intent.getIntExtra("ParamBuyInfoIndex", 0));
        setResult(RESULT_OK, data);
        finish();
    }
}
