// Backend replacement used for tests and local runs: users, sessions and profiles (server-api 3.1),
// phone verification, ID-card verification and social binding (3.2).
package com.peltezo.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.peltezo.server.Server.Fail;
import com.peltezo.server.Server.Req;
import com.peltezo.server.Server.Res;
import com.peltezo.server.Store.User;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.peltezo.server.Server.obj;

public class AccountRoutes {
    static final List<String> SOCIAL_TYPES = Arrays.asList("qq", "sina", "qq_weibo");

    static void register(Server s) {
        Store st = s.store;
        s.on("POST", "/user/{}", r -> registerUser(st, r));
        s.on("GET", "/user/{}", r -> Res.ok(userInfo(st, st.need(r.g[0]), r.h("ID"))));
        s.on("GET", "/user/session/{}", r -> Res.ok(obj("session", st.auth(r.g[0], r.h("Session")).session)));
        s.on("DELETE", "/user/session/{}", r -> {
            User u = st.user(r.g[0]);
            if (u != null && u.session != null && u.session.equals(r.h("Session"))) st.logout(u);
            return Res.ok();
        });
        s.on("GET", "/user/phone/session/{}", r -> {
            User u = st.userByPhone(r.g[0]);
            String pw = r.h("Password");
            if (u == null || u.password == null || pw == null || !u.password.equalsIgnoreCase(pw))
                throw new Fail(401, "wrong phone or password");
            return Res.ok(obj("ID", u.id, "session", st.login(u)));
        });
        s.on("GET", "/user/social/session/{}", r -> {
            User u = st.userBySocial(r.h("SocialType"), r.g[0]);
            if (u == null) throw new Fail(404, "not registered");
            return Res.ok(obj("ID", u.id, "session", st.login(u)));
        });
        s.on("PUT", "/user/password/reset/{}", r -> {
            User u = st.userByPhone(r.g[0]);
            if (u == null) throw new Fail(410, "phone not registered");
            String pw = nonEmpty(r.h("Password"), "Password");
            st.useCode(r.g[0], r.h("Code"));
            u.password = pw.toLowerCase();
            return Res.ok();
        });
        s.on("POST", "/user/profile/{}", r -> {
            JsonObject b = r.json();
            User u = st.auth(r.g[0], str(b, "session"));
            if (b.has("location")) setLocation(u, b.getAsJsonObject("location"));
            if (b.has("sex")) u.sex = sex(str(b, "sex"));
            if (b.has("thumbnail")) u.thumbnail = str(b, "thumbnail");
            return Res.ok();
        });
        s.on("GET", "/user/profile/thumbnail/token/{}", r -> {
            String session = r.h("Session");
            if (session == null || session.isEmpty()) {
                if (st.user(r.g[0]) != null) throw new Fail(409, "nickname taken");
            } else st.auth(r.g[0], session);
            Store.UploadToken t = st.uploadToken(r.g[0], "avatar-" + Store.newId());
            return Res.ok(obj("key", t.key, "token", t.token));
        });
        s.on("GET", "/user/notify/{}", r -> Res.ok(st.auth(r.g[0], r.h("Session")).notify));
        s.on("PUT", "/user/notify/{}", r -> {
            User u = st.auth(r.g[0], r.h("Session"));
            for (Map.Entry<String, String> e : Store.NOTIFY_HEADERS.entrySet()) {
                String v = r.h(e.getValue());
                if (v == null) continue;
                if (!v.equals("0") && !v.equals("1")) throw new Fail(400, e.getValue() + " must be 0 or 1");
                u.notify.put(e.getKey(), v.equals("1"));
                return Res.ok();
            }
            throw new Fail(400, "no setting header");
        });
        s.on("PUT", "/suggestion/{}", r -> {
            Store.Suggestion sg = new Store.Suggestion();
            sg.user = st.auth(r.g[0], r.h("Session")).id;
            sg.text = nonEmpty(r.h("Suggestion"), "Suggestion");
            sg.time = st.now();
            st.suggestions.add(sg);
            return Res.ok();
        });

        // 3.2 verification
        s.on("GET", "/phone/verfy/{}", r -> {
            String phone = Store.normPhone(r.g[0]);
            if (!phone.matches("\\d{5,18}")) throw new Fail(400, "not a phone number");
            st.issueCode(phone);
            return Res.ok();
        });
        s.on("PUT", "/phone/verfy/{}", r -> {
            String phone = Store.normPhone(r.g[0]), id = r.h("ID");
            User u = id == null ? null : st.need(id);
            st.useCode(phone, r.h("Code"));
            User owner = st.userByPhone(phone);
            if (owner != null && owner != u) throw new Fail(410, "phone already bound");
            if (u == null) {
                st.verifiedPhones.add(phone);
            } else {
                u.phone = phone;
                String pw = r.h("Password");
                if (pw != null && !pw.isEmpty()) u.password = Store.md5(pw);
                st.award(u, Store.BADGE_PHONE);
            }
            return Res.ok();
        });
        s.on("GET", "/user/verify/idcard/{}", r -> {
            Store.IdCard c = st.auth(r.g[0], r.h("Session")).idcard;
            return Res.ok(obj("status", c.status, "true_name", c.trueName, "card_num", c.cardNum));
        });
        s.on("POST", "/user/verify/idcard/{}", r -> {
            JsonObject b = r.json();
            User u = st.auth(r.g[0], str(b, "session"));
            if (u.idcard.status == 3) throw new Fail(409, "already verified");
            JsonObject pics = b.has("pic_urls") && b.get("pic_urls").isJsonObject() ? b.getAsJsonObject("pic_urls") : new JsonObject();
            Store.IdCard c = u.idcard;
            c.trueName = nonEmpty(str(b, "true_name"), "true_name");
            c.cardNum = nonEmpty(str(b, "card_num"), "card_num");
            c.front = nonEmpty(str(pics, "front"), "pic_urls.front");
            c.back = nonEmpty(str(pics, "back"), "pic_urls.back");
            c.status = 1;
            return Res.ok();
        });
        s.on("GET", "/user/verfy/idcard/token/{}", r -> {
            User u = st.auth(r.g[0], r.h("Session"));
            Store.UploadToken f = st.uploadToken(u.id, "idcard-" + Store.newId()), b = st.uploadToken(u.id, "idcard-" + Store.newId());
            return Res.ok(obj("front", obj("key", f.key, "token", f.token), "back", obj("key", b.key, "token", b.token)));
        });
        s.on("PUT", "/user/social/bind/{}", r -> {
            User u = st.need(r.g[0]);
            String type = r.h("SocialType"), uid = nonEmpty(r.h("SocialUid"), "SocialUid");
            if (!SOCIAL_TYPES.contains(type)) throw new Fail(400, "unknown SocialType");
            User owner = st.userBySocial(type, uid);
            if (owner != null && owner != u) throw new Fail(409, "bound to another account");
            bindSocial(st, u, type, uid, r.h("SocialName"));
            return Res.ok();
        });
    }

