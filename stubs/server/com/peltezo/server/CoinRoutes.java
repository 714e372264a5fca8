// Backend replacement used for tests and local runs: coin ledger, badges and coin recharge (server-api 3.7).
package com.peltezo.server;

import com.peltezo.server.Server.Fail;
import com.peltezo.server.Server.Res;
import com.peltezo.server.Store.User;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.peltezo.server.Server.obj;

public class CoinRoutes {

    static void register(Server s) {
        Store st = s.store;
        s.on("GET", "/user/my_coin/{}", r -> {
            User u = st.auth(r.g[0], r.h("Session"));
            List<Object> l = new ArrayList<>();
            for (int i = st.coinLog.size() - 1; i >= 0; i--) {
                Store.CoinEntry e = st.coinLog.get(i);
                if (e.user.equals(u.id)) l.add(obj("thumbnail", e.thumbnail, "action", e.action, "message", e.message,
                        "sub_message", e.subMessage, "total_coin", e.total, "coin_changed", e.changed, "time", e.time));
            }
            return Res.ok(Server.paged(l, r.page()));
        });
        s.on("GET", "/user/badge/{}", r -> {
            User u = st.need(r.g[0]);
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < Store.BADGE_COIN.length; i++) l.add(obj("num", i, "coin", Store.BADGE_COIN[i], "have", u.badges[i]));
            return Res.ok(l);
        });
        s.on("GET", "/alipay/out_trade_no/{}", r -> {
            User u = st.auth(r.g[0], r.h("Session"));
            double money = AccountRoutes.number(AccountRoutes.nonEmpty(r.h("Money"), "Money"));
            if (!(money > 0)) throw new Fail(400, "Money must be positive");
            Store.Recharge rc = new Store.Recharge();
            rc.tradeNo = Store.newId();
            rc.user = u.id;
            rc.money = money;
            rc.time = st.now();
            st.recharges.put(rc.tradeNo, rc);
            return Res.ok(obj("trade_no", rc.tradeNo));
        });
        // The payment service's asynchronous notice (a form POST): a paid pending recharge credits
        // its coins once, one coin per unit of money (inferred).
        s.on("POST", "/alipay/pay_end_nofity", r -> {
            Map<String, String> f = Server.query(r.body());
            Store.Recharge rc = st.recharges.get(f.get("out_trade_no"));
            String status = f.get("trade_status");
            boolean paid = "TRADE_SUCCESS".equals(status) || "TRADE_FINISHED".equals(status);
            Double fee = AccountRoutes.number(f.get("total_fee"));
            if (rc == null || !paid || fee == null || fee != rc.money) return text("fail");
            if (!rc.paid) {
                rc.paid = true;
                st.coins(st.need(rc.user), (int) Math.round(rc.money), "充值", "", "");
            }
            return text("success");
        });
        // The share-for-coins page that the app shows in a WebView (wechat_get_coin_url + user ID).
        s.on("GET", "/page/get_coin", r -> {
            User u = st.need(r.query.get("user"));
            String html = "<html><head><meta charset=\"utf-8\"></head><body><h3>" + escape(u.id) + "</h3><p>毛线团: " + u.coin
                    + "</p><p>分享给微信好友, 好友帮你赢毛线团。</p></body></html>";
            return new Res(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        });
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static Res text(String s) {
        return new Res(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }
}
