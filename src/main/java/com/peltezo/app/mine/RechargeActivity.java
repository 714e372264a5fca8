/*
 * Each amount row calls recharge with its price. recharge gets a trade number from HttpRun using
 * the stored user id and session. It then builds the order string, passes it to the payment SDK's
 * PayTask and checks the result string that comes back.
 */
package com.peltezo.app.mine;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.peltezo.app.Network.HttpRun;
import com.peltezo.app.Network.UrlUtils;
import com.peltezo.app.R;
import com.peltezo.app.data.Preferences;

/**
 * Coin recharge: each amount row asks the server for a trade number and hands the payment to the
 * payment client. Only a result of "9000" counts as paid.
 */
public class RechargeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);

        findViewById(R.id.recharge_settings_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The four row ids map to 20, 50, 100 and 200.
        setAmount(R.id.recharfe_20_layout, 20);
        setAmount(R.id.recharfe_50_layout, 50);
        setAmount(R.id.recharfe_100_layout, 100);
        setAmount(R.id.recharfe_200_layout, 200);
    }

    private void setAmount(int viewId, final double price) {
        findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recharge(price);
            }
        });
    }

    private void recharge(double price) {
        String tradeNo = HttpRun.getPeltezoTradeNo(Preferences.getInstance().getUserID(),
                Preferences.getInstance().getSession(), price);
        // A null trade number stops before any payment screen, with a toast.
        if (tradeNo == null) {
            Toast.makeText(this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
            return;
        }
        // The double price prints with a decimal, e.g. 20 gives total_fee="20.0".
        String orderInfo = "out_trade_no=\"" + tradeNo + "\"&total_fee=\"" + price
                + "\"&notify_url=\"" + UrlUtils.getNotifyUrl() + "\"";
        String result = new PayTask(this).pay(orderInfo);
        // Any other status, a cancelled payment included, leaves the screen open so another amount
        // can be chosen.
        if (result.contains("resultStatus={9000}")) {
            Toast.makeText(this, "充值成功", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            Toast.makeText(this, "支付未完成", Toast.LENGTH_SHORT).show();
        }
    }
}
