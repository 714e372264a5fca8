/*
 * Tests the home feed, banners, Found tab and feed filters by seeding the test server's store with
 * sellers and orders, starting the app's screens, and checking what they show or start. Data is
 * put in the store before an activity starts, because each screen requests its feed as soon as it
 * is set up. Feed loads finish off the main thread, so every check after a tap or pull polls with
 * waitUntil. holdNetwork, awaitHeldRequest and releaseNetwork keep one request in flight so that a
 * test can act while it is pending. The range test expects a failed location fix until it calls
 * FakeGeocoder.locate.
 */
package com.peltezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.peltezo.app.custom_ui.waterfall.DuitangInfo;
import com.peltezo.app.custom_ui.waterfall.XListView;
import com.peltezo.app.data.Preferences;
import com.peltezo.app.found.MoreTagsActivity;
import com.peltezo.app.found.WaterFallActivity;
import com.peltezo.app.item.ItemInfoActivity;
import com.peltezo.server.Store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** J11 home feed, J12 banners, J13 Found tab, and the feed rules (range, follow tab, empty result). */
@Config(shadows = FakeGeocoder.class)
public class BrowseTest extends AppTest {

    /**
     * Puts the order straight into the store map under its guid. Category and title both get the
     * category. The tags are a mutable copy of the arguments, the thumbnail is 720x960 under the
     * server's image domain, and the creation time is store.now().
     */
    private Store.Order order(String guid, String seller, String category, String... tags) {
        Store.Order o = new Store.Order();
        o.guid = guid;
        o.seller = seller;
        o.category = o.title = category;
        o.tags = new ArrayList<>(Arrays.asList(tags));
        o.thumbnail = server.imgDomain() + "/" + guid;
        o.thumbnail_w = 720;
        o.thumbnail_h = 960;
        o.created = store.now();
        store.orders.put(guid, o);
        return o;
    }

    /**
     * Registers the user through the store and sets an avatar and a location. The city and
     * coordinates are what the range filter compares against.
     */
    private Store.User seller(String id, String city, double lat, double lng) {
        Store.User u = store.addUser(id);
        u.thumbnail = server.imgDomain() + "/avatar-" + id;
        u.location.city = city;
        u.location.latitude = lat;
        u.location.longitude = lng;
        return u;
    }

    /**
     * Runs setup at once, so the first feed request starts here; seed the store before calling
     * this.
     */
    private FragmentActivity main() {
        return start(MainActivity.class, new Intent());
    }

    /**
     * MainActivity and WaterFallActivity both hold their feed under this id.
     */
    private static XListView list(Activity a) {
        return (XListView) a.findViewById(R.id.list);
    }

    /** The guids of the cards the feed shows, in order. */
    private static List<String> guids(XListView list) {
        // The cast expects XListView to wrap its adapter for its header and footer. Counting the
        // wrapped adapter leaves those rows out, and each of its items is a DuitangInfo.
        HeaderViewListAdapter a = (HeaderViewListAdapter) list.getAdapter();
        List<String> l = new ArrayList<>();
        for (int i = 0; i < a.getWrappedAdapter().getCount(); i++) l.add(((DuitangInfo) a.getWrappedAdapter().getItem(i)).guid);
        return l;
    }

