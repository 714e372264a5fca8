// Backend replacement used for tests and local runs: finding friends by name, phone or social ID
// (server-api 3.8.3, 3.8.4), private messages and conversations (3.6.1, 3.6.2), the red-dot poll
// (3.6.4) and the comments addressed to a user (3.5.2).
package com.peltezo.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.peltezo.server.Server.Fail;
import com.peltezo.server.Server.Res;
import com.peltezo.server.Store.Message;
import com.peltezo.server.Store.Notice;
import com.peltezo.server.Store.User;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.peltezo.server.Server.obj;

public class SocialRoutes {

    static void register(Server s) {
        Store st = s.store;
        s.on("GET", "/user/friends/find/{}", r -> {
            String me = r.h("UserID");
            List<JsonObject> l = new ArrayList<>();
            for (User u : st.users.values()) {
                if (u.id.equals(me) || !u.id.toLowerCase().contains(r.g[0].toLowerCase())) continue;
                // this list numbers relations 0 none, 1 following, 2 mutual (UserInfo's 1, 2, 3 less one)
                l.add(obj("ID", u.id, "relation", st.relation(me, u.id) - 1, "thumbnail", u.thumbnail));
            }
            return Res.ok(l);
        });
        s.on("POST", "/user/friends/phone/{}", r -> {
            User me = st.need(r.g[0]);
            List<JsonObject> l = new ArrayList<>();
            Set<String> found = new HashSet<>();
            for (String phone : findList(r.json(), "phone")) {
                User u = st.userByPhone(phone);
                // only exact matches: the app maps String.valueOf(phone) back to the number it sent
                if (u != null && phone.equals(u.phone) && found.add(phone))
                    l.add(obj("phone", Long.parseLong(u.phone), "ID", u.id, "thumbnail", u.thumbnail,
                            "relation", st.relation(me.id, u.id)));
            }
            return Res.ok(l);
        });
        s.on("POST", "/user/friends/social/{}", r -> {
            User me = st.need(r.g[0]);
            JsonObject b = r.json();
            String type = b.has("type") ? b.get("type").getAsString() : null;
            if (!AccountRoutes.SOCIAL_TYPES.contains(type)) throw new Fail(400, "bad type");
            List<JsonObject> l = new ArrayList<>();
            for (String uid : findList(b, type)) {
                User u = st.userBySocial(type, uid);
                if (u != null)
                    l.add(obj("uid", uid, "ID", u.id, "thumbnail", u.thumbnail, "relation", st.relation(me.id, u.id)));
            }
            return Res.ok(l);
        });
        s.on("GET", "/user/msg/{}", r -> {
            User me = st.auth(r.h("ID"), r.h("Session")), friend = st.need(r.g[0]);
            List<Message> talk = new ArrayList<>();
            for (Message m : st.messages) {
                if (m.from.equals(me.id) && m.to.equals(friend.id)) talk.add(m);
                if (m.from.equals(friend.id) && m.to.equals(me.id)) {
                    talk.add(m);
                    m.read = true;
                }
            }
            // page 1 is the newest page; every page is in chronological order
            int page = r.page(), n = talk.size(), to = Math.max(0, n - (page - 1) * Server.PAGE_SIZE);
            List<JsonObject> l = new ArrayList<>();
            for (Message m : talk.subList(Math.max(0, to - Server.PAGE_SIZE), to))
                l.add(obj("is_me", m.from.equals(me.id), "message", m.message, "time", m.time));
            return Res.ok(obj("total_page", Server.totalPages(n),
                    "user_thumbnail", me.thumbnail, "friend_thumbnail", friend.thumbnail, "info_list", l));
        });
        s.on("PUT", "/user/msg/{}", r -> {
            User me = st.auth(r.h("ID"), r.h("Session")), friend = st.need(r.g[0]);
            Message m = new Message();
            m.from = me.id;
            m.to = friend.id;
            m.message = AccountRoutes.nonEmpty(r.h("Message"), "Message");
            m.time = st.now();
            st.messages.add(m);
            return Res.ok(obj("time", m.time));
        });
        s.on("GET", "/user/msg_list/{}", r -> {
            User me = st.auth(r.g[0], r.h("Session"));
            // partner -> last message, newest conversation first
            Map<String, Message> last = new LinkedHashMap<>();
            for (int i = st.messages.size() - 1; i >= 0; i--) {
                Message m = st.messages.get(i);
                String partner = m.from.equals(me.id) ? m.to : m.to.equals(me.id) ? m.from : null;
                if (partner != null) last.putIfAbsent(partner, m);
            }
            List<JsonObject> l = new ArrayList<>();
            for (Map.Entry<String, Message> e : last.entrySet())
                l.add(obj("thumbnail", st.need(e.getKey()).thumbnail, "ID", e.getKey(),
                        "last_msg", e.getValue().message, "last_msg_time", e.getValue().time));
            return Res.ok(Server.paged(l, r.page()));
        });
        s.on("GET", "/user/notify/new/{}", r -> {
            User me = st.auth(r.g[0], r.h("Session"));
            boolean msg = false, comment = false;
            for (Message m : st.messages) msg |= m.to.equals(me.id) && !m.read;
            for (Notice n : st.notices) comment |= n.to.equals(me.id) && !n.read;
            return Res.ok(obj("is_new_trade_message", me.newTrade, "is_new_private_msg", msg, "is_new_comment", comment));
        });
        s.on("GET", "/user/replycomment/{}", r -> {
            User me = st.auth(r.g[0], r.h("Session"));
            List<JsonObject> l = new ArrayList<>();
            for (int i = st.notices.size() - 1; i >= 0; i--) {
                Notice n = st.notices.get(i);
                if (!n.to.equals(me.id)) continue;
                n.read = true;
                l.add(obj("thumbnail", st.thumbnail(n.from), "ID", n.from, "message", n.message,
                        "create_time", n.time, "guid", n.guid));
            }
            return Res.ok(Server.paged(l, r.page()));
        });
    }

    /** The body's info_list (400 unless its type is {@code type}). */
    static List<String> findList(JsonObject b, String type) {
        if (!b.has("info_list") || !b.has("type") || !type.equals(b.get("type").getAsString()))
            throw new Fail(400, "bad find body");
        List<String> l = new ArrayList<>();
        for (JsonElement e : b.getAsJsonArray("info_list")) l.add(e.getAsString());
        return l;
    }
}
