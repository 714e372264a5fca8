/*
 * Robolectric tests of trading on an item page: guessing the hidden price, bidding once an item is
 * held or opened, buying at a fixed price, and the seller taking an item down. Items go straight
 * into the store, and the acting user is switched by writing a fresh session into Preferences.
 * Other users act through HttpRun while a page stays open, so the page meets a server state it has
 * not seen. Outcomes are checked on screen texts, toasts and dialogs and in the store's orders,
 * coins and purchases. Activity results are passed back by hand.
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
import android.widget.ImageView;

import com.peltezo.app.Network.HttpRun;
import com.peltezo.app.Network.HttpWork;
import com.peltezo.app.Network.UrlUtils;
import com.peltezo.app.data.Preferences;
import com.peltezo.app.item.GuessPriceActivity;
import com.peltezo.app.item.GuessSuccessActivity;
import com.peltezo.app.item.ItemInfoActivity;
import com.peltezo.server.Store;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J22 guess a hidden price, J23 bid, J24 buy at a fixed price, J25 take my item down; and the rules under them. */
public class TradeTest extends AppTest {

    /** A published item of the seller: guess phase, hidden lowest price 80, a 72-hour listing. */
    private Store.Order item(String seller) {
        // The seller is added to the store first if it does not exist yet.
        if (store.user(seller) == null) store.addUser(seller);
        Store.Order o = new Store.Order();
        o.guid = Store.newId();
        o.seller = seller;
        o.category = o.title = "连衣裙";
        o.thumbnail = server.imgDomain() + "/main-" + o.guid;
        // true_price is the hidden price a guess must reach to win.
        o.true_price = 80;
        o.duration = 72;
        o.created = store.now();
        store.orders.put(o.guid, o);
        return o;
    }

    /** This device logged in as id, with the coins a login stores. */
    private Store.User as(String id) {
        // An existing store user is reused, so coins a test set beforehand survive, but a new
        // session is still written so the app's next requests act as this user.
        Store.User u = store.user(id);
        if (u == null) u = loggedIn(id);
        Preferences.getInstance().setUserID(id);
        Preferences.getInstance().setSession(store.login(u));
        Preferences.getInstance().setCoin(u.coin);
        return u;
    }

    /** Taps "猜价格" and opens the guess screen that the item page asked for. */
    private GuessPriceActivity guessScreen(ItemInfoActivity item) {
        item.findViewById(R.id.item_info_buy_layout).performClick();
        return next(item, GuessPriceActivity.class);
    }

    private static void guess(GuessPriceActivity g, int price) {
        ((EditText) g.findViewById(R.id.guess_price_input_text)).setText(String.valueOf(price));
        // The same layout is the guess button and, after a wrong guess, the "再猜一次" button, which
        // must be tapped once before the next guess.
        g.findViewById(R.id.guess_price_btn_layout).performClick();
    }

    /** Taps the buy button (opening the bid panel) and sends a bid. */
    private static void bid(ItemInfoActivity item, int price) {
        // The first tap opens the bid panel; the price is typed and sent inside that panel.
        item.findViewById(R.id.item_info_buy_layout).performClick();
        ((EditText) item.findViewById(R.id.item_info_ibuy_edit)).setText(String.valueOf(price));
        item.findViewById(R.id.item_info_ibuy_send_btn).performClick();
    }

    private static void passResult(Activity from, Activity to, Intent request) {
        // Delivers from's result code and intent to to's result handling under the given request
        // intent.
        shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle lets the click's callbacks and any server answer run before the caller asserts.
        idle(100);
    }

