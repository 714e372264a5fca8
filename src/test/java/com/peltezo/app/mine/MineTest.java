/*
 * Robolectric tests for the chat screens, the Mine tab, the list of replies to the user's
 * comments, and logging out, all run against the local test server whose in-memory store the tests
 * seed directly. Each test first signs a user in through signIn, which writes profile and session
 * values into the shared Preferences instance. It then builds activities, clicks their views and
 * polls with waitUntil until asynchronous loads change list rows or visibility. The hold and fail
 * helpers on network paths let a test inspect the screen while a request is blocked or after it
 * has failed.
 */
package com.peltezo.app.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.peltezo.app.AccountActivity;
import com.peltezo.app.AppTest;
import com.peltezo.app.MainActivity;
import com.peltezo.app.Network.HttpRun;
import com.peltezo.app.R;
import com.peltezo.app.data.Preferences;
import com.peltezo.app.item.ItemInfoActivity;
import com.peltezo.server.Server;
import com.peltezo.server.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


/** J30 (chat), J32 (the Mine tab), J40 (replies to my comments) and J7 (log out). */
public class MineTest extends AppTest {

    /** Signs u in on this device, with what a login copies from the profile. */
    private Store.User signIn(Store.User u) {
        Preferences p = Preferences.getInstance();
        p.setUserID(u.id);
        // The session comes from the store's own login, so later requests carry one the test
        // server accepts; the logout test reads this same value back from u.session.
        p.setSession(store.login(u));
        p.setCoin(u.coin);
        p.setSex(u.sex);
        // City and area are joined with no separator, e.g. "北京市" + "海淀区" gives "北京市海淀区", which is
        // the exact text the Mine-tab test expects.
        p.setAddress(u.location.city + u.location.area);
        return u;
    }

    private MainActivity mineTab(ActivityController<MainActivity> c) {
        // setup() runs the whole create/start/resume sequence before the tab click, so the tab bar
        // exists when it is clicked.
        MainActivity main = c.setup().get();
        main.findViewById(R.id.tabbar_item_mine).performClick();
        // Lets the fragment switch settle, so the Mine tab's views can be found on main right
        // after this returns.
        idle(100);
        return main;
    }

    /**
     * Adds the message straight to the store, bypassing the app, as if another device had sent it;
     * time decides its place in a conversation.
     */
    private Store.Message message(String from, String to, String text, long time) {
        Store.Message m = new Store.Message();
        m.from = from;
        m.to = to;
        m.message = text;
        m.time = time;
        store.messages.add(m);
        return m;
    }

    @Test
    public void aMessageSentAppearsOnTheOtherSideAndLightsItsDot() {
        signIn(store.addUser("alice"));
        Store.User bob = store.addUser("bob");
        // The ChatID extra names the peer, so this screen is alice's conversation with bob.
        ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("ChatID", "bob"));
        ChatActivity chat = c.setup().get();
        ((EditText) chat.findViewById(R.id.chat_msg_edit)).setText("你好");
        chat.findViewById(R.id.chat_send_btn).performClick();
        ListView sent = chat.findViewById(R.id.list);
        waitUntil(() -> rows(sent).getCount() == 1);
        assertEquals("你好", text(row(sent, 0), R.id.chat_right_message_text));
        c.pause().stop().destroy();

        // The same device is now re-signed as bob, so the next screens load bob's unread state
        // from the server.
        signIn(bob);
        MainActivity main = mineTab(Robolectric.buildActivity(MainActivity.class));
        View dot = main.findViewById(R.id.mine_red_dot_private_msg);
        waitUntil(() -> dot.getVisibility() == View.VISIBLE);
        main.findViewById(R.id.mine_chat_list_layout).performClick();
        // Checked with no wait: the dot is hidden by the click itself, before the chat list has
        // loaded.
        assertEquals(View.INVISIBLE, dot.getVisibility());
        ChatListActivity chats = next(main, ChatListActivity.class);
        ListView list = chats.findViewById(R.id.list);
        waitUntil(() -> rows(list).getCount() == 1);
        assertEquals("alice", text(row(list, 0), R.id.trade_msg_item_id_text));
        assertEquals("你好", text(row(list, 0), R.id.trade_msg_item_content_text));
        row(list, 0).performClick();
        ChatActivity bobChat = next(chats, ChatActivity.class);
        ListView got = bobChat.findViewById(R.id.list);
        waitUntil(() -> rows(got).getCount() == 1);
        assertEquals("你好", text(row(got, 0), R.id.chat_left_message_text));
        // Opening the conversation as bob marked alice's message as read in the store.
        assertTrue(store.messages.get(0).read);

