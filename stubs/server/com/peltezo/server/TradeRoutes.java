// Backend replacement used for tests and local runs: selling and trading (server-api 3.3.4-3.3.6, 3.3.9, 3.4):
// order GUIDs, photo upload tokens, publishing, taking an item down, guessing the hidden price, bidding and
// buying at a fixed price. An auction that ends with a holder, or a purchase, starts a trade record.
package com.peltezo.server;

import com.google.gson.JsonObject;
import com.peltezo.server.Server.Fail;
import com.peltezo.server.Server.Req;
import com.peltezo.server.Server.Res;
import com.peltezo.server.Store.Order;
import com.peltezo.server.Store.User;

import java.util.ArrayList;
import java.util.List;

import static com.peltezo.server.Server.obj;

public class TradeRoutes {
    /** Items one seller may have on sale at once (the "five hangers"). */
    public static final int MAX_ON_SALE = 5;
    /** Guesses per user and item (the client shows three). */
    public static final int MAX_GUESSES = 3;
    /** Photo slots of an order; one more upload token is for the small copy of the main photo. */
    static final int PHOTO_SLOTS = 4;

    static void register(Server s) {
        Store st = s.store;
        s.on("GET", "/order/guid/{}", r -> {
            User u = st.auth(r.g[0], r.h("Session"));
            String guid = Store.newId();
            st.guids.put(guid, u.id);
            return Res.ok(obj("guid", guid));
        });
        s.on("GET", "/order/img/token/{}", r -> {
            User u = st.auth(r.h("ID"), r.h("Session"));
            if (!u.id.equals(st.guids.get(r.g[0]))) throw new Fail(404, "no such order GUID");
            List<JsonObject> l = new ArrayList<>();
            for (int i = 0; i <= PHOTO_SLOTS; i++) {
                Store.UploadToken t = st.uploadToken(u.id, "order-" + r.g[0] + "-" + (i < PHOTO_SLOTS ? i : "mini"));
                l.add(obj("key", t.key, "token", t.token));
            }
            return Res.ok(l);
        });
        s.on("POST", "/seller/sell/{}", r -> {
            User u = st.auth(r.g[0], r.h("Session"));
            String guid = r.h("GUID");
            if (guid == null || !u.id.equals(st.guids.get(guid))) throw new Fail(404, "no such order GUID");
            if (u.phone == null || u.phone.isEmpty()) throw new Fail(412, "bind a phone first");
            int onSale = 0;
            for (Order o : FeedRoutes.onSale(st)) if (o.seller.equals(u.id)) onSale++;
            if (onSale >= MAX_ON_SALE) throw new Fail(409, "five items on sale already");
            Order o = Server.GSON.fromJson(r.json(), Order.class);
            o.guid = guid;
            o.seller = u.id;
            o.created = st.now();
            st.orders.put(guid, o);
            st.guids.remove(guid);
            st.award(u, Store.BADGE_PUBLISH);
            return Res.ok();
        });
        s.on("PUT", "/seller/unshelf/{}", r -> {
            User u = st.auth(r.h("ID"), r.h("Session"));
            Order o = ItemRoutes.order(st, r.g[0]);
            if (!o.seller.equals(u.id)) throw new Fail(403, "not your order");
            st.settle(o);
            if (o.state != Order.ON_SALE || !o.bids.isEmpty()) throw new Fail(404, "someone has bid or bought");
            o.state = Order.UNSHELVED;
            return Res.ok();
        });
        s.on("GET", "/order/guess/{}", r -> {
            User u = st.auth(r.h("ID"), r.h("Session"));
            Order o = ItemRoutes.order(st, r.g[0]);
            List<Integer> wrong = o.guesses.getOrDefault(u.id, new ArrayList<>());
            return Res.ok(obj("left", MAX_GUESSES - wrong.size(), "price", wrong));
        });
        s.on("PUT", "/order/guess/{}", r -> {
            User u = st.auth(r.h("ID"), r.h("Session"));
            Order o = live(st, r.g[0]);
            int price = price(r);
            if (o.seller.equals(u.id)) throw new Fail(403, "your own order");
            if (o.curPrice != -1) return Res.ok(obj("status", 1, "price", o.curPrice));
            List<Integer> wrong = o.guesses.computeIfAbsent(u.id, k -> new ArrayList<>());
            if (wrong.size() >= MAX_GUESSES) return Res.ok(obj("status", 3, "price", -1));
            if (u.coin < price) throw new Fail(404, "not enough coins");
            if (price < o.true_price) {
                wrong.add(price);
                return Res.ok(obj("status", 0, "price", -1));
            }
            hold(st, o, u, price);
            st.award(u, Store.BADGE_GUESS);
            return Res.ok(obj("status", 2, "price", price));
        });
        s.on("PUT", "/order/bid/{}", r -> {
            User u = st.auth(r.h("ID"), r.h("Session"));
            Order o = live(st, r.g[0]);
            int price = price(r);
            if (o.seller.equals(u.id)) throw new Fail(403, "your own order");
            if (!o.is_auction) {
                if (price != o.curPrice) return Res.ok(obj("status", 0, "cur_price", o.curPrice));
                if (u.coin < price) throw new Fail(404, "not enough coins");
                st.coins(u, -price, "购买宝贝", o.title, o.thumbnail);
                o.bids.add(bid(st, u, price));
                st.purchase(o, u.id, price, st.now());
                if (--o.numLeft <= 0) o.state = Order.SOLD;
                return Res.ok(obj("status", 1, "cur_price", price));
            }
            int least = o.holder == null ? o.curPrice : o.curPrice + minRaise(o.curPrice, o.deadline - st.now());
            if (o.curPrice == -1 || u.id.equals(o.holder) || price < least)
                return Res.ok(obj("status", 0, "cur_price", o.curPrice));
            if (u.coin < price) throw new Fail(404, "not enough coins");
            hold(st, o, u, price);
            return Res.ok(obj("status", 1, "cur_price", price));
        });
    }

