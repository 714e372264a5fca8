// Backend replacement used for tests and local runs: the whole in-memory state of the app's
// backend, for every domain of spec/server-api.md. One lock: the Store object itself (the server
// runs every handler inside synchronized(store); the helpers here are synchronized too).
package com.peltezo.server;

import com.peltezo.server.Server.Fail;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Store {
    /** Coins every new account starts with (inferred, spec 6). */
    public static final int INITIAL_COIN = 100;
    /** Coins for the referrer named by referee_phone_no at registration (inferred). */
    public static final int REFERRAL_COIN = 20;
    /** Badge slots (spec 3.7.2): reward in coins and name, by slot. */
    public static final int[] BADGE_COIN = {10, 10, 10, 20, 5, 5, 5, 5, 5, 5, 20, 20, 20, 20};
    public static final String[] BADGE_NAME = {"绑定手机", "绑定QQ", "绑定微博", "实名认证", "发布宝贝", "买到宝贝",
            "卖出宝贝", "猜中价格", "评价卖家", "分享", "发布达人", "购物达人", "卖家达人", "猜价达人"};
    public static final int BADGE_PHONE = 0, BADGE_QQ = 1, BADGE_WEIBO = 2, BADGE_IDCARD = 3, BADGE_PUBLISH = 4,
            BADGE_BUY = 5, BADGE_SELL = 6, BADGE_GUESS = 7, BADGE_STAR = 8, BADGE_SHARE = 9;
    /** Seconds until a trade's next automatic step: closing, or confirming receipt (inferred). */
    public static final long TRADE_STEP = 7 * 86400L;
    /** Seconds an SMS code stays valid (afterwards: 403 on password reset). */
    public static final long CODE_TTL = 600;
    /** The five push-reminder settings (spec 3.1.9), JSON key -> PUT header. */
    public static final Map<String, String> NOTIFY_HEADERS = new LinkedHashMap<>();

    static {
        NOTIFY_HEADERS.put("is_notify_seller_lower", "NotifySellerLower");
        NOTIFY_HEADERS.put("is_notify_buyer_deadline", "NotifyBuyerDeadline");
        NOTIFY_HEADERS.put("is_notify_buyer_have_high", "NotifyBuyerHaveHigh");
        NOTIFY_HEADERS.put("is_notify_new_comment", "NotifyNewComment");
        NOTIFY_HEADERS.put("is_notify_private_msg", "NotifyPrivateMsg");
    }

    public static class Location {
        public String city, area;
        public Double latitude, longitude;
    }

    public static class IdCard {
        /** 0 not submitted, 1 under review, 2 rejected, 3 passed. */
        public int status;
        public String trueName = "", cardNum = "", front = "", back = "";
    }

    public static class User {
        public String id, password, phone, session;
        public String sex = "Female", thumbnail = "";
        public Location location = new Location();
        public int coin;
        /** Social type ("qq", "qq_weibo", "sina") -> uid / screen name. */
        public final Map<String, String> socialUid = new HashMap<>(), socialName = new HashMap<>();
        public final IdCard idcard = new IdCard();
        public final Map<String, Boolean> notify = new LinkedHashMap<>();
        public final boolean[] badges = new boolean[BADGE_COIN.length];
        /** IDs of the users this user follows, in follow order. */
        public final Set<String> follows = new LinkedHashSet<>();
        /** The trade red dot of GET /user/notify/new (the other two come from what is unread). */
        public boolean newTrade;
    }

    /** One extra photo of an order ({w, h, name} as in the publish body). */
    public static class Img {
        public int w, h;
        public String name;
    }

    public static class Prop {
        public String size = "", brand = "", ps = "", is_new = "";
        public int original_price;
    }

    public static class Bid {
        public String user;
        public int price;
        public long time;
    }

    public static class Comment {
        public String id, asker, message;
        public boolean isAnswer;
        public long time;
    }

    /**
     * An order (item). The snake_case fields carry the publish body's names, so
     * {@code GSON.fromJson(body, Order.class)} reads POST /seller/sell directly; camelCase ones are server state.
     */
    public static class Order {
        public static final int ON_SALE = 0, SOLD = 1, UNSHELVED = 2, CLOSED = 3;
        public int duration, mini_thumbnail_h, mini_thumbnail_w, thumbnail_h, thumbnail_w, true_price;
        public String category = "", title = "", logistis = "", thumbnail = "", mini_thumbnail = "";
        public List<String> tags = new ArrayList<>();
        public List<Img> imgs = new ArrayList<>();
        public Prop prop = new Prop();
        public boolean is_auction = true;

        public String guid, seller;
        public long created;
        public int state = ON_SALE;
        /** -1 while the price is hidden (guess phase). */
        public int curPrice = -1;
        /** Current top bidder / holder, or null. */
        public String holder;
        /** Epoch seconds when the auction ends; 0 = not started. */
        public long deadline;
        public int numLeft = 1;
        public List<Bid> bids = new ArrayList<>();
        /** User -> that user's wrong guesses, in order. */
        public Map<String, List<Integer>> guesses = new HashMap<>();
        public Set<String> favorites = new LinkedHashSet<>(), reports = new LinkedHashSet<>();
        /** Oldest first. */
        public List<Comment> comments = new ArrayList<>();
    }

    /** A comment or reply addressed to a user (GET /user/replycomment). */
    public static class Notice {
        public String to, from, message, guid;
        public long time;
        /** Listed to the receiver (red dot of GET /user/notify/new). */
        public boolean read;
    }

    /** One purchase (TradeRecord, spec 2.4). */
    public static class Purchase {
        public String payGuid, guid, buyer, seller;
        public int price;
        /** 0 not shipped, 1 shipped, 2 received, 3 refund asked, 4 dispute, 5 closed. */
        public int status;
        public boolean isBuyerComment;
        /** Epoch seconds: created, shipped (0 = not yet), next automatic step. */
        public long created, shipped, due;
    }

    /** A buyer's rating of a seller. */
    public static class Rating {
        public String rater, seller, guid, payGuid, message;
        public int star;
        public long time;
    }

    public static class Message {
        public String from, to, message;
        public long time;
        /** Seen by the receiver (red dot of GET /user/notify/new). */
        public boolean read;
    }

    public static class TradeMsg {
        public String to, orderSeller, thumbnail, orderGuid, action, content;
        public long time;
    }

    public static class CoinEntry {
        public String user, thumbnail, message, subMessage;
        /** 0 = spent ("–"), 1 = earned ("＋"). */
        public int action, changed, total;
        public long time;
    }

    public static class Image {
        public String key, type, hash, owner;
        public byte[] data;
        public int w, h;
    }

    public static class UploadToken {
        public String token, key, owner;
    }

    public static class Banner {
        public String img, guid, tag;
    }

    public static class Suggestion {
        public String user, text;
        public long time;
    }

    public static class Recharge {
        public String tradeNo, user;
        public double money;
        public boolean paid;
        public long time;
    }

    public static class PhoneCode {
        public String code;
        public long time;
    }

    /** The latest app version /version reports; by default the app's own, so no update is offered. */
    public static class Version {
        public String name = System.getProperty("server.version", appVersionName());
        public String content = System.getProperty("server.version.content", "");
        public int type = Integer.getInteger("server.version.type", 0);
        /** The apk served under android_url, or null (404). */
        public byte[] apk;
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    /** Session string -> user ID. */
    public final Map<String, String> sessions = new HashMap<>();
    /** Normalized phone -> last code issued. */
    public final Map<String, PhoneCode> codes = new HashMap<>();
    /** Phones that passed the registration check (PUT /phone/verfy without ID) and may register. */
    public final Set<String> verifiedPhones = new LinkedHashSet<>();
    /** Order GUIDs reserved by GET /order/guid -> user ID. */
    public final Map<String, String> guids = new HashMap<>();
    public final Map<String, Order> orders = new LinkedHashMap<>();
    public final List<Purchase> purchases = new ArrayList<>();
    public final List<Rating> ratings = new ArrayList<>();
    public final List<Message> messages = new ArrayList<>();
    public final List<TradeMsg> tradeMsgs = new ArrayList<>();
    public final List<Notice> notices = new ArrayList<>();
    public final List<CoinEntry> coinLog = new ArrayList<>();
    public final List<Suggestion> suggestions = new ArrayList<>();
    public final Map<String, Recharge> recharges = new LinkedHashMap<>();
    public final Map<String, Image> images = new HashMap<>();
    public final Map<String, UploadToken> uploadTokens = new HashMap<>();
    /** Home banners (GET /index/ad) and the splash image URL ("" = none). */
    public final List<Banner> banners = new ArrayList<>();
    public String indexImg = "";
    public final Version version = new Version();
    private long clockOffset;
    private static final SecureRandom RANDOM = new SecureRandom();

    // ---- clock and ids ----

    /** Epoch seconds, shifted by {@link #advance}. */
    public synchronized long now() {
        return System.currentTimeMillis() / 1000 + clockOffset;
    }

    /** Moves the server's clock forward (tests of deadlines). */
    public synchronized void advance(long seconds) {
        clockOffset += seconds;
    }

    /** A random 32-hex-digit ID (sessions, GUIDs, tokens, keys). */
    public static String newId() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        return String.format("%032x", new BigInteger(1, b));
    }

    public static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Phones as the app types them: '-' and spaces dropped. */
    public static String normPhone(String phone) {
        return phone == null ? null : phone.replace("-", "").replace(" ", "");
    }

    // ---- users and sessions ----

    public synchronized User user(String id) {
        return users.get(id);
    }

    /** The user, or 404. */
    public synchronized User need(String id) {
        User u = users.get(id);
        if (u == null) throw new Fail(404, "no such user");
        return u;
    }

    /** The user's picture, or "" for an unknown user. */
    public synchronized String thumbnail(String id) {
        User u = users.get(id);
        return u == null ? "" : u.thumbnail;
    }

    public synchronized User userByPhone(String phone) {
        String p = normPhone(phone);
        for (User u : users.values()) if (p != null && p.equals(u.phone)) return u;
        return null;
    }

    public synchronized User userBySocial(String type, String uid) {
        for (User u : users.values()) if (uid != null && uid.equals(u.socialUid.get(type))) return u;
        return null;
    }

    /** The user {@code id} if {@code session} is theirs; else 404 (no user) or 401. */
    public synchronized User auth(String id, String session) {
        User u = need(id);
        if (session == null || !id.equals(sessions.get(session))) throw new Fail(401, "bad session");
        return u;
    }

    /** Creates an account with the initial coins and default settings (409 if the ID is taken). */
    public synchronized User addUser(String id) {
        if (id == null || id.trim().isEmpty()) throw new Fail(400, "empty ID");
        if (users.containsKey(id)) throw new Fail(409, "ID taken");
        User u = new User();
        u.id = id;
        for (String k : NOTIFY_HEADERS.keySet()) u.notify.put(k, true);
        users.put(id, u);
        coins(u, INITIAL_COIN, "注册奖励", "", "");
        return u;
    }

    /** The user's session, made on first login; a restore gets the same string back. */
    public synchronized String login(User u) {
        if (u.session == null) {
            u.session = newId();
            sessions.put(u.session, u.id);
        }
        return u.session;
    }

    public synchronized void logout(User u) {
        if (u.session != null) sessions.remove(u.session);
        u.session = null;
    }

    // ---- phone codes (the SMS gateway stand-in) ----

    /** Issues a random 6-digit code, writes it to the log and keeps it. */
    public synchronized String issueCode(String phone) {
        PhoneCode c = new PhoneCode();
        c.code = String.format("%06d", RANDOM.nextInt(1000000));
        c.time = now();
        codes.put(normPhone(phone), c);
        System.out.println("SMS to " + normPhone(phone) + ": " + c.code);
        return c.code;
    }

    public synchronized String lastCode(String phone) {
        PhoneCode c = codes.get(normPhone(phone));
        return c == null ? null : c.code;
    }

    /** Checks (and on success uses up) a code: 403 if expired, 400 if wrong or none was issued. */
    public synchronized void useCode(String phone, String code) {
        PhoneCode c = codes.get(normPhone(phone));
        if (c == null || code == null || !c.code.equals(code.trim())) throw new Fail(400, "wrong code");
        if (now() - c.time > CODE_TTL) throw new Fail(403, "code expired");
        codes.remove(normPhone(phone));
    }

    // ---- coins and badges ----

    /** Adds (or with a negative delta takes) coins and writes the ledger row. */
    public synchronized void coins(User u, int delta, String message, String subMessage, String thumbnail) {
        u.coin += delta;
        CoinEntry e = new CoinEntry();
        e.user = u.id;
        e.action = delta < 0 ? 0 : 1;
        e.changed = Math.abs(delta);
        e.total = u.coin;
        e.message = message;
        e.subMessage = subMessage == null ? "" : subMessage;
        e.thumbnail = thumbnail == null ? "" : thumbnail;
        e.time = now();
        coinLog.add(e);
    }

    /** Marks a badge earned, paying its reward the first time. */
    public synchronized void award(User u, int slot) {
        if (u.badges[slot]) return;
        u.badges[slot] = true;
        coins(u, BADGE_COIN[slot], "获得勋章", BADGE_NAME[slot], "");
    }

    // ---- social graph and derived figures ----

    /** Relation of viewer to target as UserInfo encodes it: 0 self, 1 none, 2 following, 3 mutual. */
    public synchronized int relation(String viewer, String target) {
        if (viewer == null || viewer.isEmpty()) return 1;
        if (viewer.equals(target)) return 0;
        User v = users.get(viewer), t = users.get(target);
        if (v == null || !v.follows.contains(target)) return 1;
        return t != null && t.follows.contains(viewer) ? 3 : 2;
    }

    /** IDs of the users following {@code id}. */
    public synchronized List<String> fans(String id) {
        List<String> l = new ArrayList<>();
        for (User u : users.values()) if (u.follows.contains(id)) l.add(u.id);
        return l;
    }

    public synchronized double avgStar(String seller) {
        int n = 0, sum = 0;
        for (Rating r : ratings) if (r.seller.equals(seller)) { n++; sum += r.star; }
        return n == 0 ? 0 : (double) sum / n;
    }

    public synchronized int numStars(String seller) {
        int n = 0;
        for (Rating r : ratings) if (r.seller.equals(seller)) n++;
        return n;
    }

    /** Average days from purchase to shipping over the seller's shipped purchases, one decimal. */
    public synchronized double avgArriveDays(String seller) {
        int n = 0;
        long sum = 0;
        for (Purchase p : purchases) if (p.seller.equals(seller) && p.shipped > 0) { n++; sum += p.shipped - p.created; }
        return n == 0 ? 0 : Math.round(sum / 86400.0 / n * 10) / 10.0;
    }

    /** Completed deals (status 2) the user took part in, as buyer or seller. */
    public synchronized int numDeal(String id) {
        int n = 0;
        for (Purchase p : purchases) if (p.status == 2 && (id.equals(p.buyer) || id.equals(p.seller))) n++;
        return n;
    }

    // ---- images, verification, messages ----

    /** An upload token for one storage key (e.g. "avatar-<id>"). */
    public synchronized UploadToken uploadToken(String owner, String key) {
        UploadToken t = new UploadToken();
        t.token = newId();
        t.key = key;
        t.owner = owner;
        uploadTokens.put(t.token, t);
        return t;
    }

    /** The review of a submitted ID card: passed (status 3, badge) or rejected (2). */
    public synchronized void reviewIdCard(String id, boolean pass) {
        User u = need(id);
        u.idcard.status = pass ? 3 : 2;
        if (pass) award(u, BADGE_IDCARD);
    }

    /** A trade notification (GET /trade/msg) for {@code to}; sets their red dot. */
    public synchronized void tradeMsg(String to, Order o, String action, String content) {
        TradeMsg m = new TradeMsg();
        m.to = to;
        m.orderSeller = o.seller;
        m.orderGuid = o.guid;
        m.thumbnail = o.thumbnail;
        m.action = action;
        m.content = content;
        m.time = now();
        tradeMsgs.add(m);
        User u = users.get(to);
        if (u != null) u.newTrade = true;
    }

    /** A home banner: image URL, order GUID ("" for none) and tag ("" for none). */
    public synchronized void addBanner(String img, String guid, String tag) {
        Banner b = new Banner();
        b.img = img;
        b.guid = guid == null ? "" : guid;
        b.tag = tag == null ? "" : tag;
        banners.add(b);
    }

    /** Sets the version /version reports (and the apk served under its android_url, may be null). */
    public synchronized void setVersion(String name, String content, int type, byte[] apk) {
        version.name = name;
        version.content = content;
        version.type = type;
        version.apk = apk;
    }

    // ---- trade: auctions end lazily, whenever an order is touched ----

    /**
     * Ends what time has ended: an opened auction past its deadline is sold to its holder (a trade
     * record starts); an order that nobody opened within its duration (hours) closes.
     */
    public synchronized void settle(Order o) {
        if (o.state != Order.ON_SALE) return;
        if (o.deadline > 0 && now() >= o.deadline) {
            o.state = Order.SOLD;
            purchase(o, o.holder, o.curPrice, o.deadline);
        } else if (o.deadline == 0 && o.duration > 0 && now() >= o.created + o.duration * 3600L) {
            o.state = Order.CLOSED;
        }
    }

    /**
     * Starts the trade record (status 0, not shipped) of a buyer who won or bought an order; the
     * coins already taken from the buyer stay frozen in it. The next automatic step is due after TRADE_STEP.
     */
    public synchronized Purchase purchase(Order o, String buyer, int price, long time) {
        Purchase p = new Purchase();
        p.payGuid = newId();
        p.guid = o.guid;
        p.buyer = buyer;
        p.seller = o.seller;
        p.price = price;
        p.created = time;
        p.due = time + TRADE_STEP;
        purchases.add(p);
        tradeMsg(buyer, o, "请去卖家主页与她联系吧！", "您以" + price + "线团拍下了" + o.title + ",");
        tradeMsg(o.seller, o, "亲发货后就去我是卖家通知买家吧！", buyer + "以" + price + "线团拍下了您的" + o.title + ",");
        award(need(buyer), BADGE_BUY);
        award(need(o.seller), BADGE_SELL);
        return p;
    }

    /** The app's own BuildConfig.VERSION_NAME when the app is on the class path, else its known value. */
    static String appVersionName() {
        try {
            return (String) Class.forName("com.peltezo.app.BuildConfig").getField("VERSION_NAME").get(null);
        } catch (Exception e) {
            return "1.2.0";
        }
    }
}
