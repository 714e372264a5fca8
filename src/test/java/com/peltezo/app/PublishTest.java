/*
 * Robolectric tests that drive the publish screen and the address search through their views
 * against the in-process test server, then check what the server's store holds. Each publish test
 * logs in a seller, reaches PublishActivity through MainActivity's publish tab, fills fields by
 * typing and by picking dialog items, and taps publish. Outcomes are read from the success or
 * error dialog and from the store's orders and images. Address tests set a fixed GPS fix and
 * geocoder answer through FakeGeocoder, then walk InputAddrActivity to SelectAddrActivity. Each
 * screen's result is passed back by hand with receiveResult.
 */
package com.peltezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.peltezo.app.Network.HttpWork;
import com.peltezo.app.data.Preferences;
import com.peltezo.app.mine.InputAddrActivity;
import com.peltezo.app.mine.SelectAddrActivity;
import com.peltezo.app.mine.verify.PhoneVerifyActivity;
import com.peltezo.server.Store;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J26 publish an item with photos, and J34 choose an address (InputAddrActivity, SelectAddrActivity). */
@Config(shadows = FakeGeocoder.class)
public class PublishTest extends AppTest {

    /**
     * Publishing needs a bound phone, as the phone-binding test shows, so this helper sets one on
     * the store user that loggedIn returns; tests that call loggedIn alone get a user without a
     * phone.
     */
    private Store.User seller(String id) {
        Store.User u = loggedIn(id);
        u.phone = "13800000000";
        return u;
    }

    /** The publish screen as MainActivity's publish button opens it, with the GUID the server issued off the main thread. */
    private PublishActivity openPublish() {
        // setup() runs MainActivity through create, start and resume, so its tab bar exists before
        // the click.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the GUID request held, the click below can only return if that request is sent off
        // the main thread; awaitHeldRequest then confirms it was really issued before it is
        // released.
        holdNetwork("/order/guid/");
        main.findViewById(R.id.tabbar_item_publish_btn).performClick();
        awaitHeldRequest();
        releaseNetwork();
        // A one-slot array lets the lambda keep the intent it finds, since a lambda may only
        // capture effectively final locals; getNextStartedActivity consumes the intent, so it must
        // be saved on the first non-null read.
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        Intent i = started[0];
        assertEquals(PublishActivity.class.getName(), i.getComponent().getClassName());
        return start(PublishActivity.class, i);
    }

    /** A real JPEG of the given size in the cache dir, handed back as GetPhotoActivity's result for a photo button. */
    private void pickPhoto(PublishActivity p, int buttonId, int w, int h) throws Exception {
        // Each photo button gets its own file name, so picking two photos in one test writes two
        // distinct files.
        pickPhoto(p, buttonId, jpeg(new File(p.getCacheDir(), "photo" + buttonId + ".jpg"), w, h));
    }

