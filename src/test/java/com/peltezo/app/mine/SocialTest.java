/*
 * Robolectric tests for the Friends tab (the fans and follow lists, follow toggling, search and
 * refresh) and for finding friends from phone contacts or a sign-in service's friend list. Users
 * and follow sets are seeded in the test server's store, and the tests then check the lists,
 * button drawables and dialogs against those sets. friends() builds a main screen and waits until
 * both Friends lists hold the expected counts. found() builds the intent that the find-friends
 * screen reads. Contacts is a content provider registered under the contacts authority; it returns
 * the rows that contact() inserts.
 */
package com.peltezo.app.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peltezo.app.AccountActivity;
import com.peltezo.app.AppTest;
import com.peltezo.app.MainActivity;
import com.peltezo.app.R;
import com.peltezo.app.data.Preferences;
import com.peltezo.app.mine.verify.FindFriendActivity;
import com.peltezo.app.mine.verify.VerifyActivity;
import com.peltezo.server.Store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J29 (Friends tab) and J31 (find friends from contacts or Sina). */
public class SocialTest extends AppTest {

    @Test
    public void followingBackAFanShowsInBothListsAndInSearch() {
        Store.User alice = loggedIn("alice");
        // bob follows alice, so he appears in alice's fans list and not in her follow list.
        store.addUser("bob").follows.add("alice");
        store.addUser("carol");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tabbar_item_friends).performClick();
        idle(100);
        ListView fans = main.findViewById(R.id.firends_fans_list), follow = main.findViewById(R.id.firends_follow_list);
        waitUntil(() -> rows(fans).getCount() == 1);
        main.findViewById(R.id.firends_header_fans_layout).performClick();
        // Following a fan back makes the relation mutual, shown by the followed-each background.
        row(fans, 0).findViewById(R.id.firends_fans_item_follow).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("关注成功", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(alice.follows.contains("bob"));
        assertEquals(R.drawable.button_relation_followed_each, bg(row(fans, 0).findViewById(R.id.firends_fans_item_follow)));

        alice.follows.add("carol"); // followed from carol's home page
        main.findViewById(R.id.firends_header_follow_layout).performClick();
        // carol was added to the store only, so a pull refresh is needed before the follow list
        // shows her.
        pull(follow);
        waitUntil(() -> rows(follow).getCount() == 2);
        assertEquals("bob", text(row(follow, 0), R.id.firends_follow_item_id_text));
        assertEquals(R.drawable.button_relation_followed_each, bg(row(follow, 0).findViewById(R.id.firends_follow_item_follow)));
        // bob follows back and gets the mutual drawable; carol does not follow alice, so her row
        // shows the one-way drawable.
        assertEquals(R.drawable.button_relation_followed, bg(row(follow, 1).findViewById(R.id.firends_follow_item_follow)));

        ((EditText) main.findViewById(R.id.found_search_text)).setText("BO");
        main.findViewById(R.id.find_friend_search).performClick();
        // "BO" finds "bob", so matching ignores case; the results replace the rows of the follow
        // list view and are checked straight after the click, with no wait.
        assertEquals(1, rows(follow).getCount());
        assertEquals(R.drawable.button_relation_followed_each, bg(row(follow, 0).findViewById(R.id.firends_follow_item_follow)));
        row(follow, 0).performClick();
        // Tapping a row opens that user's home page with the user ID as the userID extra.
        Intent home = next(main);
        assertEquals(MyHomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("bob", home.getStringExtra("userID"));
    }

    @Test
    public void friendsAndMineTabsNeedASession() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int tab : new int[] {R.id.tabbar_item_friends, R.id.tabbar_item_mine}) {
            main.findViewById(tab).performClick();
            // With no session, each tab click shows a toast and starts AccountActivity instead of
            // switching tabs.
            assertEquals("登录之后才可使用", ShadowToast.getTextOfLatestToast());
            assertEquals(AccountActivity.class.getName(), next(main).getComponent().getClassName());
        }
        idle(500);
        // Even after idling, no fragment with either tag was added, so neither tab was ever shown.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("Firends"));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("Mine"));
    }

    @Test
    public void anEmptySearchAsksForAName() {
        loggedIn("alice").follows.add(store.addUser("bob").id);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tabbar_item_friends).performClick();
        idle(100);
        ListView follow = main.findViewById(R.id.firends_follow_list);
        waitUntil(() -> rows(follow).getCount() == 1);
        // Clicking search with an empty field only shows the toast; the follow list keeps bob.
        main.findViewById(R.id.find_friend_search).performClick();
        assertEquals("请输入闺蜜用户名", ShadowToast.getTextOfLatestToast());
        assertEquals("bob", text(row(follow, 0), R.id.firends_follow_item_id_text));
    }

    @Test
    public void unfollowingAFanRemovesThemFromTheFollowList() {
        Store.User alice = loggedIn("alice");
        store.addUser("bob").follows.add("alice");
        // alice and bob follow each other, so bob is in both lists.
        alice.follows.add("bob");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tabbar_item_friends).performClick();
        idle(100);
        ListView fans = main.findViewById(R.id.firends_fans_list), follow = main.findViewById(R.id.firends_follow_list);
        waitUntil(() -> rows(fans).getCount() == 1 && rows(follow).getCount() == 1);
        main.findViewById(R.id.firends_header_fans_layout).performClick();
        // On a mutual fan the same button unfollows, shows a dialog, and removes bob from the
        // follow list.
        row(fans, 0).findViewById(R.id.firends_fans_item_follow).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("取消关注", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(alice.follows.contains("bob"));
        assertEquals(0, rows(follow).getCount());
        // The fan row goes back to the plain follow selector.
        assertEquals(R.drawable.friends_follow_btn_selector, bg(row(fans, 0).findViewById(R.id.firends_fans_item_follow)));
    }

    /** The Friends tab of a new main screen, once both lists have loaded. */
    private static MainActivity friends(int follows, int fans) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tabbar_item_friends).performClick();
        idle(100);
        ListView fansList = main.findViewById(R.id.firends_fans_list), follow = main.findViewById(R.id.firends_follow_list);
        // Both counts must match at the same time before the screen is returned.
        waitUntil(() -> rows(follow).getCount() == follows && rows(fansList).getCount() == fans);
        return main;
    }

    @Test
    public void followChangesWaitOffTheMainThreadAndOutlastTheTabs() {
        Store.User alice = loggedIn("alice");
        alice.follows.add(store.addUser("bob").id);
        store.addUser("carol").follows.add("alice");
        MainActivity main = friends(1, 1);
        ListView fans = main.findViewById(R.id.firends_fans_list), follow = main.findViewById(R.id.firends_follow_list);
        // Holding the follow path proves the unfollow request runs off the main thread; the row
        // goes only after release.
        holdNetwork("/user/follow/");
        row(follow, 0).findViewById(R.id.firends_follow_item_follow).performClick();
        awaitHeldRequest();
        releaseNetwork();
        waitUntil(() -> rows(follow).getCount() == 0);
        assertFalse(alice.follows.contains("bob"));

        main.findViewById(R.id.firends_header_fans_layout).performClick();
        row(fans, 0).findViewById(R.id.firends_fans_item_follow).performClick();
        // Following a fan from the fans tab updates the follow list while that tab is shown.
        waitUntil(() -> alice.follows.contains("carol") && rows(follow).getCount() == 1);
        main.findViewById(R.id.firends_header_follow_layout).performClick();
        // Switching back to the follow tab neither reloads nor loses the row: carol is still the
        // only row.
        assertEquals(1, rows(follow).getCount());
        assertEquals("carol", text(row(follow, 0), R.id.firends_follow_item_id_text));
    }

    @Test
    public void clearingTheSearchBringsBackTheFollowListAfterTwoSearches() {
        Store.User alice = loggedIn("alice");
        alice.follows.addAll(Arrays.asList(store.addUser("bob").id, store.addUser("dan").id));
        store.addUser("carol");
        MainActivity main = friends(2, 0);
        ListView follow = main.findViewById(R.id.firends_follow_list);
        EditText search = main.findViewById(R.id.found_search_text);
        // Two searches in a row: "BO" then "CA"; the second finds carol, whom alice does not
        // follow, so search is not limited to her follow list.
        for (String name : new String[] {"BO", "CA"}) {
            search.setText(name);
            main.findViewById(R.id.find_friend_search).performClick();
        }
        assertEquals("carol", text(row(follow, 0), R.id.firends_follow_item_id_text));
        // Clearing the text alone, with no search click, restores the follow list in its original
        // order, bob then dan.
        search.setText("");
        assertEquals(2, rows(follow).getCount());
        assertEquals("bob", text(row(follow, 0), R.id.firends_follow_item_id_text));
        assertEquals("dan", text(row(follow, 1), R.id.firends_follow_item_id_text));
    }

    @Test
    public void aFailedRefreshStopsTheHeader() {
        loggedIn("alice").follows.add(store.addUser("bob").id);
        MainActivity main = friends(1, 0);
        ListView follow = main.findViewById(R.id.firends_follow_list);
        TextView hint = follow.findViewById(R.id.xlistview_header_hint_textview);
        // The refresh below then fails because the server cannot be reached.
        server.stop();
        pull(follow);
        // The header shows its loading text as soon as the list is pulled.
        assertEquals("正在加载...", hint.getText().toString());
        // After the failure the header returns to its pull text and the existing bob row stays.
        waitUntil(() -> "下拉刷新".equals(hint.getText().toString()));
        assertEquals("bob", text(row(follow, 0), R.id.firends_follow_item_id_text));
    }

    @Test
    public void aRegisteredContactIsFoundFollowedAndUnfollowed() {
        Store.User alice = loggedIn("alice");
        store.addUser("carol").phone = "13800000001";
        // Registers the in-memory provider under the contacts authority, so contact queries made
        // by the app reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        contact("Carol", "138-0000-0001");
        // Numbers are stored with dashes or spaces to check how the verify screen passes them on.
        contact("Nobody", "139 0000 0000");
        VerifyActivity verify = Robolectric.buildActivity(VerifyActivity.class).setup().get();
        verify.findViewById(R.id.verify_add_phone_layout).performClick();
        Intent found = next(verify);
        // The numbers reach the find screen with the separators removed, in insertion order:
        // "138-0000-0001" becomes "13800000001" and "139 0000 0000" becomes "13900000000".
        assertEquals(Arrays.asList("13800000001", "13900000000"), found.getStringArrayListExtra("ParamFindArray"));

        FindFriendActivity find = start(FindFriendActivity.class, found);
        ListView list = find.findViewById(R.id.item_discuss_list);
        // Only carol's number belongs to a user in the store, so one row of the two numbers
        // appears.
        waitUntil(() -> rows(list).getCount() == 1);
        assertEquals("carol", text(row(list, 0), R.id.find_friend_id_text));
        // The second line joins a source label with the contact's own name, here "Carol".
        assertEquals("手机联系人：Carol", text(row(list, 0), R.id.find_friend_id_map_text));
        ImageView btn = row(list, 0).findViewById(R.id.find_friend_follow_btn);
        btn.performClick();
        // The same button follows, then unfollows, and its image tracks each change once the
        // request returns.
        waitUntil(() -> src(btn) == R.drawable.button_relation_followed);
        assertTrue(alice.follows.contains("carol"));
        btn.performClick();
        waitUntil(() -> src(btn) == R.drawable.button_relation_follow);
        assertFalse(alice.follows.contains("carol"));
    }

    @Test
    public void aFoundFriendsFollowAndProfileWaitOffTheMainThread() {
        Store.User alice = loggedIn("alice");
        store.addUser("carol").socialUid.put("sina", "uid-carol");
        // Type 2 marks the finds as sign-in service user IDs, which are matched against each
        // user's socialUid entry for "sina".
        FindFriendActivity find = start(FindFriendActivity.class, found(2, "uid-carol"));
        ListView list = find.findViewById(R.id.item_discuss_list);
        waitUntil(() -> rows(list).getCount() == 1);
        View row = row(list, 0);
        ImageView btn = row.findViewById(R.id.find_friend_follow_btn);
        holdNetwork("/user/follow/");
        btn.performClick();
        awaitHeldRequest();
        releaseNetwork();
        waitUntil(() -> src(btn) == R.drawable.button_relation_followed);
        assertTrue(alice.follows.contains("carol"));

        // Opening the profile first fetches the user on this path; the home screen starts only
        // after release.
        holdNetwork("/user/carol");
        row.performClick();
        awaitHeldRequest();
        releaseNetwork();
        waitUntil(() -> shadowOf(find).peekNextStartedActivity() != null);
        assertEquals("carol", next(find).getStringExtra("userID"));
    }

    @Test
    public void aRecycledFindRowShowsItsOwnFollowButton() {
        Store.User alice = loggedIn("alice");
        alice.phone = "13800000000";
        store.addUser("carol").phone = "13800000001";
        store.addUser("dave").phone = "13800000002";
        alice.follows.add("dave");
        // Type 1 marks the finds as phone numbers: alice's own, carol's (not followed) and dave's
        // (followed).
        FindFriendActivity find = start(FindFriendActivity.class, found(1, "13800000000", "13800000001", "13800000002"));
        ListView list = find.findViewById(R.id.item_discuss_list);
        waitUntil(() -> rows(list).getCount() == 3);
        View self = rows(list).getView(0, null, list), followed = rows(list).getView(2, null, list);
        // The row for alice herself hides the follow button.
        assertEquals(View.GONE, self.findViewById(R.id.find_friend_follow_btn).getVisibility());
        for (View recycled : new View[] {self, followed}) {
            // Row 1 (carol) built into recycled views from the self row (hidden button) and the
            // followed row (followed image) must still show a visible button with the follow
            // image, so each row sets both on its own.
            ImageView btn = rows(list).getView(1, recycled, list).findViewById(R.id.find_friend_follow_btn);
            assertEquals(View.VISIBLE, btn.getVisibility());
            assertEquals(R.drawable.button_relation_follow, src(btn));
        }
    }

    /** FindFriendActivity's intent as VerifyActivity sends it, each name being its find string. */
    private static Intent found(int type, String... finds) {
        // One list serves as both the finds and the names extras.
        ArrayList<String> l = new ArrayList<>(Arrays.asList(finds));
        return new Intent().putExtra("ParamFindType", type)
                .putStringArrayListExtra("ParamFindArray", l).putStringArrayListExtra("ParamNameArray", l);
    }

    @Test
    public void sinaFriendsComeFromTheSignInFriendList() {
        loggedIn("alice");
        Preferences.getInstance().setSinaName("alice_weibo");
        VerifyActivity verify = Robolectric.buildActivity(VerifyActivity.class).setup().get();
        verify.findViewById(R.id.verify_add_sina_layout).performClick();
        // With only a sina name set, the sina entry ends with the no-friends toast and opens no
        // list.
        waitUntil(() -> "您暂时没有好友".equals(ShadowToast.getTextOfLatestToast()));

        // a friend list as VerifyActivity sends it when the sign-in service lists friends
        store.addUser("dave").socialUid.put("sina", "uid-dave");
        // "uid-x" belongs to no user, so only dave is listed; his label comes from the name at the
        // same index, "Dave".
        Intent found = new Intent(verify, FindFriendActivity.class).putExtra("ParamFindType", 2)
                .putStringArrayListExtra("ParamFindArray", new ArrayList<>(Arrays.asList("uid-x", "uid-dave")))
                .putStringArrayListExtra("ParamNameArray", new ArrayList<>(Arrays.asList("X", "Dave")));
        FindFriendActivity find = start(FindFriendActivity.class, found);
        ListView list = find.findViewById(R.id.item_discuss_list);
        waitUntil(() -> rows(list).getCount() == 1);
        assertEquals("dave", text(row(list, 0), R.id.find_friend_id_text));
        assertEquals("新浪微博好友：Dave", text(row(list, 0), R.id.find_friend_id_map_text));
    }

    private static void contact(String name, String number) {
        ContentValues v = new ContentValues();
        v.put(Phone.DISPLAY_NAME, name);
        v.put(Phone.NUMBER, number);
        // The insert reaches Contacts only after a test has registered it under the contacts
        // authority.
        RuntimeEnvironment.getApplication().getContentResolver().insert(Phone.CONTENT_URI, v);
    }

    /** The phone's contacts in tests: rows inserted through the content resolver are queried back. */
    public static class Contacts extends ContentProvider {
        /**
         * Rows kept in insertion order for the provider's lifetime, and queried back in that
         * order.
         */
        private final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Returns the given URI, not a per-row URI.
            rows.add(values);
            return uri;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // uri, selection, args and order are ignored: every stored row is returned, with each
            // projected column looked up by key and null where a row lacks it.
            MatrixCursor c = new MatrixCursor(projection);
            for (ContentValues v : rows) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++) row[i] = v.get(projection[i]);
                c.addRow(row);
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Tests only insert and query, so nothing is removed or changed.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    static int bg(View v) {
        // Reads, through the Robolectric shadow, the resource ID the background drawable was
        // created from, so tests can compare it with R.drawable IDs.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

}
