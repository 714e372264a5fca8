// Backend replacement used for tests and local runs: the follow graph (server-api 3.8.1 and 3.8.2): whom a
// user follows, who follows them, following and unfollowing.
package com.peltezo.server;

import com.google.gson.JsonObject;
import com.peltezo.server.Server.Fail;
import com.peltezo.server.Server.Res;
import com.peltezo.server.Store.User;

import java.util.ArrayList;
import java.util.List;

import static com.peltezo.server.Server.obj;

public class FollowRoutes {

    static void register(Server s) {
        Store st = s.store;
        s.on("GET", "/user/follow/{}", r -> {
            User me = st.need(r.g[0]);
            return Res.ok(rows(st, me, new ArrayList<>(me.follows)));
        });
        s.on("GET", "/user/fans/{}", r -> {
            User me = st.need(r.g[0]);
            return Res.ok(rows(st, me, st.fans(me.id)));
        });
        s.on("PUT", "/user/follow/{}", r -> {
            User me = st.auth(r.g[0], r.h("Session"));
            User other = st.need(r.h("FollowID"));
            if (other == me) throw new Fail(400, "cannot follow oneself");
            me.follows.add(other.id);
            return Res.ok(obj("is_twoway", other.follows.contains(me.id)));
        });
        s.on("DELETE", "/user/follow/{}", r -> {
            User me = st.auth(r.g[0], r.h("Session"));
            me.follows.remove(st.need(r.h("FollowID")).id);
            return Res.ok();
        });
    }

    /** [{ID, is_twoway, thumbnail}] of the given users, is_twoway when both follow each other. */
    static List<JsonObject> rows(Store st, User me, List<String> ids) {
        List<JsonObject> l = new ArrayList<>();
        for (String id : ids) {
            User u = st.need(id);
            l.add(obj("ID", id, "is_twoway", st.relation(me.id, id) == 3, "thumbnail", u.thumbnail));
        }
        return l;
    }
}
