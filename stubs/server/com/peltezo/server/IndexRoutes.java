// Backend replacement used for tests and local runs: version check (server-api 3.11), index banners,
// tags and categories (3.10), and the image storage that stands in for the cloud-storage service
// (POST /img/upload with form fields token, key, file -> {key, hash, w, h}; GET /img/<key>).
package com.peltezo.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peltezo.server.Server.Fail;
import com.peltezo.server.Server.Req;
import com.peltezo.server.Server.Res;
import com.peltezo.server.Store.Order;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.peltezo.server.Server.obj;

public class IndexRoutes {
    /** Top-level category -> sub-category names, from categories.json. */
    static JsonObject categories;

    static void register(Server s) {
        Store st = s.store;
        categories = loadCategories();
        s.on("GET", "/version", r -> Res.ok(obj("version", st.version.name, "content", st.version.content,
                "android_url", s.base() + "/apk/" + st.version.name + ".apk", "type", st.version.type)));
        s.on("GET", "/apk/{}", r -> {
            if (st.version.apk == null || !r.g[0].equals(st.version.name + ".apk")) throw new Fail(404, "no such apk");
            return new Res(200, "application/vnd.android.package-archive", st.version.apk);
        });
        s.on("GET", "/index/ad", r -> {
            List<JsonObject> l = new ArrayList<>();
            for (Store.Banner b : st.banners) l.add(obj("img", b.img, "guid", b.guid, "tag", b.tag));
            return Res.ok(obj("index_img", st.indexImg, "info_list", l));
        });
        s.on("GET", "/tag/hot", r -> {
            List<JsonObject> l = new ArrayList<>();
            for (TagStat t : tagStats(st, false)) l.add(obj("name", t.name, "thumbnail", t.order.thumbnail));
            return Res.ok(l);
        });
        s.on("GET", "/tag/recommend", r -> {
            List<JsonObject> l = new ArrayList<>();
            for (TagStat t : tagStats(st, true)) l.add(obj("img", t.order.thumbnail, "name", t.name));
            return Res.ok(l);
        });
        s.on("GET", "/category/{}", r -> {
            JsonElement subs = categories.get(r.g[0]);
            if (subs == null) throw new Fail(404, "no such category");
            List<JsonObject> l = new ArrayList<>();
            for (JsonElement e : subs.getAsJsonArray()) {
                Order newest = null;
                for (Order o : st.orders.values())
                    if (o.state == Order.ON_SALE && o.category.equals(e.getAsString())) newest = o;
                l.add(obj("name", e.getAsString(), "thumbnail", newest == null ? "" : newest.thumbnail));
            }
            return Res.ok(l);
        });
        s.on("POST", "/img/upload", r -> upload(st, r));
        s.on("GET", "/img/(.+)", r -> {
            Store.Image img = st.images.get(r.g[0]);
            if (img == null) throw new Fail(404, "no such image");
            return new Res(200, img.type, img.data);
        });
    }

    static class TagStat {
        String name;
        int orders, favorites;
        /** The tag's picture: its newest order (hot) or its most favourited one (recommend). */
        Order order;
    }

    /**
     * Tags of the orders on sale, most used first (hot), or most favourited first (recommend);
     * ties go to the tag with the newer order.
     */
    static List<TagStat> tagStats(Store st, boolean byFavorites) {
        Map<String, TagStat> m = new LinkedHashMap<>();
        for (Order o : st.orders.values()) {
            if (o.state != Order.ON_SALE) continue;
            for (String tag : o.tags) {
                TagStat t = m.computeIfAbsent(tag, k -> new TagStat());
                t.name = tag;
                t.orders++;
                t.favorites += o.favorites.size();
                if (t.order == null || !byFavorites || o.favorites.size() > t.order.favorites.size()) t.order = o;
            }
        }
        List<TagStat> l = new ArrayList<>(m.values());
        List<Order> all = new ArrayList<>(st.orders.values());
        l.sort((a, b) -> byFavorites && a.favorites != b.favorites ? b.favorites - a.favorites
                : a.orders != b.orders ? b.orders - a.orders : all.indexOf(b.order) - all.indexOf(a.order));
        return l;
    }

    /** Stores an image under the key its upload token was issued for; answers its real size. */
    static Res upload(Store st, Req r) throws Exception {
        String ct = r.h("Content-Type") == null ? "" : r.h("Content-Type");
        String token, key;
        byte[] data;
        if (ct.startsWith("multipart/form-data")) {
            Map<String, byte[]> f = multipart(ct, r.bytes);
            token = f.containsKey("token") ? new String(f.get("token"), StandardCharsets.UTF_8) : null;
            key = f.containsKey("key") ? new String(f.get("key"), StandardCharsets.UTF_8) : null;
            data = f.get("file");
        } else {
            token = r.query.get("token");
            key = r.query.get("key");
            data = r.bytes;
        }
        Store.UploadToken t = token == null ? null : st.uploadTokens.get(token);
        if (t == null) throw new Fail(401, "bad upload token");
        if (key != null && !key.equals(t.key)) throw new Fail(401, "key does not match the token");
        if (data == null || data.length == 0) throw new Fail(400, "no file");
        Store.Image img = new Store.Image();
        img.key = t.key;
        img.owner = t.owner;
        img.data = data;
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            Iterator<ImageReader> it = ImageIO.getImageReaders(in);
            if (!it.hasNext()) throw new Fail(400, "not an image");
            ImageReader reader = it.next();
            reader.setInput(in);
            img.w = reader.getWidth(0);
            img.h = reader.getHeight(0);
            img.type = reader.getOriginatingProvider().getMIMETypes()[0];
            reader.dispose();
        }
        img.hash = String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(data)));
        st.images.put(img.key, img);
        return Res.ok(obj("key", img.key, "hash", img.hash, "w", img.w, "h", img.h));
    }

    /** The parts of a multipart/form-data body, by field name. */
    static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!b.find()) throw new Fail(400, "no multipart boundary");
        Map<String, byte[]> parts = new HashMap<>();
        // ISO-8859-1 maps bytes to chars one to one, so string offsets are byte offsets.
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + b.group(1)))) {
            int end = part.indexOf("\r\n\r\n");
            Matcher n = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(end < 0 ? "" : part.substring(0, end));
            if (!n.find()) continue;
            String content = part.substring(end + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            parts.put(n.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    /** categories.json from the class path, else from stubs/server/ (or the file named by -Dserver.categories). */
    static JsonObject loadCategories() {
        try (InputStream in = IndexRoutes.class.getResourceAsStream("/categories.json")) {
            if (in != null) return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            Path p = Path.of(System.getProperty("server.categories", "stubs/server/categories.json"));
            return JsonParser.parseString(Files.readString(p)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("categories.json not found", e);
        }
    }
}