    /** Lets a feed request that changes nothing on screen finish. */
    private static void settle() {
        // waitUntil idles the looper in 100 ms steps, so a condition on wall-clock time keeps the
        // looper running for about one real second. This gives a background request time to return
        // and change the list if it was going to.
        long end = System.currentTimeMillis() + 1000;
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    /**
     * Taps the location filter button, then taps the option with the given id inside the popup
     * window Robolectric saw last.
     */
    private static void pop(Activity a, int option) {
        a.findViewById(R.id.treasure_filter_location_btn).performClick();
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        p.getContentView().findViewById(option).performClick();
    }

    /**
     * Unlike the base helper, this neither scrolls to the top nor idles first. It drags from y=10
     * to y=600, a 590 px pull, with event times 0, 10 and 20 ms.
     */
    private static void pull(XListView list) {
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 600, 0));
        list.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 600, 0));
    }

    /**
     * g0 to g10 are 11 orders from one seller. g3 has two favourites and g7 one, so the default
     * hot order is g3, g7, then the newest, g10. The first page holds 10 cards. The top card shows
     * the seller's id, "?" for a missing price, the like count 2 and its third tag.
     */
    @Test
    public void homeFeedSortsPagesRefreshesAndOpensACard() {
        seller("sue", "北京市", 39.9, 116.4);
        for (int i = 0; i <= 10; i++) order("g" + i, "sue", "连衣裙", "森女", "文艺", "复古", "多余");
        store.orders.get("g3").favorites.addAll(Arrays.asList("a", "b"));
        store.orders.get("g7").favorites.add("a");
        store.orders.get("g2").deadline = store.now() + 3600;
        FragmentActivity main = main();
        XListView list = list(main);
        waitUntil(() -> guids(list).size() == 10);
        assertEquals(Arrays.asList("g3", "g7", "g10"), guids(list).subList(0, 3));
        View card = row(list, 0);
        assertEquals("sue", ((TextView) card.findViewById(R.id.waterfall_item_user)).getText().toString());
        assertEquals("?", ((TextView) card.findViewById(R.id.waterfall_item_price_text)).getText().toString());
        assertEquals("2", ((TextView) card.findViewById(R.id.waterfall_item_like_text)).getText().toString());
        assertEquals("复古", ((TextView) card.findViewById(R.id.waterfall_item_tag3_text)).getText().toString());

        // load more: the footer fetches page 2, the last one
        assertTrue(list.getPullLoadEnable());
        // The footer is the last row of the outer adapter. Tapping its first child fetches page 2,
        // which holds only g0, and pull-loading then turns off.
        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        ((ViewGroup) footer).getChildAt(0).performClick();
        waitUntil(() -> guids(list).size() == 11);
        assertEquals("g0", guids(list).get(10));
        assertFalse(list.getPullLoadEnable());

        // The new sort puts g10 first. The snap sort puts g2 first because it is the only order
        // with a deadline.
        main.findViewById(R.id.treasure_new_layout).performClick();
        waitUntil(() -> guids(list).size() == 10 && guids(list).get(0).equals("g10"));
        main.findViewById(R.id.treasure_snap_layout).performClick();
        waitUntil(() -> guids(list).get(0).equals("g2"));

        // pull to refresh shows a new item
        order("g11", "sue", "连衣裙");
        // g11's deadline is 60 s away, sooner than g2's 3600 s, so after the refresh it is
        // expected ahead of g2.
        store.orders.get("g11").deadline = store.now() + 60;
        pull(list);
        waitUntil(() -> guids(list).get(0).equals("g11"));

        // The tap may start ItemInfoActivity only after a background fetch, so started() waits for
        // it. The intent carries both the item JSON and the seller JSON.
        row(list, 0).performClick();
        Intent item = started(main);
        assertEquals(ItemInfoActivity.class.getName(), item.getComponent().getClassName());
        assertTrue(item.getStringExtra("itemInfoJson").contains("g11"));
        assertTrue(item.getStringExtra("sellerInfoJson").contains("sue"));
    }

    @Test
    public void bannersOpenTheTagFeedOrTheItemOfTheOfficialAccount() throws Exception {
        String official = officialId();
        store.addUser(official);
        order("b1", official, "T恤");
        // the middle banner came without a picture: the others keep their own tag and order
        Preferences.getInstance().setBannerUrlListString(server.imgDomain() + "/ad1;;" + server.imgDomain() + "/ad2");
        // The empty middle URL is dropped together with its tag "复古" and guid "gone". Page 0 is
        // then ad1 with tag "森女" and no guid, so it opens a tag feed. Page 1 is ad2 with guid "b1"
        // and no tag, so it opens that item.
        Preferences.getInstance().setBannerTagListString("森女;复古;");
        Preferences.getInstance().setBannerOrderGuidListString(";gone;b1");
        FragmentActivity main = main();
        // Gives the pager time to create its banner fragments before banner() looks them up.
        idle(500);

        banner(main, 0).performClick();
        Intent tagFeed = next(main);
        assertEquals(WaterFallActivity.class.getName(), tagFeed.getComponent().getClassName());
        assertEquals("森女", tagFeed.getStringExtra("ParamFindTag"));

        // Opening the banner's item fetches the seller under /user/. Waiting for a held request
        // proves that fetch runs off the main thread.
        holdNetwork("/user/");
        banner(main, 1).performClick();
        awaitHeldRequest();
        releaseNetwork();
        Intent item = started(main);
        assertEquals(ItemInfoActivity.class.getName(), item.getComponent().getClassName());
        assertTrue(item.getStringExtra("itemInfoJson").contains("b1"));
        assertTrue(item.getStringExtra("sellerInfoJson").contains(official));

        // With b1 gone from the store, the tap must show the "该商品已被下架" toast and start no
        // activity.
        store.orders.remove("b1");
        banner(main, 1).performClick();
        waitUntil(() -> "该商品已被下架".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, next(main));
    }

    @Test
    public void aRecreatedHomeKeepsItsBanners() throws Exception {
        String official = officialId();
        store.addUser(official);
        order("b1", official, "T恤");
        Preferences.getInstance().setBannerUrlListString(server.imgDomain() + "/ad1;" + server.imgDomain() + "/ad2");
        Preferences.getInstance().setBannerTagListString("森女;");
        Preferences.getInstance().setBannerOrderGuidListString(";b1");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        idle(500);
        c.recreate();
        idle(500);
        FragmentActivity main = c.get();
        // After recreate the pager must again have two pages, and each page must keep its own tag
        // or item.
        assertEquals(2, ((ViewGroup) main.findViewById(R.id.pager)).getChildCount());
        banner(main, 0).performClick();
        assertEquals("森女", next(main).getStringExtra("ParamFindTag"));
        banner(main, 1).performClick();
        assertTrue(started(main).getStringExtra("itemInfoJson").contains("b1"));
    }

    /** The activity that a step started off the main thread, once it is started. */
    private static Intent started(Activity a) {
        // peekNextStartedActivity leaves the intent in place while polling; next() then takes it.
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        return next(a);
    }

    private static View banner(FragmentActivity main, int page) {
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>". The lookup
        // returns null for a page that has not been created.
        Fragment f = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page);
        return f.getView().findViewById(R.id.banner_item_img);
    }

    /**
     * The initial hot order is g0, which has one favourite, then g2, g1. The refresh is held while
     * the new sort is tapped. Once it is released, the list must end in the new order g2, g1, g0,
     * not in the order of the older refresh.
     */
    @Test
    public void aSortChosenDuringARefreshIsShownAndACardOpensOffTheMainThread() {
        seller("sue", "北京市", 39.9, 116.4);
        for (int i = 0; i <= 2; i++) order("g" + i, "sue", "连衣裙");
        store.orders.get("g0").favorites.add("a");
        FragmentActivity main = main();
        XListView list = list(main);
        waitUntil(() -> guids(list).equals(Arrays.asList("g0", "g2", "g1")));
        holdNetwork("/order/v2");
        pull(list);
        awaitHeldRequest();
        main.findViewById(R.id.treasure_new_layout).performClick();
        releaseNetwork();
        waitUntil(() -> guids(list).equals(Arrays.asList("g2", "g1", "g0")));

        holdNetwork("/user/");
        row(list, 0).performClick();
        awaitHeldRequest();
        releaseNetwork();
        assertTrue(started(main).getStringExtra("itemInfoJson").contains("g2"));
    }

    @Test
    public void foundTabLeadsToCategoryAndTagFeeds() {
        seller("sue", "北京市", 39.9, 116.4);
        order("d1", "sue", "连衣裙", "森女", "文艺");
        order("t1", "sue", "T恤", "森女", "复古");
        order("s1", "sue", "运动鞋", "复古");
        store.orders.get("s1").favorites.add("x");
        FragmentActivity main = main();
        main.findViewById(R.id.tabbar_item_found).performClick();
        idle(500);

        // categories: 女装 first, then a tab's sub-categories; a cell opens its feed
        GridView grid = (GridView) main.findViewById(R.id.found_gridview);
        // Each grid item is a Pair whose first value is the category name. The shoes tab has 5
        // cells, and the cell at position 2 is "运动鞋".
        assertEquals("连衣裙", ((android.util.Pair<?, ?>) grid.getAdapter().getItem(0)).first);
        main.findViewById(R.id.found_shoes_layout).performClick();
        assertEquals(5, grid.getAdapter().getCount());
        grid.performItemClick(null, 2, 2);
        Intent category = next(main);
        assertEquals("运动鞋", category.getStringExtra("ParamFindCategory"));
        WaterFallActivity feed = start(WaterFallActivity.class, category);
        waitUntil(() -> guids(list(feed)).equals(Arrays.asList("s1")));
        assertEquals("运动鞋", ((TextView) feed.findViewById(R.id.water_fall_text)).getText().toString());

        // hot tags, most used first (ties: the newer item); a tag opens its feed
        waitUntil(() -> main.findViewById(R.id.test_tag3_btn).getVisibility() == View.VISIBLE);
        // "复古" and "森女" are each used twice. "复古" is on s1, which was added after t1, the newest
        // item tagged "森女", so "复古" takes the first button.
        main.findViewById(R.id.test_tag1_btn).performClick();
        Intent tag = next(main);
        assertEquals("复古", tag.getStringExtra("ParamFindTag"));
        WaterFallActivity tagFeed = start(WaterFallActivity.class, tag);
        // s1 comes first because it has the only favourite.
        waitUntil(() -> guids(list(tagFeed)).equals(Arrays.asList("s1", "t1")));

        // the search box
        EditText search = (EditText) main.findViewById(R.id.found_search_text);
        search.setText("森");
        // A single ACTION_DOWN Enter opens a tag feed with the typed text as its tag.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("森", next(main).getStringExtra("ParamFindTag"));

        // more tags: recommended tags, most favourited first
        main.findViewById(R.id.test_tag4_btn).performClick();
        MoreTagsActivity more = start(MoreTagsActivity.class, next(main));
        ListView tags = (ListView) more.findViewById(R.id.input_addr_list);
        // Across the three orders there are three distinct tags: "森女", "文艺" and "复古". "复古" is
        // first because it is on s1, the only favourited order.
        waitUntil(() -> tags.getAdapter().getCount() == 3);
        tags.getAdapter().getView(0, null, tags).performClick();
        assertEquals("复古", next(more).getStringExtra("ParamFindTag"));
    }

    @Test
    public void rangeNeedsALocationFixThenFiltersBySellerCityOrDistance() {
        seller("bj", "北京市", 39.90, 116.40);
        seller("sh", "上海市", 31.23, 121.47);
        order("gb", "bj", "连衣裙");
        order("gs", "sh", "连衣裙");
        FragmentActivity main = main();
        XListView list = list(main);
        waitUntil(() -> guids(list).size() == 2);

        pop(main, R.id.pop_location_city_layout);
        // Before any fix the city option only toasts a failure. settle() then checks that no
        // filtered reload changes the list.
        waitUntil(() -> "定位失败".equals(ShadowToast.getTextOfLatestToast()));
        settle();
        assertEquals(2, guids(list).size());

        // The fix is about 0.01° from the Beijing seller and far from the Shanghai one, so "near"
        // keeps only gb. The city option matches "北京" to the seller's "北京市".
        FakeGeocoder.locate("北京", "东城区", "", 39.91, 116.41);
        pop(main, R.id.pop_location_near_layout);
        waitUntil(() -> guids(list).equals(Arrays.asList("gb")));
        pop(main, R.id.pop_location_all_layout);
        waitUntil(() -> guids(list).size() == 2);
        pop(main, R.id.pop_location_city_layout);
        waitUntil(() -> guids(list).equals(Arrays.asList("gb")));
    }

    @Test
    public void followTabShowsMyFavouritesAndNothingWhenLoggedOut() {
        seller("sue", "北京市", 39.9, 116.4);
        order("ga", "sue", "连衣裙");
        // Favourites hold user ids, so amy's follow tab shows only gb.
        order("gb", "sue", "连衣裙").favorites.add("amy");
        loggedIn("amy");
        FragmentActivity main = main();
        XListView list = list(main);
        waitUntil(() -> guids(list).size() == 2);
        main.findViewById(R.id.treasure_follow_layout).performClick();
        waitUntil(() -> guids(list).equals(Arrays.asList("gb")));

        main.findViewById(R.id.treasure_hot_layout).performClick();
        waitUntil(() -> guids(list).size() == 2);
        // Logging out here means blanking the id and the session with empty strings. The follow
        // tab must then show nothing.
        Preferences.getInstance().setUserID("");
        Preferences.getInstance().setSession("");
        main.findViewById(R.id.treasure_follow_layout).performClick();
        waitUntil(() -> guids(list).isEmpty());
    }

    @Test
    public void aRefreshWithNothingLeftEmptiesTheFeed() {
        seller("sue", "北京市", 39.9, 116.4);
        order("ga", "sue", "连衣裙", "森女");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WaterFallActivity.class)
                .putExtra("ParamFindTag", "森女");
        XListView list = list(start(WaterFallActivity.class, intent));
        waitUntil(() -> guids(list).size() == 1);
        // Once its only order is sold, the tag feed's refresh returns nothing. The refresh must
        // clear the old card and turn pull-loading off.
        store.orders.get("ga").state = Store.Order.SOLD;
        pull(list);
        waitUntil(() -> guids(list).isEmpty());
        assertFalse(list.getPullLoadEnable());
    }
}
