/*
 * Runs Robolectric tests on the after-sale flow between a seller and a buyer: the buyer and seller
 * tabs of BuyerSellerActivity, the confirm dialogs that move a purchase through its statuses,
 * rating the seller and the trade message list. Each test builds a sold order straight in the
 * Store with sold, picks the acting user with as, and loads a tab with tab, which keeps the opened
 * activity in shown. Purchase statuses are read off Store.Purchase; the assertions pin 0 after
 * sale, 1 shipped, 2 received, 3 refund requested, 4 in dispute and 5 closed with the coins
 * returned.
 */
package com.peltezo.app.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.peltezo.app.AppTest;
import com.peltezo.app.Network.HttpRun;
import com.peltezo.app.R;
import com.peltezo.app.data.Preferences;
import com.peltezo.server.Store;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J27 (my sales), J28 (my purchases, rating the seller) and J39 (trade messages). */
public class AfterSaleTest extends AppTest {

    /**
     * Puts u's id and a new Store session into Preferences, so later requests and screens act as u
     * without a login screen.
     */
    private void as(Store.User u) {
        Preferences.getInstance().setUserID(u.id);
        Preferences.getInstance().setSession(store.login(u));
    }

    /** A fixed-price dress of seller bought by buyer for 30 coins, as PUT /order/bid leaves it. */
    private Store.Purchase sold(Store.User seller, Store.User buyer) {
        Store.Order o = new Store.Order();
        o.guid = Store.newId();
        o.seller = seller.id;
        o.title = "连衣裙";
        o.tags.add("韩版");
        o.is_auction = false;
        o.curPrice = 30;
        // With no stock left and state SOLD, the order matches one that has been bought out.
        o.numLeft = 0;
        o.state = Store.Order.SOLD;
        o.created = store.now();
        // The order must be in the Store before purchase records the sale against it.
        store.orders.put(o.guid, o);
        // The buyer pays the 30 here, so refunds and payouts are measured against the balance
        // after this charge.
        store.coins(buyer, -30, "购买宝贝", o.title, o.thumbnail);
        // The new purchase starts at status 0.
        return store.purchase(o, buyer.id, 30, store.now());
    }

    /**
     * Holds the activity that tab last opened; a test copies it out before the next tab call
     * overwrites it.
     */
    private BuyerSellerActivity shown;

    /** BuyerSellerActivity as MineFragment opens it (1 buyer tab, 2 seller tab), with that tab's list loaded. */
    private ListView tab(int type, int rows) {
        shown = Robolectric.buildActivity(BuyerSellerActivity.class, new Intent().putExtra("ParamType", type)).setup().get();
        // Both tab layouts contain a view with the id list, so the lookup goes through the chosen
        // tab's layout.
        ListView list = shown.findViewById(type == 1 ? R.id.buyer_layout : R.id.seller_layout).findViewById(R.id.list);
        waitUntil(() -> rows(list).getCount() == rows);
        return list;
    }

