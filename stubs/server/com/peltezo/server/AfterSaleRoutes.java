// Backend replacement used for tests and local runs: after the sale (server-api 2.4, 3.5.3 POST, 3.6.3, 3.9):
// the buyer's and the seller's trade records, their five status changes, rating the seller and the trade messages.
package com.peltezo.server;

import com.google.gson.JsonObject;
import com.peltezo.server.Server.Fail;
import com.peltezo.server.Server.Req;
import com.peltezo.server.Server.Res;
import com.peltezo.server.Store.Order;
import com.peltezo.server.Store.Purchase;
import com.peltezo.server.Store.User;

import java.util.ArrayList;
import java.util.List;

import static com.peltezo.server.Server.obj;

public class AfterSaleRoutes {
    static void register(Server s) {
        Store st = s.store;
        s.on("GET", "/buyer/buyed/v2/{}", r -> Res.ok(Server.paged(records(st, st.need(r.g[0]).id, true), r.page())));
        s.on("GET", "/seller/selled/v2/{}", r -> Res.ok(Server.paged(records(st, st.need(r.g[0]).id, false), r.page())));
        s.on("PUT", "/buyer/refund/{}", r -> {
            Purchase p = move(st, r, true, 3, 0, 1);
            tell(st, p, p.seller, "申请退款", p.buyer + "对您的");
            return Res.ok();
        });
        s.on("PUT", "/buyer/pay/{}", r -> {
            Purchase p = move(st, r, true, 2, 1, 3);
            pay(st, p);
            tell(st, p, p.seller, "确认收货", p.buyer + "已收到您的");
            return Res.ok();
        });
        s.on("PUT", "/seller/send/{}", r -> {
            Purchase p = move(st, r, false, 1, 0);
            p.shipped = st.now();
            p.due = p.shipped + Store.TRADE_STEP;
            tell(st, p, p.buyer, "发货", p.seller + "已发出:");
            return Res.ok();
        });
        s.on("PUT", "/seller/refund/{}", r -> {
            Purchase p = move(st, r, false, 5, 3);
            refund(st, p);
            tell(st, p, p.buyer, "确认退款", p.seller + "同意退款:");
            return Res.ok();
        });
        s.on("PUT", "/seller/dispute/{}", r -> {
            Purchase p = move(st, r, false, 4, 3);
            tell(st, p, p.buyer, "申请争议处理", p.seller + "对退款有异议:");
            return Res.ok();
        });
        s.on("POST", "/seller/comment/{}", r -> {
            User u = st.auth(r.h("ID"), r.h("Session"));
            Purchase p = purchase(st, r.g[0], r.h("PayGuid"));
            if (!u.id.equals(p.buyer)) throw new Fail(403, "not your purchase");
            settle(st, p);
            if (p.status != 2) throw new Fail(409, "not received yet");
            if (p.isBuyerComment) throw new Fail(409, "rated already");
            int star = r.hInt("Star", -1);
            if (star < 0 || star > 5) throw new Fail(400, "Star must be 0 to 5");
            Store.Rating g = new Store.Rating();
            g.rater = u.id;
            g.seller = p.seller;
            g.guid = p.guid;
            g.payGuid = p.payGuid;
            g.message = AccountRoutes.nonEmpty(r.h("Message"), "Message");
            g.star = star;
            g.time = st.now();
            st.ratings.add(g);
            p.isBuyerComment = true;
            st.award(u, Store.BADGE_STAR);
            return Res.ok();
        });
        s.on("GET", "/trade/msg/{}", r -> {
            User u = st.auth(r.g[0], r.h("Session"));
            List<JsonObject> l = new ArrayList<>();
            for (Store.TradeMsg m : st.tradeMsgs)
                if (m.to.equals(u.id))
                    l.add(0, obj("order_seller", m.orderSeller, "thumbnail", m.thumbnail, "order_guid", m.orderGuid,
                            "action_msg", m.action, "content_msg", m.content, "create_time", m.time));
            u.newTrade = false;
            return Res.ok(Server.paged(l, r.page()));
        });
    }

    /** A user's trade records, newest first, as buyer (naming the seller) or as seller (naming the buyer). */
    static List<JsonObject> records(Store st, String id, boolean asBuyer) {
        List<JsonObject> l = new ArrayList<>();
        for (Purchase p : st.purchases) {
            if (!id.equals(asBuyer ? p.buyer : p.seller)) continue;
            settle(st, p);
            Order o = st.orders.get(p.guid);
            boolean timed = p.status == 0 || p.status == 1;
            l.add(0, obj("guid", p.guid, "pay_guid", p.payGuid, asBuyer ? "seller" : "buyer", asBuyer ? p.seller : p.buyer,
                    "title", o.title, "thumbnail", o.thumbnail, "cur_status", p.status, "is_buyer_comment", p.isBuyerComment,
                    "deadline", timed ? Math.max(0, p.due - st.now()) : 0, "price", p.price, "tags", o.tags));
        }
        return l;
    }

    /** The purchase {@code payGuid} of order {@code guid}, or 404. */
    static Purchase purchase(Store st, String guid, String payGuid) {
        for (Purchase p : st.purchases) if (p.payGuid.equals(payGuid) && p.guid.equals(guid)) return p;
        throw new Fail(404, "no such purchase");
    }

    /**
     * The caller's purchase (as buyer or seller) moved to status {@code to} from one of {@code from};
     * 403 for someone else's, 409 for a change the table of server-api 2.4 does not allow.
     */
    static Purchase move(Store st, Req r, boolean byBuyer, int to, int... from) {
        User u = st.auth(r.h("ID"), r.h("Session"));
        Purchase p = purchase(st, r.g[0], r.h("PayGuid"));
        if (!u.id.equals(byBuyer ? p.buyer : p.seller)) throw new Fail(403, "not your trade");
        settle(st, p);
        for (int f : from) {
            if (p.status != f) continue;
            p.status = to;
            return p;
        }
        throw new Fail(409, "status " + p.status + " cannot become " + to);
    }

    /** What time has ended: unshipped past its due time closes (coins back), shipped is received (coins paid). */
    static void settle(Store st, Purchase p) {
        if (st.now() < p.due) return;
        if (p.status == 0) {
            p.status = 5;
            refund(st, p);
        } else if (p.status == 1) {
            p.status = 2;
            pay(st, p);
        }
    }

    /** The buyer's frozen coins go to the seller. */
    static void pay(Store st, Purchase p) {
        Order o = st.orders.get(p.guid);
        st.coins(st.need(p.seller), p.price, "卖出宝贝", o.title, o.thumbnail);
    }

    /** The buyer's frozen coins go back to the buyer. */
    static void refund(Store st, Purchase p) {
        Order o = st.orders.get(p.guid);
        st.coins(st.need(p.buyer), p.price, "退款退回线团", o.title, o.thumbnail);
    }

    /** A trade message to {@code to}: "{who}...{title}," then the action that routes its tap. */
    static void tell(Store st, Purchase p, String to, String action, String content) {
        Order o = st.orders.get(p.guid);
        st.tradeMsg(to, o, action, content + o.title + ",");
    }
}
