// Backend replacement used for tests and local runs: the item feeds (server-api 3.3.1 GET /order/v2 and
// 3.3.2 GET /order/favorites), answered from the stored orders on sale as pages of order cards (2.3).
package com.peltezo.server;

import com.google.gson.JsonObject;
import com.peltezo.server.Server.Res;
import com.peltezo.server.Store.Location;
import com.peltezo.server.Store.Order;
import com.peltezo.server.Store.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import static com.peltezo.server.Server.obj;

public class FeedRoutes {
    /** How far (km) a seller may be for the "near" range. */
    static final double NEAR_KM = 10;

    static void register(Server s) {
        Store st = s.store;
        s.on("GET", "/order/v2", r -> {
            List<Order> l = new ArrayList<>();
            for (Order o : onSale(st)) {
                if (matches(o, r.h("Tag"), r.h("Category"))
                        && inRange(st, o, r.h("Range"), r.h("City"), AccountRoutes.number(r.h("Latitude")), AccountRoutes.number(r.h("Longitude"))))
                    l.add(o);
            }
            sort(l, r.h("Sort"), st.now());
            return Res.ok(cards(st, l, r.page()));
        });
        s.on("GET", "/order/favorites", r -> {
            User me = st.need(r.h("ID"));
            List<Order> l = new ArrayList<>();
            for (Order o : onSale(st)) {
                if (o.favorites.contains(me.id) && inRange(st, o, r.h("Range"), me.location.city,
                        me.location.latitude, me.location.longitude))
                    l.add(o);
            }
            return Res.ok(cards(st, l, r.page()));
        });
    }

    /** The orders on sale, newest first. */
    static List<Order> onSale(Store st) {
        List<Order> l = new ArrayList<>();
        for (Order o : st.orders.values()) {
            st.settle(o);
            if (o.state == Order.ON_SALE) l.add(o);
        }
        Collections.reverse(l);
        l.sort(Comparator.comparingLong((Order o) -> -o.created));
        return l;
    }

    /** Tag: free text found in a tag, the category or the title; Category: the sub-category itself. */
    static boolean matches(Order o, String tag, String category) {
        if (category != null && !category.isEmpty() && !category.equals(o.category)) return false;
        if (tag == null || tag.isEmpty() || o.category.contains(tag) || o.title.contains(tag)) return true;
        for (String t : o.tags) if (t.contains(tag)) return true;
        return false;
    }

    /** The seller's profile location against the range: same city, or within NEAR_KM. */
    static boolean inRange(Store st, Order o, String range, String city, Double lat, Double lng) {
        User seller = st.user(o.seller);
        Location at = seller == null ? new Location() : seller.location;
        if ("city".equals(range)) return city != null && at.city != null && trimCity(city).equals(trimCity(at.city));
        if ("near".equals(range)) return lat != null && lng != null && at.latitude != null && at.longitude != null
                && km(lat, lng, at.latitude, at.longitude) <= NEAR_KM;
        return true;
    }

    /** hotest: most favourites; closest: running auctions ending soonest first; newest: as listed. */
    static void sort(List<Order> l, String sort, long now) {
        if ("hotest".equals(sort)) l.sort(Comparator.comparingInt((Order o) -> -o.favorites.size()));
        if ("closest".equals(sort)) l.sort(Comparator.comparingLong((Order o) -> o.deadline > now ? o.deadline : Long.MAX_VALUE));
    }

    static JsonObject cards(Store st, List<Order> l, int page) {
        List<JsonObject> cards = new ArrayList<>();
        for (Order o : l)
            cards.add(obj("thumbnail", o.thumbnail, "thumbnail_h", o.thumbnail_h, "thumbnail_w", o.thumbnail_w,
                    "seller", o.seller, "seller_thumbnail", st.thumbnail(o.seller),
                    "num_collect", o.favorites.size(), "cur_price", o.curPrice, "guid", o.guid, "tags", o.tags));
        return Server.paged(cards, page);
    }

    static String trimCity(String city) {
        return city.endsWith("市") ? city.substring(0, city.length() - 1) : city;
    }


    /** Great-circle distance in km. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }
}