        // One past now, so it sorts after the first message and is new to the open chat.
        message("alice", "bob", "在吗", store.now() + 1);
        waitUntil(() -> rows(got).getCount() == 2); // the ten-second refresh
        assertEquals("在吗", text(row(got, 1), R.id.chat_left_message_text));
    }

    @Test
    public void olderMessagesComeByPullingDown() {
        signIn(store.addUser("alice"));
        store.addUser("bob");
        long t = store.now();
        // Even i goes from bob to alice and odd i from alice to bob, with times t+i; e.g. m0 is
        // bob's (left side for alice) and m1 is alice's (right side).
        for (int i = 0; i < 12; i++) message(i % 2 == 0 ? "bob" : "alice", i % 2 == 0 ? "alice" : "bob", "m" + i, t + i);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("ChatID", "bob")).setup().get();
        ListView list = chat.findViewById(R.id.list);
        // The first page holds the newest ten, m2..m11, oldest at the top, so row 0 is m2.
        waitUntil(() -> rows(list).getCount() == 10);
        assertEquals("m2", text(row(list, 0), R.id.chat_left_message_text));
        pull(list);
        // Pulling prepends the two older messages, so m0 and m1 become rows 0 and 1.
        waitUntil(() -> rows(list).getCount() == 12);
        assertEquals("m0", text(row(list, 0), R.id.chat_left_message_text));
        assertEquals("m1", text(row(list, 1), R.id.chat_right_message_text));
    }

    @Test
    public void theChatOpensAndSendsWhileItsRequestsWaitOffTheMainThread() {
        signIn(store.addUser("alice"));
        store.addUser("bob");
        message("bob", "alice", "在吗", store.now());
        // From here every request on this path blocks until releaseNetwork, so the assertions
        // below see the screen while the load is still pending.
        holdNetwork("/user/msg/");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("ChatID", "bob")).setup().get();
        awaitHeldRequest();
        ListView list = chat.findViewById(R.id.list);
        // setup() has returned and the list is still empty, so the first page was not fetched on
        // the main thread.
        assertEquals(0, rows(list).getCount());
        releaseNetwork();
        waitUntil(() -> rows(list).getCount() == 1);

        EditText edit = chat.findViewById(R.id.chat_msg_edit);
        edit.setText("你好");
        holdNetwork("/user/msg/");
        chat.findViewById(R.id.chat_send_btn).performClick();
        awaitHeldRequest();
        // The typed text stays while the send is pending and is cleared only once it succeeds
        // (checked after the second row arrives).
        assertEquals("你好", edit.getText().toString());
        releaseNetwork();
        waitUntil(() -> rows(list).getCount() == 2);
        assertEquals("", edit.getText().toString());
    }

    @Test
    public void aPageThatFailedToLoadComesWithTheNextTry() {
        signIn(store.addUser("alice"));
        store.addUser("bob");
        long t = store.now();
        for (int i = 0; i < 12; i++) message("bob", "alice", "m" + i, t + i);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("ChatID", "bob")).setup().get();
        ListView messages = chat.findViewById(R.id.list);
        waitUntil(() -> rows(messages).getCount() == 10);
        // The header's resting hint, kept so the failed refresh can be seen to stop and return to
        // it.
        String idle = text(chat, R.id.xlistview_header_hint_textview);
        failNetwork("/user/msg/");
        pull(messages);
        waitUntil(() -> idle.equals(text(chat, R.id.xlistview_header_hint_textview)));
        // A null path ends the forced failure, so the retry below reaches the store.
        failNetwork(null);
        pull(messages);
        waitUntil(() -> rows(messages).getCount() == 12);

        for (int i = 0; i < 11; i++) {
            store.addUser("u" + i);
            // Times start at t+20, after bob's twelve messages; each of the eleven users also
            // leaves alice a notice.
            message("u" + i, "alice", "c" + i, t + 20 + i);
            Store.Notice n = new Store.Notice();
            n.to = "alice";
            n.from = "u" + i;
            n.message = "r" + i;
            n.guid = "g" + i;
            store.notices.add(n);
        }
        ChatListActivity chats = Robolectric.buildActivity(ChatListActivity.class).setup().get();
        MineDiscussActivity discuss = Robolectric.buildActivity(MineDiscussActivity.class).setup().get();
        // The chat list has 12 conversations (bob plus u0..u10) and the replies list has 11
        // notices; each first shows a page of 10.
        ListView[] lists = {chats.findViewById(R.id.list), discuss.findViewById(R.id.list)};
        String[] paths = {"/user/msg_list/", "/user/replycomment/"};
        for (int i = 0; i < 2; i++) {
            ListView list = lists[i];
            waitUntil(() -> rows(list).getCount() == 10);
            failNetwork(paths[i]);
            loadMore(list);
            failNetwork(null);
            loadMore(list);
            // The failed loadMore adds nothing and the retry fetches the rest: 12 rows for the
            // chat list (i = 0) and 11 for the replies list (i = 1).
            assertEquals(12 - i, rows(list).getCount());
        }
    }

    @Test
    public void mineShowsTheAccountAndTheDotsOfWhatIsUnread() {
        Store.User alice = store.addUser("alice");
        alice.sex = "Male";
        alice.location.city = "北京市";
        alice.location.area = "海淀区";
        signIn(alice);
        // Set after signIn, which copies no trade flag, so the trade dot can only come from what
        // the server reports.
        alice.newTrade = true;
        Store.Notice n = new Store.Notice();
        n.to = "alice";
        n.from = "sam";
        n.message = "包邮";
        n.guid = "g1";
        store.notices.add(n);
        MainActivity main = mineTab(Robolectric.buildActivity(MainActivity.class));
        assertEquals("alice", ((TextView) main.findViewById(R.id.mine_id_text)).getText().toString());
        assertEquals(String.valueOf(alice.coin), ((TextView) main.findViewById(R.id.mine_coin_text)).getText().toString());
        assertEquals("北京市海淀区", ((TextView) main.findViewById(R.id.mine_address_text)).getText().toString());
        // sex "Male" selects the male image for my_home_sex_img.
        assertEquals(R.drawable.img_me_male, src((ImageView) main.findViewById(R.id.my_home_sex_img)));
        // The comment dot is lit by the unread notice; the trade dot by newTrade; the private dot
        // stays hidden because alice has no messages.
        waitUntil(() -> main.findViewById(R.id.mine_red_dot_comment_msg).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.mine_red_dot_trade_msg).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.mine_red_dot_private_msg).getVisibility());
    }

    @Test
    public void aReplyToMyCommentIsListedAndOpensTheItem() {
        Store.User alice = signIn(store.addUser("alice"));
        Store.User sam = store.addUser("sam");
        Store.Order o = new Store.Order();
        o.guid = "g1";
        o.seller = "sam";
        o.category = "连衣裙";
        o.created = store.now();
        store.orders.put(o.guid, o);
        // alice comments on sam's order through the real request code, using the session signIn
        // stored on her user.
        assertTrue(HttpRun.sendOrderDiscuss("g1", "alice", alice.session, "包邮吗"));
        // sam's reply needs a session of his own, taken from a fresh store login.
        assertTrue(HttpRun.sendOrderDiscussReply("g1", "sam", "alice", store.login(sam), "包邮"));

        MineDiscussActivity discuss = Robolectric.buildActivity(MineDiscussActivity.class).setup().get();
        ListView list = discuss.findViewById(R.id.list);
        waitUntil(() -> rows(list).getCount() == 1);
        assertEquals("sam", text(row(list, 0), R.id.trade_msg_item_id_text));
        assertEquals("包邮", text(row(list, 0), R.id.trade_msg_item_content_text));
        // Every notice addressed to alice is read once the list has loaded, so loading the list
        // marks them.
        assertTrue(store.notices.stream().allMatch(x -> !x.to.equals("alice") || x.read));
        holdNetwork("/order/info/");
        row(list, 0).performClick();
        awaitHeldRequest();
        releaseNetwork();
        // The item details load on a worker thread; the next activity starts only after the held
        // request is released.
        waitUntil(() -> shadowOf(discuss).peekNextStartedActivity() != null);
        Intent item = next(discuss);
        assertEquals(ItemInfoActivity.class.getName(), item.getComponent().getClassName());
        // The item opens with the order's JSON, which contains its guid.
        assertTrue(item.getStringExtra("itemInfoJson").contains("\"g1\""));
    }

    @Test
    public void loggingOutEndsTheSession() throws Exception {
        Store.User alice = signIn(store.addUser("alice"));
        String old = alice.session;
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class);
        MainActivity main = mineTab(c);
        main.findViewById(R.id.mine_logout).performClick();
        // A successful logout finishes the main screen.
        waitUntil(main::isFinishing);
        c.pause().stop().destroy();
        Intent next = next(main);
        assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("ParamIsToMain", false));
        assertEquals("登出成功", ShadowToast.getTextOfLatestToast());
        // Logging out clears the push alias and the stored user ID and session on the device.
        assertEquals("", JPushInterface.getAlias());
        assertEquals("", Preferences.getInstance().getUserID());
        assertEquals("", Preferences.getInstance().getSession());
        // On the server side the session is removed from the user, and the old value no longer
        // signs alice in.
        assertNull(alice.session);
        assertNull(HttpRun.loginByIDAndSession("alice", old));
    }

    @Test
    public void logoutWithoutTheServerKeepsTheLogin() throws Exception {
        signIn(store.addUser("alice"));
        MainActivity main = mineTab(Robolectric.buildActivity(MainActivity.class));
        // With the server down, the logout request fails.
        server.stop();
        main.findViewById(R.id.mine_logout).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("登出失败", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // A failed logout shows an error dialog, leaves the main screen open and keeps the stored
        // user ID.
        assertFalse(main.isFinishing());
        assertEquals("alice", Preferences.getInstance().getUserID());
        // Restarts on the default port and reassigns the shared server field, so a running server
        // is left for the tests that follow.
        server = Server.start(Server.DEFAULT_PORT);
    }
}