    private static AlertDialog dialog(String title) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Checking the title first makes sure the button is pressed on the intended dialog.
        assertEquals(title, shadowOf(d).getTitle().toString());
        return d;
    }

    private static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        // Idles briefly so the button's effect lands before the next assertion.
        idle(100);
    }

    @Test
    public void aPurchaseIsSentReceivedAndRatedAndTheMessagesListTheSteps() {
        Store.User alice = store.addUser("alice"), bob = store.addUser("bob");
        Store.Purchase p = sold(alice, bob);

        as(alice);
        ListView sales = tab(2, 1);
        assertEquals("bob", text(row(sales, 0), R.id.item_buyer_id_text));
        // 7 is the shipping deadline a new sale shows; the deadline test moves eight days past it.
        assertEquals("7", text(row(sales, 0), R.id.buyer_item_deadline_text));
        row(sales, 0).findViewById(R.id.buyer_item_item_btn_1_layout).performClick();
        // Confirming shipment moves the purchase to status 1.
        press(dialog("确认发货"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, p.status);
        assertEquals("已发货", text(row(sales, 0), R.id.buyer_item_status_content_text));

        as(bob);
        ListView buys = tab(1, 1);
        BuyerSellerActivity buyer = shown;
        assertEquals("alice", text(row(buys, 0), R.id.item_buyer_id_text));
        assertEquals("天后虚拟币将自动转入卖家账户", text(row(buys, 0), R.id.item_buyer_time_content_text));
        // Confirming receipt must pay the 30 to the seller.
        int aliceCoins = alice.coin;
        row(buys, 0).findViewById(R.id.buyer_item_item_btn_1_layout).performClick();
        press(dialog("确认收货"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, p.status);
        assertEquals(aliceCoins + 30, alice.coin);
        // Once the purchase is received, button 1 offers a rating.
        assertEquals("评价", text(row(buys, 0), R.id.buyer_item_btn_1_text));

        row(buys, 0).findViewById(R.id.buyer_item_item_btn_1_layout).performClick();
        Intent toRate = next(buyer);
        SellerCommentActivity rate = start(SellerCommentActivity.class, toRate);
        ((RatingBar) rate.findViewById(R.id.selled_item_star_layout)).setRating(4);
        ((EditText) rate.findViewById(R.id.seller_comment_edit)).setText("发货很快");
        rate.findViewById(R.id.seller_comment_send_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(rate).getResultCode());
        // Handing the rating screen's result back switches the button to rated.
        shadowOf(buyer).receiveResult(toRate, Activity.RESULT_OK, shadowOf(rate).getResultIntent());
        assertEquals("已评价", text(row(buys, 0), R.id.buyer_item_btn_1_text));
        // A single 4-star rating makes the average 4.0.
        assertEquals(4.0, store.avgStar("alice"), 0);
        assertEquals("发货很快", store.ratings.get(0).message);

        TradeMsgActivity msgs = Robolectric.buildActivity(TradeMsgActivity.class).setup().get();
        ListView bobs = msgs.findViewById(R.id.list);
        // bob's list holds two messages for this order, newest first; the shipping message opens
        // the buyer tab, ParamType 1, and the other opens alice's home after a user lookup.
        waitUntil(() -> rows(bobs).getCount() == 2);
        assertEquals("alice已发出:连衣裙,发货", text(row(bobs, 0), R.id.trade_msg_item_content1_text));
        row(bobs, 0).performClick();
        assertEquals(1, next(msgs).getIntExtra("ParamType", 0));
        holdNetwork("/user/");
        row(bobs, 1).performClick();
        awaitHeldRequest();
        releaseNetwork();
        waitUntil(() -> shadowOf(msgs).peekNextStartedActivity() != null);
        Intent home = next(msgs);
        assertEquals(MyHomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("alice", home.getStringExtra("userID"));
        // Opening the message list clears bob's new-trade flag.
        assertFalse(bob.newTrade);

        as(alice);
        // alice's sales tab changes only after a pull-to-refresh.
        pull(sales);
        waitUntil(() -> "已确认收货".equals(text(row(sales, 0), R.id.buyer_item_status_content_text)));
        TradeMsgActivity aliceMsgs = Robolectric.buildActivity(TradeMsgActivity.class).setup().get();
        ListView alices = aliceMsgs.findViewById(R.id.list);
        waitUntil(() -> rows(alices).getCount() == 2);
        assertEquals("bob已收到您的连衣裙,确认收货", text(row(alices, 0), R.id.trade_msg_item_content1_text));
        row(alices, 0).performClick();
        // Both of alice's messages open the seller tab, ParamType 2.
        assertEquals(2, next(aliceMsgs).getIntExtra("ParamType", 0));
        assertTrue(text(row(alices, 1), R.id.trade_msg_item_content1_text).endsWith("亲发货后就去我是卖家通知买家吧！"));
        row(alices, 1).performClick();
        assertEquals(2, next(aliceMsgs).getIntExtra("ParamType", 0));
    }

    @Test
    public void aMessageOfAnyOtherActionOpensItsItemOffTheMainThread() {
        Store.User alice = store.addUser("alice"), bob = store.addUser("bob");
        Store.Purchase p = sold(alice, bob);
        as(bob);
        // A message with any other action opens its item after an order lookup that is held off
        // the click.
        store.tradeMsg("bob", store.orders.get(p.guid), "快来看看吧", "alice上新了,");
        TradeMsgActivity msgs = Robolectric.buildActivity(TradeMsgActivity.class).setup().get();
        ListView list = msgs.findViewById(R.id.list);
        waitUntil(() -> rows(list).getCount() == 2);
        holdNetwork("/order/info/");
        row(list, 0).performClick();
        awaitHeldRequest();
        releaseNetwork();
        waitUntil(() -> shadowOf(msgs).peekNextStartedActivity() != null);
        assertTrue(next(msgs).getStringExtra("itemInfoJson").contains(p.guid));
    }

    @Test
    public void aFailedLoadKeepsTheRowsAndItsPageComesNext() {
        Store.User alice = store.addUser("alice"), bob = store.addUser("bob");
        Store.Purchase p = sold(alice, bob);
        // Ten added messages and the one already there for the purchase make 11, one more than the
        // first page.
        for (int i = 1; i <= 10; i++) store.tradeMsg("bob", store.orders.get(p.guid), "发货", "第" + i + "条,");
        as(bob);
        TradeMsgActivity msgs = Robolectric.buildActivity(TradeMsgActivity.class).setup().get();
        ListView list = msgs.findViewById(R.id.list);
        waitUntil(() -> rows(list).getCount() == 10);

        failNetwork("/trade/msg/");
        // The failed load-more must keep 10 rows, and the retry must bring the same page, ending
        // at 11.
        loadMore(list);
        failNetwork(null);
        loadMore(list);
        waitUntil(() -> rows(list).getCount() == 11);
        // The oldest message, at index 10, comes last.
        assertTrue(text(row(list, 10), R.id.trade_msg_item_content1_text).endsWith("请去卖家主页与她联系吧！"));

        failNetwork("/trade/msg/");
        // A failed refresh must restore the header arrow and keep all 11 rows.
        pull(list);
        waitUntil(() -> msgs.findViewById(R.id.xlistview_header_arrow).getVisibility() == View.VISIBLE);
        assertEquals(11, rows(list).getCount());
    }

    @Test
    public void aRefundIsRequestedAndAgreedAndTheCoinsGoBack() {
        Store.User alice = store.addUser("alice"), bob = store.addUser("bob");
        Store.Purchase p = sold(alice, bob);
        int bobCoins = bob.coin;

        as(bob);
        ListView buys = tab(1, 1);
        row(buys, 0).findViewById(R.id.buyer_item_item_btn_2_layout).performClick();
        // Requesting a refund moves the purchase to status 3 and marks button 2 as requested.
        press(dialog("申请退款"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, p.status);
        assertEquals("已申请", text(row(buys, 0), R.id.buyer_item_btn_2_text));

        as(alice);
        ListView sales = tab(2, 1);
        assertEquals("申请退款", text(row(sales, 0), R.id.buyer_item_status_content_text));
        row(sales, 0).findViewById(R.id.buyer_item_item_btn_1_layout).performClick();
        // Agreeing to the refund closes the purchase at 5, returns bob's 30 coins and hides the
        // seller's action button.
        press(dialog("确认退款"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(5, p.status);
        assertEquals(bobCoins + 30, bob.coin);
        assertEquals(View.INVISIBLE, row(sales, 0).findViewById(R.id.buyer_item_item_btn_1_layout).getVisibility());
        assertEquals("确认退款", store.tradeMsgs.get(store.tradeMsgs.size() - 1).action);
    }

    @Test
    public void aCancelledDialogChangesNothingAndADisputeEndsTheActions() {
        Store.User alice = store.addUser("alice"), bob = store.addUser("bob");
        Store.Purchase p = sold(alice, bob);
        // Status 3 is set directly so the seller's tab offers the dispute button.
        p.status = 3;
        as(alice);
        ListView sales = tab(2, 1);
        row(sales, 0).findViewById(R.id.buyer_item_item_btn_2_layout).performClick();
        // The negative button must leave the status as it was.
        press(dialog("争议申诉"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, p.status);
        row(sales, 0).findViewById(R.id.buyer_item_item_btn_2_layout).performClick();
        press(dialog("争议申诉"), DialogInterface.BUTTON_POSITIVE);
        // Confirming the dispute moves the purchase to status 4.
        assertEquals(4, p.status);
        assertEquals("争议申诉", text(row(sales, 0), R.id.buyer_item_status_content_text));
        assertEquals("申请争议处理", store.tradeMsgs.get(store.tradeMsgs.size() - 1).action);
    }

    @Test
    public void aRecycledRowShowsOnlyItsOwnTags() {
        Store.User alice = store.addUser("alice"), bob = store.addUser("bob");
        sold(alice, bob);
        // sold runs a second time here and only that newer order loses its tags, so row 0 has none
        // and row 1 is tagged.
        store.orders.get(sold(alice, bob).guid).tags.clear();
        for (Store.User u : new Store.User[] {bob, alice}) {
            as(u);
            ListView list = tab(u == bob ? 1 : 2, 2);
            View tagged = row(list, 1);
            assertEquals(View.VISIBLE, tagged.findViewById(R.id.waterfall_item_tag1_layout).getVisibility());
            // Drawing untagged row 0 into the tagged row's view must hide the tag layout left over
            // from row 1.
            View reused = rows(list).getView(0, tagged, list);
            assertEquals(View.GONE, reused.findViewById(R.id.waterfall_item_tag1_layout).getVisibility());
        }
    }

    @Test
    public void aPageThatFailedToLoadComesWithTheNextTry() {
        Store.User alice = store.addUser("alice"), bob = store.addUser("bob");
        // Eleven sales are one more than the 10-row first page, on both tabs.
        for (int i = 0; i < 11; i++) sold(alice, bob);
        for (Store.User u : new Store.User[] {bob, alice}) {
            as(u);
            ListView list = tab(u == bob ? 1 : 2, 10);
            failNetwork(u == bob ? "/buyer/buyed/" : "/seller/selled/");
            loadMore(list);
            failNetwork(null);
            loadMore(list);
            assertEquals(11, rows(list).getCount());
        }
    }

    @Test
    public void aStatusChangeOutOfOrderOrByTheOtherSideIsRefused() {
        Store.User alice = store.addUser("alice"), bob = store.addUser("bob");
        Store.Purchase p = sold(alice, bob);
        as(alice);
        String session = Preferences.getInstance().getSession();
        // At status 0 the seller can neither refund nor make the buyer-side call.
        assertFalse(HttpRun.sellerRefund("alice", session, p.guid, p.payGuid));
        assertFalse(HttpRun.buyerPay("alice", session, p.guid, p.payGuid));
        ListView sales = tab(2, 1);
        // At status 0 the seller's second button has no action.
        assertFalse(row(sales, 0).findViewById(R.id.buyer_item_item_btn_2_layout).hasOnClickListeners());
        assertEquals(0, p.status);
        as(bob);
        // The buyer cannot make this call before shipment either.
        assertFalse(HttpRun.buyerPay("bob", Preferences.getInstance().getSession(), p.guid, p.payGuid));
        assertEquals(0, p.status);
    }

    @Test
    public void aSecondRatingIsRefused() {
        Store.User alice = store.addUser("alice"), bob = store.addUser("bob");
        Store.Purchase p = sold(alice, bob);
        p.status = 2;
        as(bob);
        Intent toRate = new Intent().putExtra("ParamOrderGuid", p.guid).putExtra("ParamPayGuid", p.payGuid)
                .putExtra("ParamBuyInfoIndex", 0);
        // The first rating goes straight through HttpRun, so the screen's attempt is the second
        // one.
        assertTrue(HttpRun.sellerComment("bob", Preferences.getInstance().getSession(), p.guid, p.payGuid, "好", 5));
        SellerCommentActivity rate = start(SellerCommentActivity.class, toRate);
        ((EditText) rate.findViewById(R.id.seller_comment_edit)).setText("再评一次");
        rate.findViewById(R.id.seller_comment_send_btn).performClick();
        assertEquals("评价失败,请稍后重试", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(rate).getResultIntent());
        // Only the first rating's star is counted.
        assertEquals(1, store.numStars("alice"));
    }

    @Test
    public void pastTheDeadlineAnUnshippedPurchaseClosesAndAShippedOneIsReceived() {
        Store.User alice = store.addUser("alice"), bob = store.addUser("bob");
        Store.Purchase open = sold(alice, bob), shipped = sold(alice, bob);
        shipped.status = 1;
        int aliceCoins = alice.coin, bobCoins = bob.coin;
        // Moves the Store clock eight days, one past the 7-day deadline.
        store.advance(8 * 86400L);
        as(bob);
        ListView buys = tab(1, 2);
        // Rows come newest first: the shipped purchase is received and the open one is closed.
        assertEquals("已确认收货", text(row(buys, 0), R.id.buyer_item_status_content_text));
        assertEquals("已关闭", text(row(buys, 1), R.id.buyer_item_status_content_text));
        assertEquals(5, open.status);
        // alice is paid 30 for the shipped purchase and bob gets back 30 for the unshipped one.
        assertEquals(aliceCoins + 30, alice.coin);
        assertEquals(bobCoins + 30, bob.coin);
    }
}