    /** Picks the single-choice item of the dialog that a row opens. */
    private void choose(Activity a, int rowId, int item) {
        a.findViewById(rowId).performClick();
        // The latest alert dialog is taken, so this relies on the row click opening its dialog at
        // once.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /** One photo and the required fields (category typed straight in), then publish. */
    private void publishMinimal(PublishActivity p) throws Exception {
        pickPhoto(p, R.id.publish_photo_1_btn, 300, 400);
        // Typing the category straight into its field skips the category grid, which the full
        // publish test exercises.
        type(p, R.id.publish_category_text, "连衣裙");
        type(p, R.id.publish_price_text, "50");
        choose(p, R.id.publish_size_layout, 1);
        type(p, R.id.publish_original_price_text, "200");
        p.findViewById(R.id.publish_ok_btn).performClick();
    }

    /**
     * The first photo becomes the feed thumbnail and the second is the only entry in imgs. Both
     * are scaled to a width of 720: 1000x1600 times 0.72 gives 720x1152, and 800x600 times 0.9
     * gives 720x540. The mini thumbnail is half the thumbnail, 360x576.
     */
    @Test
    public void publishedItemWithTwoPhotosAppearsInTheFeedWithItsSizes() throws Exception {
        seller("小美");
        PublishActivity p = openPublish();
        ImageButton slot2 = (ImageButton) p.findViewById(R.id.publish_photo_2_btn);
        // Before a pick, slot 2 shows the add-picture mask; the wait below ends once the picked
        // photo replaces it, which does not happen within the pick itself.
        assertEquals(R.drawable.mask_add_pic2, src(slot2));
        pickPhoto(p, R.id.publish_photo_1_btn, 1000, 1600);
        pickPhoto(p, R.id.publish_photo_2_btn, 800, 600);
        waitUntil(() -> src(slot2) != R.drawable.mask_add_pic2);
        p.findViewById(R.id.publish_category_text).performClick();
        assertEquals(View.VISIBLE, p.findViewById(R.id.publish_select_category_layout).getVisibility());
        GridView grid = (GridView) p.findViewById(R.id.found_gridview);
        // The grid offers 8 categories; position 0 fills the category field with "连衣裙".
        assertEquals(8, grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertEquals("连衣裙", ((TextView) p.findViewById(R.id.publish_category_text)).getText().toString());
        type(p, R.id.publish_price_text, "80");
        type(p, R.id.item_info_tag_1_text, "森女");
        type(p, R.id.item_info_tag_2_text, "文艺");
        // Per the asserts below, size item 2 is stored as "M", condition item 1 as "九成新", and
        // logistics item 2 as "快递-卖家包邮".
        choose(p, R.id.publish_size_layout, 2);
        choose(p, R.id.publish_new_old_layout, 1);
        choose(p, R.id.publish_logistic_layout, 2);
        type(p, R.id.publish_brand_text, "ZARA");
        type(p, R.id.publish_original_price_text, "399");
        type(p, R.id.publish_ps_text, "只穿过一次");
        p.findViewById(R.id.publish_ok_btn).performClick();
        waitUntil(() -> "商品发布成功".equals(dialogMessage()));

        // Reads page 1 of the whole feed, sorted newest first, straight from the server, so card 0
        // is the item just published.
        HashMap<String, String> h = new HashMap<>();
        h.put("Page", "1");
        h.put("Sort", "newest");
        h.put("Range", "all");
        JSONObject card = new JSONObject(HttpWork.get(server.base() + "/order/v2", h).second)
                .getJSONArray("info_list").getJSONObject(0);
        assertEquals(720, card.getInt("thumbnail_w"));
        assertEquals(1152, card.getInt("thumbnail_h"));
        // The feed card is expected to carry -1 as its current price, while the entered price of
        // 80 is kept only in the store order's true_price.
        assertEquals(-1, card.getInt("cur_price"));
        // Tags keep the order of their fields.
        assertEquals("[\"森女\",\"文艺\"]", card.getJSONArray("tags").toString());
        Store.Order o = store.orders.get(card.getString("guid"));
        assertEquals(360, o.mini_thumbnail_w);
        assertEquals(576, o.mini_thumbnail_h);
        assertEquals(1, o.imgs.size());
        assertEquals(720, o.imgs.get(0).w);
        assertEquals(540, o.imgs.get(0).h);
        assertEquals(80, o.true_price);
        assertEquals("M", o.prop.size);
        assertEquals("九成新", o.prop.is_new);
        assertEquals("快递-卖家包邮", o.logistis);
        assertEquals(399, o.prop.original_price);
        // An image name is the image domain, a slash and the store key, so cutting domain length
        // plus one characters leaves the key that store.images must hold.
        assertTrue(store.images.containsKey(o.imgs.get(0).name.substring(server.imgDomain().length() + 1)));
        // Confirming the success dialog finishes PublishActivity; idle lets the click's handlers
        // run before the check.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(p.isFinishing());
    }

    /**
     * Five orders of this seller are already on sale, so the server refuses a sixth, and the store
     * stays at five.
     */
    @Test
    public void sixthItemOnSaleIsRefused() throws Exception {
        Store.User u = seller("衣架满了");
        for (int i = 0; i < 5; i++) {
            Store.Order o = new Store.Order();
            o.guid = "g" + i;
            o.seller = u.id;
            o.created = store.now();
            store.orders.put(o.guid, o);
        }
        PublishActivity p = openPublish();
        publishMinimal(p);
        waitUntil(() -> dialogMessage() != null && dialogMessage().startsWith("您只有五个衣架"));
        assertEquals(5, store.orders.size());

        // Back on the dialog, one item sold meanwhile: publishing again goes through.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        store.orders.remove("g0");
        p.findViewById(R.id.publish_ok_btn).performClick();
        waitUntil(() -> "商品发布成功".equals(dialogMessage()));
    }

    /**
     * 99999999999 is above Integer.MAX_VALUE (2147483647), so neither price fits an int. The price
     * is checked before the original price, and both refusals are asserted right after the click
     * without waiting, so these checks answer before any order reaches the store.
     */
    @Test
    public void aPriceThatIsNoIntIsRefused() throws Exception {
        seller("大价钱");
        PublishActivity p = openPublish();
        pickPhoto(p, R.id.publish_photo_1_btn, 300, 400);
        type(p, R.id.publish_category_text, "连衣裙");
        choose(p, R.id.publish_size_layout, 1);
        type(p, R.id.publish_original_price_text, "99999999999");
        type(p, R.id.publish_price_text, "99999999999");
        p.findViewById(R.id.publish_ok_btn).performClick();
        assertEquals("请输入正确的价格", dialogMessage());
        type(p, R.id.publish_price_text, "50");
        p.findViewById(R.id.publish_ok_btn).performClick();
        assertEquals("请输入正确的原价", dialogMessage());
        assertTrue(store.orders.isEmpty());
    }

    /**
     * A user from loggedIn alone has no phone, so publishing asks for binding instead of creating
     * an order. Nothing is published until PhoneVerifyActivity's result comes back to
     * PublishActivity; then the same filled form publishes.
     */
    @Test
    public void publishingWithoutABoundPhoneLeadsToPhoneBinding() throws Exception {
        loggedIn("没手机");
        PublishActivity p = openPublish();
        publishMinimal(p);
        waitUntil(() -> dialogMessage() != null && dialogMessage().contains("绑定手机号"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        Intent bind = next(p);
        assertEquals(PhoneVerifyActivity.class.getName(), bind.getComponent().getClassName());
        assertTrue(store.orders.isEmpty());
        PhoneVerifyActivity pv = start(PhoneVerifyActivity.class, bind);
        verifyPhone(pv, "13800004444", null);
        // Hands PhoneVerifyActivity's result to PublishActivity under the intent that started it.
        shadowOf(p).receiveResult(bind, shadowOf(pv).getResultCode(), shadowOf(pv).getResultIntent());
        p.findViewById(R.id.publish_ok_btn).performClick();
        waitUntil(() -> "商品发布成功".equals(dialogMessage()));
        assertEquals(1, store.orders.size());
    }

    /** InputAddrActivity as a caller opens it, located in 北京 海淀区, with the map search answering one place. */
    private InputAddrActivity openInputAddr(Intent i) {
        // Sets both the last known GPS fix and the geocoder answer, so reverse lookup of the fix
        // and any keyword search return this one place.
        FakeGeocoder.locate("北京市", "海淀区", "中关村", 39.98, 116.31);
        InputAddrActivity a = start(InputAddrActivity.class, i);
        // idle lets the location and geocoder callbacks reach the screen before the caller types.
        idle(500);
        return a;
    }

    /** Types a keyword, taps the first suggestion (or the search button) and confirms the place on SelectAddrActivity. */
    private void searchAndConfirm(InputAddrActivity a, boolean suggestion) {
        ((EditText) a.findViewById(R.id.feedback_edit_text)).setText("中关村");
        ListView list = (ListView) a.findViewById(R.id.input_addr_list);
        // Exactly one suggestion is expected because FakeGeocoder answers every search with its
        // one stored address.
        waitUntil(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("中关村", ((TextView) row.findViewById(R.id.item_suggest_addr_text)).getText().toString());
        (suggestion ? row : a.findViewById(R.id.input_addr_search_btn)).performClick();
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent select = next(a);
        SelectAddrActivity s = start(SelectAddrActivity.class, select);
        s.findViewById(R.id.select_ok_btn).performClick();
        assertTrue(s.isFinishing());
        // Passing the selection back is what finishes InputAddrActivity.
        shadowOf(a).receiveResult(select, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        assertTrue(a.isFinishing());
    }

    @Test
    public void addressChosenFromPublishIsSavedToTheProfileAndShown() throws Exception {
        Store.User u = seller("搬家");
        PublishActivity p = openPublish();
        assertEquals("还未录入地址", ((TextView) p.findViewById(R.id.publish_address_text)).getText().toString());
        p.findViewById(R.id.publish_addr_layout).performClick();
        Intent input = next(p);
        // ParamType 1 comes from the publish screen: the place is saved to the user's profile on
        // the server and to Preferences, and PublishActivity shows city and district joined as
        // "北京市海淀区".
        assertEquals(1, input.getIntExtra("ParamType", 0));
        InputAddrActivity a = openInputAddr(input);
        searchAndConfirm(a, true);
        assertEquals("北京市", u.location.city);
        assertEquals("海淀区", u.location.area);
        assertEquals(39.98, u.location.latitude, 1e-6);
        shadowOf(p).receiveResult(input, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        assertEquals("北京市海淀区", ((TextView) p.findViewById(R.id.publish_address_text)).getText().toString());
        // Preferences keeps the longitude as a string.
        assertEquals("116.31", Preferences.getInstance().getLongitude());
    }

    @Test
    public void addressForRegistrationIsHandedBackNotSaved() {
        // With ParamType 2, the place travels back only in the result extras; a null latitude in
        // Preferences shows nothing was saved locally.
        InputAddrActivity a = openInputAddr(new Intent(RuntimeEnvironment.getApplication(), InputAddrActivity.class)
                .putExtra("ParamType", 2));
        searchAndConfirm(a, false);
        Intent result = shadowOf(a).getResultIntent();
        assertEquals("北京市", result.getStringExtra(InputAddrActivity.RESULT_CITY));
        assertEquals("海淀区", result.getStringExtra(InputAddrActivity.RESULT_AREA));
        assertEquals(116.31, result.getDoubleExtra(InputAddrActivity.RESULT_LONGITUDE, 0), 1e-6);
        assertEquals(null, Preferences.getInstance().getLatitude());
    }

    @Test
    public void noLocationFixClosesTheAddressSearch() {
        // No fix was set in this test, so the screen finishes itself.
        InputAddrActivity a = Robolectric.buildActivity(InputAddrActivity.class).setup().get();
        waitUntil(a::isFinishing);
    }

    @Test
    public void aFixArrivingAfterTheAddressSearchIsGoneIsDropped() {
        // Destroying right after create leaves any location answer to arrive after the screen is
        // gone; idle lets it run, and no toast may appear.
        Robolectric.buildActivity(InputAddrActivity.class).create().destroy();
        idle(500);
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
