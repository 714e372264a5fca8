/*
 * Robolectric tests for the item detail page and the screens reached from it: comments, sharing,
 * seller credit, the seller's map point and a user's home page. Each test seeds the shared store
 * with users, orders and ratings through the helpers below, signs a viewer in or leaves the viewer
 * anonymous, and opens a page. It then clicks views and follows each started intent into the next
 * screen. Assertions check both what the screens show and what the store holds after the clicks.
 * Some tests hold requests to a path, wait for one, then release them, so a screen's loading is
 * seen before its views are read.
 */
package com.peltezo.app.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.peltezo.app.AccountActivity;
import com.peltezo.app.AppTest;
import com.peltezo.app.CreditActivity;
import com.peltezo.app.Network.HttpRun;
import com.peltezo.app.Network.HttpWork;
import com.peltezo.app.Network.UrlUtils;
import com.peltezo.app.R;
import com.peltezo.app.SeeAddrActivity;
import com.peltezo.app.data.Preferences;
import com.peltezo.app.mine.ChatActivity;
import com.peltezo.app.mine.MyHomeActivity;
import com.peltezo.server.Store;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J14-J21: the item page and the screens it opens (comments, share, credit, map, a user's home page). */
public class ItemTest extends AppTest {

    private Store.User user(String id) {
        // Registers the user in the store and gives it an avatar URL under the test server's image
        // domain, so pages that load avatars get an address there.
        Store.User u = store.addUser(id);
        u.thumbnail = server.imgDomain() + "/avatar-" + id;
        return u;
    }

    /** An item as publishing leaves it: guess phase, hidden price, a main and an extra photo. */
    private Store.Order item(String seller) {
        // Each call gets a new guid, so two calls for the same seller make two separate items, as
        // the detail test does when it rates a second item.
        Store.Order o = new Store.Order();
        o.guid = Store.newId();
        o.seller = seller;
        // Category and title share one value, which both the title view and the share subject are
        // expected to show.
        o.category = o.title = "连衣裙";
        o.tags = new ArrayList<>(Arrays.asList("森女", "文艺"));
        // The main thumbnail and the one extra image are the two photos the pager is expected to
        // hold, in that order.
        o.thumbnail = server.imgDomain() + "/main-" + o.guid;
        Store.Img extra = new Store.Img();
        extra.name = server.imgDomain() + "/extra-" + o.guid;
        o.imgs.add(extra);
        o.prop.size = "M";
        o.prop.brand = "ZARA";
        o.prop.is_new = "九成新";
        o.prop.ps = "只穿过一次";
        o.prop.original_price = 399;
        o.logistis = "快递-卖家包邮";
        // Only true_price is set here; curPrice, holder and deadline stay unset unless a test
        // needs a visible price or countdown.
        o.true_price = 100;
        o.duration = 72;
        o.created = store.now();
        // Keyed by guid, the same id that pages and requests later use to find this order.
        store.orders.put(o.guid, o);
        return o;
    }

    private void rating(String seller, String rater, Store.Order o, int star, String message) {
        // Adds the rater's review of the seller, tied to the given order's guid; the credit page
        // lists these and the item page counts them per seller.
        Store.Rating g = new Store.Rating();
        g.seller = seller;
        g.rater = rater;
        g.guid = o.guid;
        g.star = star;
        g.message = message;
        g.time = store.now();
        store.ratings.add(g);
    }

    private static int icon(Activity a, int id) {
        // Reads the image view's source through the base class helper, so tests compare icons by
        // drawable resource id.
        return src((ImageView) a.findViewById(id));
    }

    private static void send(Activity discuss, String message) {
        ((EditText) discuss.findViewById(R.id.item_discuss_msg_edit)).setText(message);
        discuss.findViewById(R.id.item_discuss_send_btn).performClick();
    }

    /** The comment screen, once its comments have arrived. */
    private static ItemDiscussActivity discuss(Intent i) {
        ItemDiscussActivity d = start(ItemDiscussActivity.class, i);
        // Waits for the list adapter to appear, which these tests take as the sign that the
        // comments have loaded.
        waitUntil(() -> ((ListView) d.findViewById(R.id.item_discuss_list)).getAdapter() != null);
        return d;
    }

    private static List<String> contents(ListView list) {
        // Renders every row fresh with getView and a null convertView, so the texts come out in
        // adapter order, newest comment first.
        List<String> l = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            l.add(text(list.getAdapter().getView(i, null, list), R.id.discuss_item_content_text));
        return l;
    }

    private static JSONObject userInfo(String id) throws Exception {
        // Fetches the user's info with no viewer id and parses it, so tests can read counts such
        // as num_follow and num_fans as the server reports them.
        return new JSONObject(HttpRun.getUserInfo(id, null));
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField sees only fields declared on the runtime class itself, not inherited
        // ones; setAccessible lets private fields such as mUrl be read.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Seeds a seller with city and area, eight bidders bidding 101 to 108 with b8 holding at 108
     * and favouriting, and one rating of another of the seller's items, then checks each area of
     * the page for a viewer holding 100 coins.
     */
    @Test
    public void detailsShowTheItemItsBiddersAndItsSeller() {
        Store.User mei = user("mei");
        mei.location.city = "上海市";
        mei.location.area = "徐汇区";
        Store.Order o = item("mei");
        for (int i = 1; i <= 8; i++) {
            user("b" + i);
            Store.Bid b = new Store.Bid();
            b.user = "b" + i;
            b.price = 100 + i;
            o.bids.add(b);
        }
        o.holder = "b8";
        o.curPrice = 108;
        o.deadline = store.now() + 3600;
        o.favorites.add("b8");
        // The rating is on a second item, yet the count view below reads 1 while the item's
        // comment count reads 0, so the count is per seller.
        rating("mei", "b1", item("mei"), 4, "好");
        // Puts the viewer's coins into preferences; 100 is what the coin view shows, and the
        // current price 108 exceeding it is why the coin lesson follows.
        Preferences.getInstance().setCoin(loggedIn("ann").coin);

        ItemInfoActivity a = open(o);
        assertEquals("连衣裙", text(a, R.id.item_info_title_text));
        // Tags are joined with a full-width comma, in the order they were stored.
        assertEquals("森女，文艺", text(a, R.id.item_info_tags_text));
        assertEquals("108", text(a, R.id.item_info_cur_price_text));
        assertEquals("我来拍", text(a, R.id.item_info_buy_text));
        // The six property views are joined with spaces to check them in one assertion: size,
        // original price, condition, brand, note, delivery.
        assertEquals("M 399 九成新 ZARA 只穿过一次 快递-卖家包邮", String.join(" ", text(a, R.id.item_info_size_text),
                text(a, R.id.item_info_original_price_text), text(a, R.id.item_info_is_new_text),
                text(a, R.id.item_info_brand_text), text(a, R.id.item_info_ps_text), text(a, R.id.item_info_logistis_text)));
        assertEquals("mei", text(a, R.id.item_info_seller_id_text));
        assertEquals("上海市徐汇区", text(a, R.id.item_info_address_text));
        assertEquals("1", text(a, R.id.item_info_discuss_count_text));
        // Star images count from 0, so a 4-star rating shows star_0 to star_3 and hides star_4.
        assertEquals(View.VISIBLE, a.findViewById(R.id.item_info_star_3_img).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.item_info_star_4_img).getVisibility());
        assertEquals("1", text(a, R.id.item_info_favorites_text));
        assertEquals("0", text(a, R.id.item_info_discuss_item_text));
        assertEquals("100", text(a, R.id.item_info_user_coin_text));
        // Two pages: the main thumbnail plus the single extra image; the indicator is shown for
        // them.
        assertEquals(2, ((ViewPager) a.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.indicator).getVisibility());

        // eight bidders, the holder first; the eighth sits in row 2, behind "show more"
        assertEquals("8", text(a, R.id.item_info_take_part_text));
        View row2 = a.findViewById(R.id.item_info_acution_2_layout);
        assertEquals(View.GONE, row2.getVisibility());
        a.findViewById(R.id.item_info_show_more_layout).performClick();
        assertEquals(View.VISIBLE, row2.getVisibility());
        assertEquals("收起", text(a, R.id.item_info_show_more_text));
        // Tag 00 is the first cell of the first row, where the holder b8 sits first, so its click
        // starts b8's home page.
        a.findViewById(R.id.item_info_acution_1_layout).findViewWithTag("00").performClick();
        assertEquals("b8", next(a).getStringExtra("userID"));

        // The deadline is 3600 seconds away; after one idle second the countdown reads 00:59:5x,
        // or 01:00:00 if no tick has landed yet.
        idle(1000);
        assertEquals(View.VISIBLE, a.findViewById(R.id.item_info_deadline_layout).getVisibility());
        assertTrue(text(a, R.id.item_info_countdown_Text).matches("(00:59:5\\d|01:00:00)"));

        // first visit: how to buy, then how to get coins (108 is more than the 100 held)
        a.findViewById(R.id.newer_learn_layout_1_ok_btn).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.newer_learn_layout_2).getVisibility());
        // Dismissing the second lesson hides the whole overlay and clears both preference flags,
        // so neither lesson shows on a later visit.
        a.findViewById(R.id.newer_learn_layout_2_ok_btn).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.newer_learn_layout_main).getVisibility());
        assertFalse(Preferences.getInstance().getNeedLearnHowToBuy());
        assertFalse(Preferences.getInstance().getNeedLearnGetCoinInfoPage());
    }

    @Test
    public void aRecreatedPageKeepsItsPhotos() throws Exception {
        user("mei");
        Store.Order o = item("mei");
        // A second controller is built from the first page's intent so the activity can be
        // recreated, as on a configuration change.
        ActivityController<ItemInfoActivity> c = Robolectric.buildActivity(ItemInfoActivity.class, open(o).getIntent()).setup();
        c.recreate();
        idle(100);
        FragmentManager fm = c.get().getSupportFragmentManager();
        // FragmentPagerAdapter tags its fragments android:switcher:<pager id>:<position>; each
        // restored fragment's private mUrl must still name the main photo at 0 and the extra photo
        // at 1.
        assertEquals(o.thumbnail, field(fm.findFragmentByTag("android:switcher:" + R.id.pager + ":0"), "mUrl"));
        assertEquals(o.imgs.get(0).name, field(fm.findFragmentByTag("android:switcher:" + R.id.pager + ":1"), "mUrl"));
    }

    @Test
    public void aFavouriteCountsOnceAndCanBeTakenBack() throws Exception {
        user("mei");
        Store.Order o = item("mei");
        loggedIn("ann");
        // Both pages are opened before either click, so the second click comes from a page that
        // has not seen the first favourite; the store must still hold ann once.
        ItemInfoActivity first = open(o), second = open(o);
        first.findViewById(R.id.item_info_like_layout).performClick();
        assertEquals("1", text(first, R.id.item_info_favorites_text));
        assertEquals(R.drawable.icon_detail_ilike, icon(first, R.id.item_info_like_img));
        second.findViewById(R.id.item_info_like_layout).performClick();
        assertEquals(Collections.singleton("ann"), o.favorites);
        // Asks the favourites list for ann's first page over all ranges and checks that the raw
        // response mentions the item's guid.
        HashMap<String, String> h = new HashMap<>();
        h.put("ID", "ann");
        h.put("Page", "1");
        h.put("Range", "all");
        assertTrue(HttpWork.get(UrlUtils.getLikeOderUrl(), h).second.contains(o.guid));

        // A freshly opened page shows the favourite as already taken; a click then drops the count
        // to 0, restores the plain icon and empties the store's set.
        ItemInfoActivity again = open(o);
        assertEquals("1", text(again, R.id.item_info_favorites_text));
        assertEquals(R.drawable.icon_detail_ilike, icon(again, R.id.item_info_like_img));
        again.findViewById(R.id.item_info_like_layout).performClick();
        assertEquals("0", text(again, R.id.item_info_favorites_text));
        assertEquals(R.drawable.icon_detail_like, icon(again, R.id.item_info_like_img));
        assertTrue(o.favorites.isEmpty());
    }

    @Test
    public void aReportIsThanked() {
        user("mei");
        Store.Order o = item("mei");
        loggedIn("ann");
        open(o).findViewById(R.id.item_info_report).performClick();
        // A report shows a success dialog and records the reporter in the order's report set.
        assertEquals("举报成功", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(Collections.singleton("ann"), o.reports);
    }

    @Test
    public void shareSendsTitleAndItemLinkToEachTarget() {
        user("mei");
        Store.Order o = item("mei");
        loggedIn("ann");
        ItemInfoActivity a = open(o);
        a.findViewById(R.id.item_info_share_btn).performClick();
        ShareToActivity share = start(ShareToActivity.class, next(a));
        // The expected link is the share URL resource followed by the guid and the sharing user,
        // ending in &user=ann.
        String link = share.getString(R.string.share_order_url) + o.guid + "&user=ann";
        // These four targets each send ACTION_SEND with the seller-and-title subject and text
        // ending in the link.
        for (int id : new int[] {R.id.share_to_qq, R.id.share_to_qzone, R.id.share_to_weixin, R.id.share_to_pengyouquan}) {
            share.findViewById(id).performClick();
            Intent sent = next(share);
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals("mei发布了连衣裙", sent.getStringExtra(Intent.EXTRA_SUBJECT));
            assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
        }
        // This target puts the subject, a fixed invitation and the link together inside the text
        // rather than only at its end.
        share.findViewById(R.id.share_to_sina).performClick();
        Intent sina = next(share);
        assertTrue(sina.getStringExtra(Intent.EXTRA_TEXT).contains("mei发布了连衣裙快来看看吧！" + link));
        share.findViewById(R.id.share_to_sms).performClick();
        // SMS uses an smsto: URI with no number and carries the text in the sms_body extra instead
        // of EXTRA_TEXT.
        Intent sms = next(share);
        assertEquals("smsto:", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").endsWith("mei发布了连衣裙快来看看吧！" + link));
    }

    @Test
    public void aCommentAndAReplyAppearInOrder() {
        user("mei");
        user("bob");
        Store.Order o = item("mei");
        Store.Comment c = new Store.Comment();
        c.id = "bob";
        c.message = "能便宜吗";
        // Dated a minute back, so both new comments are newer and list above it.
        c.time = store.now() - 60;
        o.comments.add(c);
        loggedIn("ann");
        ItemInfoActivity a = open(o);
        assertEquals("1", text(a, R.id.item_info_discuss_item_text));
        a.findViewById(R.id.item_info_order_discuss_layout).performClick();
        // The comment screen is started for a result, which is handed back to the item page at the
        // end of the test.
        Intent toDiscuss = shadowOf(a).getNextStartedActivityForResult().intent;
        // Requests to the comment path are held while the screen starts and released once one is
        // seen, so the list is read only after that load.
        holdNetwork("/order/comment/");
        ItemDiscussActivity d = start(ItemDiscussActivity.class, toDiscuss);
        awaitHeldRequest();
        releaseNetwork();
        ListView list = (ListView) d.findViewById(R.id.item_discuss_list);
        waitUntil(() -> list.getAdapter() != null);
        send(d, "还在吗");
        // Row 0 is ann's new comment and row 1 is bob's; clicking bob's row turns the next message
        // into a reply to bob, as the hint shows.
        list.getAdapter().getView(1, null, list).performClick();
        assertEquals("回复bob：", ((EditText) d.findViewById(R.id.item_discuss_msg_edit)).getHint().toString());
        send(d, "在的");
        // Newest first: the reply with its @bob prefix, then ann's comment, then bob's original.
        List<String> shown = Arrays.asList("@bob：在的", "还在吗", "能便宜吗");
        assertEquals(shown, contents(list));
        assertEquals("3", text(d, R.id.item_discuss_num_text));
        // A second screen on the same intent reloads the list, so the same order proves both
        // messages were stored.
        ItemDiscussActivity reopened = discuss(toDiscuss);
        assertEquals(shown, contents((ListView) reopened.findViewById(R.id.item_discuss_list)));
        // The plain comment notifies the seller first; the reply then notifies bob.
        assertEquals(Arrays.asList("mei", "bob"), Arrays.asList(store.notices.get(0).to, store.notices.get(1).to));

        // Back sets the screen's result, which is delivered to the item page by hand, and the
        // page's comment count then reads 3.
        d.findViewById(R.id.item_discuss_back_btn).performClick();
        shadowOf(a).receiveResult(toDiscuss, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
        assertEquals("3", text(a, R.id.item_info_discuss_item_text));
    }

    @Test
    public void creditListsReviewsThatOpenTheReviewerAndTheItem() {
        user("mei");
        user("bob");
        Store.Order sold = item("mei");
        // A sold item with bob as buyer at 120 carries the 5-star review; the page opened below is
        // a different, unsold item of the same seller.
        sold.state = Store.Order.SOLD;
        sold.holder = "bob";
        sold.curPrice = 120;
        rating("mei", "bob", sold, 5, "发货很快");
        loggedIn("ann");
        ItemInfoActivity a = open(item("mei"));
        a.findViewById(R.id.item_info_credit_layout).performClick();
        CreditActivity credit = start(CreditActivity.class, next(a));
        ListView list = (ListView) credit.findViewById(R.id.item_discuss_list);
        waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("mei", text(credit, R.id.item_info_seller_info_id_text));
        assertEquals("1", text(credit, R.id.credit_selled_discuss_num_text));
        // Five stars make star_4, the fifth image, visible.
        assertEquals(View.VISIBLE, credit.findViewById(R.id.credit_star_4_img).getVisibility());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("发货很快", text(row, R.id.item_selled_discuss_content_text));
        row.findViewById(R.id.item_selled_discuss_id_text).performClick();
        assertEquals("bob", next(credit).getStringExtra("userID"));
        // The order image fetches the order before opening it, so that request is held and
        // released and the test waits for the started activity.
        holdNetwork("/order/info/");
        row.findViewById(R.id.item_selled_discuss_order_img).performClick();
        awaitHeldRequest();
        releaseNetwork();
        waitUntil(() -> shadowOf(credit).peekNextStartedActivity() != null);
        ItemInfoActivity soldPage = start(ItemInfoActivity.class, next(credit));
        // The page opened from the review shows the sold state in its end-time text.
        assertEquals("已售出", text(soldPage, R.id.item_info_timeend_text));
    }

    @Test
    public void mapCentresOnTheSellersPoint() throws Exception {
        Store.User mei = user("mei");
        mei.location.city = "上海市";
        mei.location.area = "徐汇区";
        mei.location.latitude = 31.19;
        mei.location.longitude = 121.43;
        loggedIn("ann");
        ItemInfoActivity a = open(item("mei"));
        a.findViewById(R.id.see_addr_layout).performClick();
        SeeAddrActivity map = start(SeeAddrActivity.class, next(a));
        // The map's private status holds the camera target and zoom; the centre must equal the
        // seller's stored coordinates within 1e-9, at zoom 18.
        Object status = field(((MapView) map.findViewById(R.id.bmapView)).getMap(), "status");
        LatLng centre = (LatLng) field(status, "target");
        assertEquals(31.19, centre.latitude, 1e-9);
        assertEquals(121.43, centre.longitude, 1e-9);
        assertEquals(18f, (float) field(status, "zoom"), 0);
        // The first overlay must be a marker on that same centre that cannot be dragged.
        List<?> markers = (List<?>) field(((MapView) map.findViewById(R.id.bmapView)).getMap(), "overlays");
        assertEquals(centre, field(markers.get(0), "position"));
        assertEquals(false, field(markers.get(0), "draggable"));
    }

    @Test
    public void homePageShowsTheSellerOpensTheirItemsAndFollowsChangeBothCounts() throws Exception {
        Store.User mei = user("mei");
        // mei follows ann, so mei's follow count starts at 1 and ann following mei later makes the
        // relation mutual.
        mei.follows.add("ann");
        Store.Order o = item("mei");
        // ann already follows bob, so ann's num_follow goes from 1 to 2 on following mei and back
        // to 1 on unfollowing.
        loggedIn("ann").follows.add("bob");
        user("bob");
        ItemInfoActivity a = open(o);
        a.findViewById(R.id.item_info_seller_id_text).performClick();
        MyHomeActivity home = start(MyHomeActivity.class, next(a));
        assertEquals("mei", text(home, R.id.my_home_name_text));
        assertEquals("1", text(home, R.id.my_home_follow_num_text));
        assertEquals("0", text(home, R.id.my_home_fans_num_text));
        assertEquals("还未录入地址", text(home, R.id.my_home_address_text));

        // The empty-items text turning invisible marks the seller's items as loaded.
        waitUntil(() -> home.findViewById(R.id.my_home_no_item_text).getVisibility() == View.INVISIBLE);
        GridView grid = (GridView) home.findViewById(R.id.my_home_gridview);
        // A grid cell click fetches under the user path before opening the item; the started
        // intent's item JSON must mention this item's guid.
        holdNetwork("/user/");
        grid.getAdapter().getView(0, null, grid).performClick();
        awaitHeldRequest();
        releaseNetwork();
        waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertTrue(next(home).getStringExtra("itemInfoJson").contains(o.guid));
        // The other tab has no sold items for mei, so it shows its empty-list text.
        home.findViewById(R.id.treasure_new_layout).performClick();
        waitUntil(() -> "没有已售出商品".equals(text(home, R.id.my_home_no_item_text)));

        // After the follow request completes, mei's fans count reads 1 and the button shows the
        // mutual icon, since mei already follows ann.
        holdNetwork("/user/follow/");
        home.findViewById(R.id.my_home_follow_btn).performClick();
        awaitHeldRequest();
        releaseNetwork();
        waitUntil(() -> "1".equals(text(home, R.id.my_home_fans_num_text)));
        assertEquals(R.drawable.button_relation_followed_each, icon(home, R.id.my_home_follow_btn));
        assertEquals(2, userInfo("ann").getInt("num_follow"));
        assertEquals(1, userInfo("mei").getInt("num_fans"));
        // A second click unfollows and returns both reported counts to their starting values.
        home.findViewById(R.id.my_home_follow_btn).performClick();
        waitUntil(() -> "0".equals(text(home, R.id.my_home_fans_num_text)));
        assertEquals(1, userInfo("ann").getInt("num_follow"));
        assertEquals(0, userInfo("mei").getInt("num_fans"));

        // The chat button opens the chat screen addressed to the profile owner.
        home.findViewById(R.id.my_home_chat_btn).performClick();
        Intent chat = next(home);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("mei", chat.getStringExtra(ChatActivity.PARAM_CHAT_ID));
    }

    @Test
    public void theAddressRowMapsTheProfileOwnersPlaceNotTheViewers() throws Exception {
        Store.User mei = user("mei");
        mei.location.city = "上海市";
        mei.location.area = "徐汇区";
        mei.location.latitude = 31.19;
        mei.location.longitude = 121.43;
        user("bob");
        loggedIn("ann");
        // The viewer's own address and coordinates are stored with different values, so a map
        // intent built from them would fail the checks below.
        Preferences.getInstance().setAddress("北京市海淀区");
        Preferences.getInstance().setLatitude("39.9");
        Preferences.getInstance().setLongitude("116.4");
        // The home page receives mei's profile JSON fetched with ann as viewer, along with mei's
        // id.
        MyHomeActivity home = start(MyHomeActivity.class, new Intent().putExtra("userID", "mei")
                .putExtra("userInfoJson", HttpRun.getUserInfo("mei", "ann")));
        home.findViewById(R.id.see_addr_layout).performClick();
        Intent map = next(home);
        assertEquals(31.19, map.getDoubleExtra("ParamLatitude", 0), 1e-9);
        assertEquals(121.43, map.getDoubleExtra("ParamLongitude", 0), 1e-9);

        // bob has no stored location, so the address row starts nothing and next returns null.
        MyHomeActivity bobs = start(MyHomeActivity.class, new Intent().putExtra("userID", "bob")
                .putExtra("userInfoJson", HttpRun.getUserInfo("bob", "ann")));
        bobs.findViewById(R.id.see_addr_layout).performClick();
        assertNull(next(bobs));
    }

    @Test
    public void everyActionAsksAnAnonymousViewerToLogIn() {
        user("mei");
        Store.Order o = item("mei");
        ItemInfoActivity a = open(o);
        // With no viewer the price shows a question mark, the buy label reads as a guessing
        // prompt, and the first-visit lessons stay hidden.
        assertEquals("?", text(a, R.id.item_info_cur_price_text));
        assertEquals("猜价格", text(a, R.id.item_info_buy_text));
        assertEquals(View.GONE, a.findViewById(R.id.newer_learn_layout_main).getVisibility());
        // Actions and toast words are paired by index; each click must show the log-in-first toast
        // ending in its word and open the account screen.
        int[] actions = {R.id.item_info_report, R.id.item_info_credit_layout, R.id.item_info_share_btn,
                R.id.item_info_like_layout, R.id.item_info_order_discuss_layout, R.id.item_info_user_big_img,
                R.id.item_info_seller_id_text, R.id.item_info_seller_header_layout, R.id.item_info_buy_layout};
        String[] toasts = {"举报", "查看", "分享", "收藏", "评论", "查看", "查看", "查看", "购买"};
        for (int i = 0; i < actions.length; i++) {
            a.findViewById(actions[i]).performClick();
            assertEquals("登录之后才可" + toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(AccountActivity.class.getName(), next(a).getComponent().getClassName());
        }
        // None of the clicks changed the store.
        assertTrue(o.favorites.isEmpty() && o.reports.isEmpty());

        // The comment screen is opened straight from the item guid; sending anonymously opens the
        // account screen and stores no comment.
        ItemDiscussActivity d = discuss(new Intent().putExtra("ItemGuid", o.guid));
        send(d, "在吗");
        assertEquals(AccountActivity.class.getName(), next(d).getComponent().getClassName());
        assertTrue(o.comments.isEmpty());

        MyHomeActivity home = start(MyHomeActivity.class, new Intent().putExtra("userID", "mei")
                .putExtra("userInfoJson", HttpRun.getUserInfo("mei", null)));
        // The home layout is looked up with the item page's credit row id, so a view with that id
        // must exist on the home page.
        for (int id : new int[] {R.id.my_home_chat_btn, R.id.item_info_credit_layout}) {
            home.findViewById(id).performClick();
            assertEquals(AccountActivity.class.getName(), next(home).getComponent().getClassName());
        }
    }

    @Test
    public void aRemovedItemTakesNoFavouriteAndNoLongerOpens() {
        user("mei");
        user("bob");
        Store.Order o = item("mei");
        rating("mei", "bob", o, 5, "好");
        loggedIn("ann");
        ItemInfoActivity a = open(o);
        // The state changes after the page has loaded, so the page still offers the favourite but
        // the request is refused.
        o.state = Store.Order.UNSHELVED;
        a.findViewById(R.id.item_info_like_layout).performClick();
        // The refusal shows the generic network-error toast, and the count stays 0.
        assertEquals("网络异常,请稍后重试", ShadowToast.getTextOfLatestToast());
        assertEquals("0", text(a, R.id.item_info_favorites_text));
        assertTrue(o.favorites.isEmpty());

        a.findViewById(R.id.item_info_credit_layout).performClick();
        CreditActivity credit = start(CreditActivity.class, next(a));
        ListView list = (ListView) credit.findViewById(R.id.item_discuss_list);
        waitUntil(() -> list.getAdapter().getCount() == 1);
        // Counting toasts before the click lets the test wait for a new toast instead of reading
        // the earlier error.
        int toasts = ShadowToast.shownToastCount();
        list.getAdapter().getView(0, null, list).findViewById(R.id.item_selled_discuss_order_img).performClick();
        waitUntil(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("网络异常,请稍后重试", ShadowToast.getTextOfLatestToast());
        // No item page is started for the removed order.
        assertNull(next(credit));
    }

    @Test
    public void theOfficialSellerHasNoCreditRowAndCannotBeUnfollowed() throws Exception {
        // officialId comes from the base class; the seller account is created under that id.
        String official = officialId();
        user(official);
        Store.Order o = item(official);
        Store.User ann = loggedIn("ann");
        ann.follows.add(official);
        ItemInfoActivity a = open(o);
        View credit = a.findViewById(R.id.item_info_credit_layout);
        // The credit row is hidden and has no click listener at all, so even a programmatic click
        // opens nothing.
        assertEquals(View.GONE, credit.getVisibility());
        assertFalse(credit.hasOnClickListeners());

        // With the credit row gone, the large avatar is the way to the seller's home page.
        a.findViewById(R.id.item_info_user_big_img).performClick();
        MyHomeActivity home = start(MyHomeActivity.class, next(a));
        // The follow button shows the followed state, and clicking it leaves ann's follow of the
        // official account in place.
        assertEquals(R.drawable.button_relation_followed, icon(home, R.id.my_home_follow_btn));
        home.findViewById(R.id.my_home_follow_btn).performClick();
        assertTrue(ann.follows.contains(official));
    }
}