    /**
     * With a hidden price of 80 and 3 guesses, 60 is too low: it is shown as the first error and 2
     * guesses remain. 85 reaches the price and wins at 85, not 80.
     */
    @Test
    public void wrongGuessIsStruckThroughThenTheRightOneWinsTheItem() {
        Store.Order o = item("小美");
        Store.User hua = as("阿花");
        ItemInfoActivity item = open(o);
        assertEquals("猜价格", text(item, R.id.item_info_buy_text));
        GuessPriceActivity g = guessScreen(item);
        assertEquals(R.drawable.icon_title_back, src((ImageView) g.findViewById(R.id.guess_price_back_btn)));
        assertEquals("3", text(g, R.id.guess_price_last_text));
        guess(g, 60);
        assertEquals("60", text(g, R.id.guess_price_first_error_text));
        assertEquals("2", text(g, R.id.guess_price_last_text));
        assertEquals("再猜一次", text(g, R.id.guess_price_btn_text));
        g.findViewById(R.id.guess_price_btn_layout).performClick();
        guess(g, 85);
        Intent won = next(g);
        assertEquals(85, won.getIntExtra(GuessSuccessActivity.PARAM_BUY_PRICE, 0));
        GuessSuccessActivity success = start(GuessSuccessActivity.class, won);
        assertTrue(text(success, R.id.guess_success_content_text).contains("以85线团价格拍下"));
        success.findViewById(R.id.guess_success_btn).performClick();
        passResult(success, g, won);
        assertTrue(g.isFinishing());
        passResult(g, item, g.getIntent());

        idle(3000);
        assertEquals("我拍下", text(item, R.id.item_info_timeend_text));
        assertTrue(text(item, R.id.item_info_countdown_Text).startsWith("2天23:59:5"));
        assertEquals("85", text(item, R.id.item_info_cur_price_text));
        // The screen shows 100 - 85 = 15 coins, while the store also adds the guess badge reward
        // to the buyer.
        assertEquals("15", text(item, R.id.item_info_user_coin_text));
        assertEquals(hua.id, o.holder);
        assertEquals(85, o.curPrice);
        assertEquals(100 - 85 + Store.BADGE_COIN[Store.BADGE_GUESS], hua.coin);
        assertTrue(o.favorites.contains(hua.id));
        // The 72-hour listing restarts at the win, so after 3 seconds of idle the countdown reads
        // 2天23:59:5x; the deadline may drift by up to 5 seconds.
        assertEquals(store.now() + 72 * 3600, o.deadline, 5);
    }

    @Test
    public void firstBidOpensTheAuctionThenAHigherBidTakesItAndTheOutbidHolderIsRefunded() {
        Store.Order o = item("小美");
        // A current price set before any guess makes the button "开启宝贝". A first bid of 90 opens
        // the auction and starts the 72-hour countdown.
        o.curPrice = 90;
        as("阿花");
        ItemInfoActivity opened = open(o);
        assertEquals("开启宝贝", text(opened, R.id.item_info_buy_text));
        opened.findViewById(R.id.item_info_buy_layout).performClick();
        assertEquals("最少加价1线团", ((EditText) opened.findViewById(R.id.item_info_ibuy_edit)).getHint().toString());
        bid(opened, 90);
        assertEquals("恭喜亲开启了宝贝,进入抢拍时间", ShadowToast.getTextOfLatestToast());
        idle(3000);
        assertEquals("我拍下", text(opened, R.id.item_info_timeend_text));
        assertTrue(text(opened, R.id.item_info_countdown_Text).startsWith("2天23:59:5"));
        // The first bidder's coins after paying 90, kept to check the refund.
        int huaCoins = store.user("阿花").coin;
        Store.User hong = as("小红");
        ItemInfoActivity item = open(o);
        assertEquals("我来拍", text(item, R.id.item_info_buy_text));
        item.findViewById(R.id.item_info_buy_layout).performClick();
        assertEquals(View.VISIBLE, item.findViewById(R.id.item_info_ibuy_layout).getVisibility());
        assertEquals("最少加价1线团", ((EditText) item.findViewById(R.id.item_info_ibuy_edit)).getHint().toString());
        ((EditText) item.findViewById(R.id.item_info_ibuy_edit)).setText("95");
        item.findViewById(R.id.item_info_ibuy_send_btn).performClick();

        assertEquals("我拍下", text(item, R.id.item_info_timeend_text));
        assertEquals("95", text(item, R.id.item_info_cur_price_text));
        assertEquals(hong.id, o.holder);
        assertEquals(100 - 95, hong.coin);
        assertEquals(huaCoins + 90, store.user("阿花").coin);
    }

