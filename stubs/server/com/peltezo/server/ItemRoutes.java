// Backend replacement used for tests and local runs: one item and what its page links to (server-api 2.2,
// 3.3.3, 3.3.7, 3.3.8, 3.3.10, 3.5.1, 3.5.3 GET, 3.5.4): the item detail as the viewer sees it, favourites,
// reports, item comments and replies, a seller's ratings and credit, and a seller's items on sale.
package com.peltezo.server;

import com.google.gson.JsonObject;
import com.peltezo.server.Server.Fail;
import com.peltezo.server.Server.Res;
import com.peltezo.server.Store.Order;
import com.peltezo.server.Store.User;

import java.util.ArrayList;
import java.util.List;

import static com.peltezo.server.Server.obj;

public class ItemRoutes {

    static void register(Server s) {
        Store st = s.store;
        s.on("GET", "/order/info/{}", r -> Res.ok(detail(st, shown(st, r.g[0]), r.h("ID"))));
        s.on("PUT", "/order/favorites/{}", r -> {
            User u = st.auth(r.h("ID"), r.h("Session"));
            shown(st, r.g[0]).favorites.add(u.id);
            return Res.ok();
        });
        s.on("DELETE", "/order/favorites/{}", r -> {
            User u = st.auth(r.h("ID"), r.h("Session"));
            order(st, r.g[0]).favorites.remove(u.id);
            return Res.ok();
        });
        s.on("PUT", "/order/argue/{}", r -> {
            User u = st.auth(r.h("ID"), r.h("Session"));
            shown(st, r.g[0]).reports.add(u.id);
            return Res.ok();
        });
        s.on("GET", "/order/comment/{}", r -> {
            List<JsonObject> l = new ArrayList<>();
            List<Store.Comment> comments = order(st, r.g[0]).comments;
            for (int i = comments.size() - 1; i >= 0; i--) {
                Store.Comment c = comments.get(i);
                l.add(obj("ID", c.id, "asker_ID", c.asker, "thumbnail", st.thumbnail(c.id),
                        "message", c.message, "is_answer", c.isAnswer, "create_time", c.time));
            }
            return Res.ok(l);
        });
        s.on("POST", "/order/comment/{}", r -> {
            User u = st.auth(r.h("ID"), r.h("Session"));
            Order o = shown(st, r.g[0]);
            comment(st, o, u, null, AccountRoutes.nonEmpty(r.h("Message"), "Message"));
            return Res.ok();
        });
        s.on("PUT", "/order/comment/{}", r -> {
            User u = st.auth(r.h("ID"), r.h("Session"));
            Order o = shown(st, r.g[0]);
            User asker = st.need(r.h("AskerID"));
            comment(st, o, u, asker, AccountRoutes.nonEmpty(r.h("Message"), "Message"));
            return Res.ok();
        });
        s.on("GET", "/seller/comment/{}", r -> {
            User seller = st.need(r.g[0]);
            List<JsonObject> l = new ArrayList<>();
            for (int i = st.ratings.size() - 1; i >= 0; i--) {
                Store.Rating g = st.ratings.get(i);
                if (!g.seller.equals(seller.id)) continue;
                Order o = st.orders.get(g.guid);
                l.add(obj("ID", g.rater, "thumbnail", st.thumbnail(g.rater), "guid", g.guid,
                        "order_thumbnail", o == null ? "" : o.thumbnail, "message", g.message, "star", g.star,
                        "create_time", g.time));
            }
            return Res.ok(l);
        });
        s.on("GET", "/seller/credit/{}", r -> {
            return Res.ok(AccountRoutes.sellerInfo(st, st.need(r.g[0]).id));
        });
        s.on("GET", "/seller/onsell/{}", r -> {
            User seller = st.need(r.g[0]);
            List<JsonObject> l = new ArrayList<>();
            for (Order o : st.orders.values()) {
                st.settle(o);
                if (o.seller.equals(seller.id) && o.state == Order.ON_SALE)
                    l.add(0, obj("thumbnail", o.thumbnail, "guid", o.guid));
            }
            return Res.ok(l);
        });
    }

    /** The order, or 404. */
    static Order order(Store st, String guid) {
        Order o = st.orders.get(guid);
        if (o == null) throw new Fail(404, "no such order");
        return o;
    }

    /** The order with what time has ended settled; 404 once it was taken down. */
    static Order shown(Store st, String guid) {
        Order o = order(st, guid);
        st.settle(o);
        if (o.state == Order.UNSHELVED) throw new Fail(404, "taken down");
        return o;
    }

    /** A comment of u on o (a reply to asker when not null), told to the seller or the asker. */
    static void comment(Store st, Order o, User u, User asker, String message) {
        Store.Comment c = new Store.Comment();
        c.id = u.id;
        c.asker = asker == null ? null : asker.id;
        c.isAnswer = asker != null;
        c.message = message;
        c.time = st.now();
        o.comments.add(c);
        String to = asker == null ? o.seller : asker.id;
        if (to.equals(u.id)) return;
        Store.Notice n = new Store.Notice();
        n.to = to;
        n.from = u.id;
        n.message = message;
        n.guid = o.guid;
        n.time = c.time;
        st.notices.add(n);
    }

    /** The OrderDetail of spec 2.2 as {@code viewer} (may be null) sees it. */
    public static JsonObject detail(Store st, Order o, String viewer) {
        boolean me = viewer != null && !viewer.isEmpty();
        List<JsonObject> bidders = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        if (o.holder != null) ids.add(o.holder);
        for (int i = o.bids.size() - 1; i >= 0; i--) if (!ids.contains(o.bids.get(i).user)) ids.add(o.bids.get(i).user);
        for (String id : ids) bidders.add(obj("ID", id, "thumbnail", st.thumbnail(id)));
        List<JsonObject> imgs = new ArrayList<>();
        for (Store.Img i : o.imgs) imgs.add(obj("name", i.name));
        return obj("guid", o.guid, "seller", o.seller, "seller_thumbnail", st.thumbnail(o.seller),
                "cur_status", status(st, o, viewer), "is_auction", o.is_auction, "category", o.category,
                "tags", o.tags, "cur_price", o.curPrice, "num_left", o.numLeft,
                "prop", obj("size", o.prop.size, "original_price", o.prop.original_price, "is_new", o.prop.is_new,
                        "brand", o.prop.brand, "ps", o.prop.ps),
                "logistis", o.logistis, "num_collect", o.favorites.size(),
                "is_collect", !me ? 0 : o.favorites.contains(viewer) ? 2 : 1, "num_comment", o.comments.size(),
                "in_auction", obj("num", bidders.size(), "info_list", bidders),
                // An auction that nobody opened yet reports the time it runs once opened.
                "deadline", o.deadline == 0 ? o.duration * 3600L : Math.max(0, o.deadline - st.now()),
                "thumbnail", o.thumbnail, "img", imgs);
    }

    /** cur_status of spec 2.2 for this viewer. */
    static String status(Store st, Order o, String viewer) {
        if (o.state == Order.CLOSED) return "交易中止";
        if (o.state == Order.SOLD) {
            boolean bought = viewer != null && viewer.equals(o.holder);
            for (Store.Purchase p : st.purchases) bought |= p.guid.equals(o.guid) && p.buyer.equals(viewer);
            return bought ? "成功拍下" : "已售出";
        }
        if (o.curPrice == -1) return "猜价格";
        return viewer != null && viewer.equals(o.holder) ? "我拍下" : "我来拍";
    }
}