    /** The smallest raise over the current price: 1, 2, 5 or 10 coins by price band, doubled in the last 300 s. */
    static int minRaise(int price, long secondsLeft) {
        int raise = price < 100 ? 1 : price < 300 ? 2 : price < 1000 ? 5 : 10;
        return secondsLeft <= 300 ? raise * 2 : raise;
    }

    /** The order if it can still be guessed, bid on or bought; else 410 (gone, ended, expired or taken down). */
    static Order live(Store st, String guid) {
        Order o = st.orders.get(guid);
        if (o == null) throw new Fail(410, "no such order");
        st.settle(o);
        if (o.state != Order.ON_SALE) throw new Fail(410, "the order has ended");
        return o;
    }

    static int price(Req r) {
        if (r.h("Price") == null) throw new Fail(400, "no Price header");
        return r.hInt("Price", 0);
    }

    static Store.Bid bid(Store st, User u, int price) {
        Store.Bid b = new Store.Bid();
        b.user = u.id;
        b.price = price;
        b.time = st.now();
        return b;
    }

    /**
     * u holds the order at price: u's coins are frozen, the outbid holder gets theirs back, the order
     * becomes u's favourite, and the first holder starts the auction (duration hours from now).
     */
    static void hold(Store st, Order o, User u, int price) {
        if (o.holder != null) st.coins(st.need(o.holder), o.curPrice, "出价被超过,退回线团", o.title, o.thumbnail);
        st.coins(u, -price, "出价冻结线团", o.title, o.thumbnail);
        o.holder = u.id;
        o.curPrice = price;
        o.bids.add(bid(st, u, price));
        o.favorites.add(u.id);
        if (o.deadline == 0) o.deadline = st.now() + o.duration * 3600L;
    }
}