    @Test
    public void minimumRaiseGrowsWithThePriceAndDoublesInTheLastFiveMinutes() {
        Store.Order o = item("小美");
        as("阿花").coin = 300;
        // A winning guess at 250 makes that user the holder at 250. A deadline 200 seconds away
        // lies inside the last five minutes (300 seconds).
        HttpRun.guessPrice("阿花", store.user("阿花").session, o.guid, 250);
        o.deadline = store.now() + 200;
        Store.User hong = as("小红");
        hong.coin = 1000;
        ItemInfoActivity item = open(o);
        // 253 is only 3 above 250 and is refused; the hint then shows a minimum raise of 4, so 254
        // is the lowest bid that takes the item.
        bid(item, 253);
        assertEquals("最少加价4线团", ((EditText) item.findViewById(R.id.item_info_ibuy_edit)).getHint().toString());
        assertEquals("您的报价晚了一步", ShadowToast.getTextOfLatestToast());
        assertEquals("阿花", o.holder);
        bid(item, 254);
        assertEquals(hong.id, o.holder);
        assertEquals(254, o.curPrice);
    }

    @Test
    public void fixedPriceItemIsBoughtAtItsPriceAndCountsDown() {
        Store.Order o = item("小美");
        // A fixed-price item at 30 with 2 left: each tap buys one. After the first, 1 is left and
        // the button stays, and the buyer has 100 - 30 plus the buy badge reward. The second tap
        // sells the last one and the order becomes SOLD; purchase 0 records the first buy with
        // status 0.
        o.is_auction = false;
        o.curPrice = 30;
        o.numLeft = 2;
        Store.User buyer = as("阿花");
        ItemInfoActivity item = open(o);
        assertEquals("（剩余2件）", text(item, R.id.item_info_left_text));
        item.findViewById(R.id.item_info_buy_layout).performClick();
        assertEquals("恭喜您购买成功!", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertEquals("（剩余1件）", text(item, R.id.item_info_left_text));
        assertEquals(View.VISIBLE, item.findViewById(R.id.item_info_buy_layout).getVisibility());
        assertEquals(1, o.numLeft);
        assertEquals(100 - 30 + Store.BADGE_COIN[Store.BADGE_BUY], buyer.coin);
        item.findViewById(R.id.item_info_buy_layout).performClick();
        assertEquals("已售出", text(item, R.id.item_info_timeend_text));
        assertEquals(Store.Order.SOLD, o.state);
        Store.Purchase p = store.purchases.get(0);
        assertEquals(Arrays.asList(o.guid, buyer.id, "小美", 30, 0),
                Arrays.asList(p.guid, p.buyer, p.seller, p.price, p.status));
    }

    @Test
    public void sellerTakesDownAnItemNobodyBidOn() {
        // Nobody has guessed or bid, so the seller's button offers take-down; after confirming,
        // the page finishes and the order's info URL answers 404.
        Store.Order o = item("小美");
        as("小美");
        ItemInfoActivity item = open(o);
        assertEquals("商品下架", text(item, R.id.item_info_buy_text));
        item.findViewById(R.id.item_info_buy_layout).performClick();
        confirm();
        assertEquals("下架成功", ShadowToast.getTextOfLatestToast());
        assertTrue(item.isFinishing());
        assertEquals(404, (int) HttpWork.get(UrlUtils.getOrderInfoUrl(o.guid), null).first);
    }

    @Test
    public void sellerTakesDownAPricedItemNobodyBidOn() {
        Store.Order o = item("小美");
        // A fixed-price item taken down stays in the store as UNSHELVED, and no purchase is
        // recorded.
        o.is_auction = false;
        o.curPrice = 30;
        as("小美");
        ItemInfoActivity item = open(o);
        assertEquals("商品下架", text(item, R.id.item_info_buy_text));
        item.findViewById(R.id.item_info_buy_layout).performClick();
        confirm();
        assertEquals("下架成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Store.Order.UNSHELVED, o.state);
        assertTrue(store.purchases.isEmpty());
    }

    @Test
    public void aClosedPageStopsItsCountdown() {
        Store.Order o = item("小美");
        // Another user's winning guess starts the countdown. The page is rebuilt from open(o)'s
        // intent so its controller can destroy it; after destroy, 3 more seconds of idle must
        // leave the shown text unchanged.
        HttpRun.guessPrice("阿花", as("阿花").session, o.guid, 90);
        as("小红");
        ActivityController<ItemInfoActivity> c = Robolectric.buildActivity(ItemInfoActivity.class, open(o).getIntent()).setup();
        idle(2000);
        String shown = text(c.get(), R.id.item_info_countdown_Text);
        c.pause().stop().destroy();
        idle(3000);
        assertEquals(shown, text(c.get(), R.id.item_info_countdown_Text));
    }

    @Test
    public void takingDownIsRefusedOnceSomeoneHasBid() {
        // The page opens before anyone has bid, so it still offers take-down. A guess of 80 then
        // meets the hidden price, and the server refuses the take-down; the order stays ON_SALE.
        Store.Order o = item("小美");
        as("小美");
        ItemInfoActivity item = open(o);
        as("阿花");
        HttpRun.guessPrice("阿花", store.user("阿花").session, o.guid, 80);
        as("小美");
        item.findViewById(R.id.item_info_buy_layout).performClick();
        confirm();
        assertEquals("已经有人购买这件宝贝,无法下架", ShadowToast.getTextOfLatestToast());
        assertEquals(Store.Order.ON_SALE, o.state);
    }

    @Test
    public void guessesRunOutAfterThreeWrongOnes() {
        Store.Order o = item("小美");
        Store.User hua = as("阿花");
        // Two wrong guesses preloaded leave one. A third wrong guess of 30 ends guessing with
        // result status 3 and stores all three. Afterwards the item button shows a dialog and
        // starts no guess screen.
        o.guesses.put(hua.id, new java.util.ArrayList<>(Arrays.asList(10, 20)));
        Preferences.getInstance().setNeedLearnLoveItem(false);
        ItemInfoActivity item = open(o);
        GuessPriceActivity g = guessScreen(item);
        assertEquals("1", text(g, R.id.guess_price_last_text));
        assertEquals("20", text(g, R.id.guess_price_second_error_text));
        guess(g, 30);
        assertEquals(View.VISIBLE, g.findViewById(R.id.guess_price_time_end_layout).getVisibility());
        confirm();
        assertEquals(3, shadowOf(g).getResultIntent().getIntExtra(GuessPriceActivity.RESULT_GUESS_STATUS, -9));
        assertEquals(Arrays.asList(10, 20, 30), o.guesses.get(hua.id));
        item.findViewById(R.id.item_info_buy_layout).performClick();
        assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("您没有猜价格的机会啦"));
        assertNull(next(item));
    }

    @Test
    public void aGuessAfterSomeoneElseWonOpensBidding() {
        Store.Order o = item("小美");
        as("阿花");
        ItemInfoActivity item = open(o);
        // The guess screen opens before another user wins at 88, so this user's guess of 70 meets
        // a taken price. Its result switches the item page to bidding at 88, and the late guess is
        // not stored.
        GuessPriceActivity g = guessScreen(item);
        as("小红");
        HttpRun.guessPrice("小红", store.user("小红").session, o.guid, 88);
        as("阿花");
        guess(g, 70);
        assertEquals("商品价格已被别人猜中", ShadowToast.getTextOfLatestToast());
        passResult(g, item, g.getIntent());
        assertEquals("我来拍", text(item, R.id.item_info_buy_text));
        assertEquals("88", text(item, R.id.item_info_cur_price_text));
        assertEquals("小红", o.holder);
        assertEquals(null, o.guesses.get("阿花"));
    }

    @Test
    public void tooFewCoinsRefusesGuessAndBid() {
        Store.Order o = item("小美");
        Store.User hua = as("阿花");
        ItemInfoActivity item = open(o);
        GuessPriceActivity g = guessScreen(item);
        // 150 is above the 100 coins. The first try opens a panel; after it is dismissed, the same
        // guess is refused with "线团不足", and coins and holder stay unchanged.
        guess(g, 150);
        assertEquals(View.VISIBLE, g.findViewById(R.id.newer_learn_layout_2).getVisibility());
        g.findViewById(R.id.newer_learn_layout_2_ok_btn).performClick();
        guess(g, 150);
        assertEquals("线团不足", ShadowToast.getTextOfLatestToast());
        assertNull(o.holder);
        assertEquals(100, hua.coin);

        // A guess of 90 within the coins wins and makes this user the holder; another user with 20
        // coins then cannot bid 95.
        guess(g, 90);
        as("小红").coin = 20;
        ItemInfoActivity other = open(o);
        bid(other, 95);
        assertEquals("线团不足", ShadowToast.getTextOfLatestToast());
        assertEquals("阿花", o.holder);
    }

    @Test
    public void expiredItemRefusesGuessAndBid() {
        Store.Order o = item("小美");
        as("阿花");
        GuessPriceActivity g = guessScreen(open(o));
        // 73 hours passes the 72-hour listing, so the guess is refused, the screen finishes with
        // status -1, and the order becomes CLOSED.
        store.advance(73 * 3600);
        guess(g, 90);
        assertEquals("商品已过期", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, shadowOf(g).getResultIntent().getIntExtra(GuessPriceActivity.RESULT_GUESS_STATUS, 0));
        assertTrue(g.isFinishing());
        assertEquals(Store.Order.CLOSED, o.state);
    }

    @Test
    public void auctionEndsAtTheDeadlineAndTheHolderHasBoughtIt() throws Exception {
        Store.Order o = item("小美");
        Store.User hua = as("阿花");
        HttpRun.guessPrice("阿花", hua.session, o.guid, 90);
        // Leaves 3 seconds before the deadline. The other user's page is opened now and used after
        // expiry. The holder's page turns to "已售出" once 5 seconds of idle run out its countdown.
        store.advance(72 * 3600 - 3);
        as("小红");
        ItemInfoActivity late = open(o);
        as("阿花");
        ItemInfoActivity holder = open(o);
        assertEquals("我拍下", text(holder, R.id.item_info_timeend_text));
        idle(5000);
        assertEquals("已售出", text(holder, R.id.item_info_timeend_text));

        // 5 more seconds put the deadline in the past, so the late bid is refused. The holder's
        // purchase at 90 with status 0 is recorded, and the order info asked with the holder's ID
        // reports "成功拍下".
        store.advance(5);
        as("小红");
        bid(late, 100);
        assertEquals("商品已过期", ShadowToast.getTextOfLatestToast());
        Store.Purchase p = store.purchases.get(0);
        assertEquals(Arrays.asList(o.guid, hua.id, 90, 0), Arrays.asList(p.guid, p.buyer, p.price, p.status));
        HashMap<String, String> h = new HashMap<>();
        h.put("ID", hua.id);
        assertEquals("成功拍下", new JSONObject(HttpWork.get(UrlUtils.getOrderInfoUrl(o.guid), h).second).getString("cur_status"));
    }
}