    /** POST /user/{id}: phone registration (phone verified first) or social registration. */
    static Res registerUser(Store st, Req r) {
        JsonObject b = r.json();
        String id = r.g[0], phone = Store.normPhone(str(b, "phone")), type = str(b, "social_type"), uid = str(b, "social_uid");
        if (st.user(id) != null) throw new Fail(409, "ID taken");
        if (type != null) {
            if (!SOCIAL_TYPES.contains(type) || uid == null || uid.isEmpty()) throw new Fail(400, "bad social account");
            if (st.userBySocial(type, uid) != null) throw new Fail(409, "social account already registered");
        } else if (phone != null) {
            if (!st.verifiedPhones.contains(phone)) throw new Fail(403, "phone not verified");
            if (st.userByPhone(phone) != null) throw new Fail(410, "phone already bound");
            nonEmpty(str(b, "password"), "password");
        } else {
            throw new Fail(400, "neither phone nor social account");
        }
        User u = st.addUser(id);
        u.sex = sex(str(b, "sex"));
        u.thumbnail = str(b, "thumbnail") == null ? "" : str(b, "thumbnail");
        if (b.has("location") && b.get("location").isJsonObject()) setLocation(u, b.getAsJsonObject("location"));
        if (type != null) {
            bindSocial(st, u, type, uid, str(b, "social_name"));
        } else {
            st.verifiedPhones.remove(phone);
            u.phone = phone;
            u.password = str(b, "password").toLowerCase();
            st.award(u, Store.BADGE_PHONE);
        }
        User referrer = st.userByPhone(str(b, "referee_phone_no"));
        if (referrer != null && referrer != u) st.coins(referrer, Store.REFERRAL_COIN, "邀请奖励", u.id, u.thumbnail);
        return Res.ok(obj("session", st.login(u)));
    }

    /** The UserInfo of spec 2.1, as seen by {@code viewer} (may be null). */
    public static JsonObject userInfo(Store st, User u, String viewer) {
        Store.Location l = u.location;
        return obj("ID", u.id, "coin", u.coin, "sex", u.sex, "thumbnail", u.thumbnail,
                "is_idcard_validated", u.idcard.status == 3,
                "phone", u.phone == null ? null : Long.parseLong(u.phone),
                "bind_qq_name", u.socialName.getOrDefault("qq", ""),
                "bind_qq_weibo_name", u.socialName.getOrDefault("qq_weibo", ""),
                "bind_sina_name", u.socialName.getOrDefault("sina", ""),
                "location", obj("city", l.city, "area", l.area, "latitude", l.latitude, "longitude", l.longitude),
                "seller_info", sellerInfo(st, u.id),
                "num_deal", st.numDeal(u.id), "num_follow", u.follows.size(), "num_fans", st.fans(u.id).size(),
                "relation", st.relation(viewer, u.id));
    }

    /** The seller's rating summary: average stars, average days to ship, number of ratings. */
    static JsonObject sellerInfo(Store st, String seller) {
        return obj("avg_star", st.avgStar(seller), "avg_arrive_time", st.avgArriveDays(seller),
                "num_submit_star", st.numStars(seller));
    }

    static void bindSocial(Store st, User u, String type, String uid, String name) {
        u.socialUid.put(type, uid);
        u.socialName.put(type, name == null ? "" : name);
        st.award(u, type.equals("qq") ? Store.BADGE_QQ : Store.BADGE_WEIBO);
    }

    /** Location from the app's LocationInfo form: coordinates as strings, absent parts omitted. */
    static void setLocation(User u, JsonObject l) {
        if (l.has("city")) u.location.city = str(l, "city");
        if (l.has("area")) u.location.area = str(l, "area");
        if (l.has("latitude")) u.location.latitude = number(str(l, "latitude"));
        if (l.has("longitude")) u.location.longitude = number(str(l, "longitude"));
    }

    static Double number(String s) {
        try {
            return s == null ? null : Double.valueOf(s);
        } catch (NumberFormatException e) {
            throw new Fail(400, "not a number: " + s);
        }
    }

    static String sex(String s) {
        return "Male".equals(s) ? "Male" : "Female";
    }

    /** A string member, or null when absent or JSON null. */
    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static String nonEmpty(String v, String name) {
        if (v == null || v.trim().isEmpty()) throw new Fail(400, name + " missing");
        return v;
    }
}
