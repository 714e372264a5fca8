/*
 * Runs Robolectric tests on the account screens under the Mine tab against the test server's
 * Store, and checks both what each screen shows and what the Store records. Each test logs a user
 * in with loggedIn and opens screens with start. Robolectric only records the activities a screen
 * starts, so a test reads the recorded intent, starts that activity itself and hands any result
 * back with receiveResult. Asynchronous work is awaited with waitUntil. holdNetwork,
 * awaitHeldRequest and releaseNetwork keep a request in flight, and failNetwork makes requests to
 * a path fail until it is called again with null.
 */
package com.peltezo.app.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.peltezo.app.AppTest;
import com.peltezo.app.Helper;
import com.peltezo.app.Network.HttpRun;
import com.peltezo.app.Network.HttpWork;
import com.peltezo.app.R;
import com.peltezo.app.custom_ui.UponRotateImageView;
import com.peltezo.app.data.Preferences;
import com.peltezo.app.mine.settings.HelperActivity;
import com.peltezo.app.mine.settings.AboutActivity;
import com.peltezo.app.mine.settings.FeedbackActivity;
import com.peltezo.app.mine.settings.RemindSettingsActivity;
import com.peltezo.app.mine.settings.SettingsActivity;
import com.peltezo.app.mine.verify.NameVerifyActivity;
import com.peltezo.app.mine.verify.PhoneVerifyActivity;
import com.peltezo.app.mine.verify.VerifyActivity;
import com.peltezo.app.mine.verify.VerifyUploadPhotoActivity;
import com.peltezo.server.Store;
import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J8-J10, J33, J36-J38, J41, J42: the account area under the Mine tab. */
public class AccountAreaTest extends AppTest {

    /**
     * Resolves a color resource to the same ARGB int that TextView.getCurrentTextColor reports, so
     * text color assertions compare like with like.
     */
    private static int color(int res) {
        return RuntimeEnvironment.getApplication().getResources().getColor(res);
    }

    /**
     * Writes a 640 by 400 JPEG into the app cache directory for the pickers to return; the
     * id-check test reads that 640 width back from the stored image.
     */
    private static File photo(String name) throws Exception {
        return jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), name), 640, 400);
    }

    /** Row {@code i} of an XListView (after its header), as its adapter draws it. */
    private static View row(Activity a, int i) {
        ListAdapter ad = ((android.widget.ListView) a.findViewById(R.id.list)).getAdapter();
        // Position 0 is the XListView header, so data row i sits at i + 1; passing no view to
        // recycle makes each call build a row of its own.
        return ad.getView(i + 1, null, null);
    }

    private static int angle(Activity a, int id) throws Exception {
        // The arrow's turn is kept only in the private field mAngle, so it is read by reflection;
        // the help test expects 0 for an open entry and 90 for a closed one.
        Field f = UponRotateImageView.class.getDeclaredField("mAngle");
        f.setAccessible(true);
        return f.getInt(a.findViewById(id));
    }

    @Test
    public void bindingAPhoneGrantsItsBadgeAndCoinsListedInTheHistoryAndLogsIn() throws Exception {
        Store.User u = loggedIn("amy");
        VerifyActivity verify = start(VerifyActivity.class, new Intent());
        // Clicking the phone row starts PhoneVerifyActivity for a result, and the test starts that
        // activity from the recorded intent.
        verify.findViewById(R.id.verify_phone_layout).performClick();
        IntentForResult req = shadowOf(verify).getNextStartedActivityForResult();
        PhoneVerifyActivity pv = start(PhoneVerifyActivity.class, req.intent);
        // A null code lets verification pass, unlike the "wrong" code in the next test; the dashes
        // and space are dropped, since the number is later stored as plain digits.
        verifyPhone(pv, "138-0000 1111", null);

        assertEquals("手机认证成功!", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(pv).getResultCode());
        // The result must be handed back by hand before VerifyActivity shows the bound number.
        shadowOf(verify).receiveResult(req.intent, Activity.RESULT_OK, null);
        assertEquals("13800001111", text(verify, R.id.verify_bind_phone_text));
        assertEquals("13800001111", u.phone);
        assertTrue(u.badges[Store.BADGE_PHONE]);
        // Logging in by phone with the MD5 of secret1 shows that the bound number now identifies
        // amy.
        assertEquals("amy", HttpRun.loginByPhone("13800001111", Helper.stringToMD5("secret1")).first);

        MyCoinsActivity coins = start(MyCoinsActivity.class, new Intent());
        // 110 is the registration reward plus 10 for the phone badge; the newest entry, the badge
        // award, comes first.
        waitUntil(() -> text(coins, R.id.my_coin_total_text).equals("110"));
        View award = row(coins, 0);
        assertEquals("获得勋章", text(award, R.id.trade_msg_item_content1_text));
        assertEquals("绑定手机", text(award, R.id.trade_msg_item_status_text));
        // The sign, a fullwidth plus, and the amount sit in two TextViews, so they are joined
        // before comparing.
        assertEquals("＋10", text(award, R.id.my_coin_item_action_text) + text(award, R.id.my_coin_item_change_num_text));
        assertEquals("110", text(award, R.id.my_coin_item_left_text));
        assertEquals("注册奖励", text(row(coins, 1), R.id.trade_msg_item_content1_text));
        // The new balance must also reach Preferences, not only the screen.
        assertEquals(110, Preferences.getInstance().getCoin());
    }

    @Test
    public void aWrongCodeOrANumberBoundElsewhereIsRefused() {
        // owner already holds this number, so the second attempt meets the one-number-per-account
        // rule.
        store.addUser("owner").phone = "13800002222";
        Store.User u = loggedIn("amy");
        PhoneVerifyActivity pv = start(PhoneVerifyActivity.class, new Intent());
        verifyPhone(pv, "13800003333", "wrong");
        assertEquals("验证码错误或已经失效", dialogMessage());

        PhoneVerifyActivity taken = start(PhoneVerifyActivity.class, new Intent());
        verifyPhone(taken, "13800002222", null);
        assertEquals("每个号码只能绑定一个账号", dialogMessage());
        // Neither refused attempt may store a number on the Store user or in Preferences, where 0
        // means no phone.
        assertEquals(null, u.phone);
        assertEquals(0L, Preferences.getInstance().getPhoneNum());
        // Both screens stay open so the user can try again.
        assertFalse(pv.isFinishing() || taken.isFinishing());
    }

    @Test
    public void anIdCheckGoesToReviewWithBothImagesStored() throws Exception {
        Store.User u = loggedIn("amy");
        NameVerifyActivity nv = start(NameVerifyActivity.class, new Intent());
        assertEquals("您尚未实名认证", text(nv, R.id.name_verify_status_text));
        type(nv, R.id.name_verify_true_name_text, "张小美");
        type(nv, R.id.name_verify_id_card_text, "110101199001011234");
        nv.findViewById(R.id.name_verify_verify_btn).performClick();
        // The verify button opens the photo upload screen for a result.
        IntentForResult req = shadowOf(nv).getNextStartedActivityForResult();

        VerifyUploadPhotoActivity up = start(VerifyUploadPhotoActivity.class, req.intent);
        pickPhoto(up, R.id.verify_add_photo_1_btn, photo("front.jpg"));
        pickPhoto(up, R.id.verify_add_photo_2_btn, photo("back.jpg"));
        up.findViewById(R.id.verify_upload_photo_btn).performClick();
        // The upload runs asynchronously, and the screen finishes only after it is done.
        waitUntil(up::isFinishing);
        // Passing back the upload screen's own result code and intent lets NameVerifyActivity
        // switch to the review state.
        shadowOf(nv).receiveResult(req.intent, shadowOf(up).getResultCode(), shadowOf(up).getResultIntent());

        assertEquals("审核中", text(nv, R.id.name_verify_status_text));
        // Status 1 is the under-review state, where 0 means no check has been sent, as the next
        // test shows.
        assertEquals(1, u.idcard.status);
        assertEquals("张小美", u.idcard.trueName);
        assertEquals("110101199001011234", u.idcard.cardNum);
        for (String url : new String[] {u.idcard.front, u.idcard.back}) {
            // Each stored URL is the image domain, a slash and the Store image key, so cutting
            // that prefix off finds the uploaded image, its width and its owner.
            assertTrue(url.startsWith(server.imgDomain() + "/"));
            Store.Image img = store.images.get(url.substring(server.imgDomain().length() + 1));
            assertEquals(640, img.w);
            assertEquals("amy", img.owner);
        }
    }

    @Test
    public void anIdCheckWithoutTheBackPhotoIsNotSent() throws Exception {
        Store.User u = loggedIn("amy");
        // Starts the upload screen directly, giving it the name and id number as extras.
        Intent i = new Intent().putExtra("ParamTrueName", "张小美").putExtra("ParamIDNum", "110101199001011234");
        VerifyUploadPhotoActivity up = start(VerifyUploadPhotoActivity.class, i);
        pickPhoto(up, R.id.verify_add_photo_1_btn, photo("front.jpg"));
        up.findViewById(R.id.verify_upload_photo_btn).performClick();
        assertEquals("请提交身份证反面照片", ShadowToast.getTextOfLatestToast());
        // Idling gives a stray upload time to begin; an empty token map then shows that nothing
        // was sent.
        idle(500);
        assertTrue(store.uploadTokens.isEmpty());
        assertEquals(0, u.idcard.status);
        assertFalse(up.isFinishing());
    }

    @Test
    public void bindingSinaShowsItsNameAndGrantsTheBadge() {
        Store.User u = loggedIn("amy");
        VerifyActivity verify = start(VerifyActivity.class, new Intent());
        verify.findViewById(R.id.verify_sina_layout).performClick();
        // The Sina name is not known beforehand, so the test waits until Preferences holds one and
        // the screen shows that same name.
        waitUntil(() -> Preferences.getInstance().getSinaName() != null
                && text(verify, R.id.verify_bind_sina_text).equals(Preferences.getInstance().getSinaName()));
        assertEquals(Preferences.getInstance().getSinaName(), u.socialName.get("sina"));
        assertTrue(u.badges[Store.BADGE_WEIBO]);
        // userBySocial finds amy by the stored Sina uid, so the binding can be looked up from
        // either side.
        assertEquals(u, store.userBySocial("sina", u.socialUid.get("sina")));
    }

    @Test
    public void aQqAccountBoundToAnotherUserIsRefused() {
        loggedIn("first");
        start(VerifyActivity.class, new Intent()).findViewById(R.id.verify_t_qq_layout).performClick();
        // first's binding marks this QQ account as taken before second tries it.
        waitUntil(() -> Preferences.getInstance().getQQName() != null);

        Store.User second = loggedIn("second");
        // Clearing the QQ name that first's binding left lets the last assertion tell whether
        // second's refused attempt wrote one.
        Preferences.getInstance().setQQName("");
        VerifyActivity verify = start(VerifyActivity.class, new Intent());
        verify.findViewById(R.id.verify_t_qq_layout).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("该QQ已被其他账号绑定", dialogMessage());
        assertTrue(second.socialUid.isEmpty());
        assertFalse(second.badges[Store.BADGE_QQ]);
        assertEquals("", Preferences.getInstance().getQQName());
    }

    @Test
    public void aCroppedAvatarIsUploadedAndShownAndTheSexSaved() throws Exception {
        Store.User u = loggedIn("amy");
        // Female is set first, so the later tap on male is a real change.
        Preferences.getInstance().setSex("Female");
        InfoModifyActivity im = start(InfoModifyActivity.class, new Intent());
        ImageView shown = (ImageView) im.findViewById(R.id.info_modify_user_img);
        assertEquals(R.drawable.img_avatar_default, shadowOf(shown.getDrawable()).getCreatedFromResId());
        pickPhoto(im, R.id.info_modify_user_img, photo("photo.jpg"));
        // The picked photo is passed on to the crop library's CropImageActivity, whose output URI
        // names the file the test must fill.
        IntentForResult crop = shadowOf(im).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(Crop.REQUEST_CROP, crop.requestCode);
        Uri out = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writing a 400 by 400 JPEG there does the cropper's work.
        jpeg(new File(out.getPath()), 400, 400);
        // The profile request is held while the crop result is delivered, so receiveResult returns
        // before the upload completes.
        holdNetwork("/user/profile/");
        shadowOf(im).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, out));
        awaitHeldRequest();
        releaseNetwork();

        waitUntil(() -> u.thumbnail.equals(Preferences.getInstance().getThunbmail()));
        // The 400 by 400 crop is stored at 256 by 256.
        Store.Image img = store.images.get(u.thumbnail.substring(server.imgDomain().length() + 1));
        assertEquals(256, img.w);
        assertEquals(256, img.h);
        // The image view leaves the default drawable once the uploaded avatar is loaded.
        waitUntil(() -> shadowOf(shown.getDrawable()).getCreatedFromResId() != R.drawable.img_avatar_default);

        // Saving the sex goes through the same profile endpoint and is held the same way.
        holdNetwork("/user/profile/");
        im.findViewById(R.id.info_modify_male_text).performClick();
        awaitHeldRequest();
        releaseNetwork();
        waitUntil(() -> "Male".equals(Preferences.getInstance().getSex()));
        assertEquals("Male", u.sex);
        // The chosen sex is drawn in content_red.
        assertEquals(color(R.color.content_red), ((TextView) im.findViewById(R.id.info_modify_male_text)).getCurrentTextColor());
    }

    @Test
    public void aCancelledPickOrCropOrARefusedTokenLetsTheAvatarBeChangedAgain() throws Exception {
        loggedIn("amy");
        Preferences.getInstance().setSex("Female");
        InfoModifyActivity im = start(InfoModifyActivity.class, new Intent());
        im.findViewById(R.id.info_modify_user_img).performClick();
        // A cancelled pick must leave the avatar open to a new pick; next(im) is the pick intent
        // just started.
        shadowOf(im).receiveResult(next(im), Activity.RESULT_CANCELED, null);
        pickPhoto(im, R.id.info_modify_user_img, photo("photo.jpg"));
        IntentForResult crop = shadowOf(im).getNextStartedActivityForResult();
        // A cancelled crop must do the same.
        shadowOf(im).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
        pickPhoto(im, R.id.info_modify_user_img, photo("photo.jpg"));
        crop = shadowOf(im).getNextStartedActivityForResult();
        Uri out = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        jpeg(new File(out.getPath()), 400, 400);
        // An unknown session makes the server refuse the upload, which shows up as the network
        // error toast.
        Preferences.getInstance().setSession("ended");
        shadowOf(im).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, out));
        waitUntil(() -> "网络异常,请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        // The final pick is the check: none of the three failures may block a new pick.
        pickPhoto(im, R.id.info_modify_user_img, photo("photo.jpg"));
    }

    @Test
    public void theCoinHistoryLoadsPageByPage() {
        Store.User u = loggedIn("amy");
        // Ten entries of -2 plus the registration reward make 11 history entries and a balance of
        // 80.
        for (int i = 1; i <= 10; i++) store.coins(u, -2, "出价", "", "");
        MyCoinsActivity coins = start(MyCoinsActivity.class, new Intent());
        waitUntil(() -> text(coins, R.id.my_coin_total_text).equals("80"));
        ListAdapter list = ((android.widget.ListView) coins.findViewById(R.id.list)).getAdapter();
        // The first page holds 10 entries; the other 2 views are the XListView header and footer.
        assertEquals(10 + 2, list.getCount());
        // Newest first: row 0 is a bid, signed with an en dash.
        assertEquals("–2", text(row(coins, 0), R.id.my_coin_item_action_text) + text(row(coins, 0), R.id.my_coin_item_change_num_text));

        ((View) coins.findViewById(R.id.xlistview_footer_hint_textview).getParent()).performClick();
        waitUntil(() -> list.getCount() == 11 + 2);
        // The 11th entry, at index 10, is the oldest one: the registration reward.
        assertEquals("注册奖励", text(row(coins, 10), R.id.trade_msg_item_content1_text));

        coins.findViewById(R.id.my_coins_to_invite_guide_btn).performClick();
        InviteGuideActivity guide = start(InviteGuideActivity.class, next(coins));
        guide.findViewById(R.id.invite_guide_back_btn).performClick();
        assertTrue(guide.isFinishing());
    }

    @Test
    public void aFailedLoadKeepsTheRowsAndItsPageComesNext() {
        Store.User u = loggedIn("amy");
        for (int i = 1; i <= 10; i++) store.coins(u, -2, "出价", "", "");
        MyCoinsActivity coins = start(MyCoinsActivity.class, new Intent());
        ListView list = coins.findViewById(R.id.list);
        // The first page shows 10 of the 11 entries.
        waitUntil(() -> rows(list).getCount() == 10);

        // The first load-more fails and must keep the 10 rows; the retry must fetch that same
        // second page, so the list ends at 11 rows, none skipped or repeated.
        failNetwork("/user/my_coin/");
        loadMore(list);
        failNetwork(null);
        loadMore(list);
        waitUntil(() -> rows(list).getCount() == 11);
        assertEquals("注册奖励", text(row(coins, 10), R.id.trade_msg_item_content1_text));

        failNetwork("/user/my_coin/");
        // A failed pull-to-refresh must put the header back to its arrow and keep all 11 rows.
        pull(list);
        waitUntil(() -> coins.findViewById(R.id.xlistview_header_arrow).getVisibility() == View.VISIBLE);
        assertEquals(11, rows(list).getCount());
    }

    @Test
    public void aRechargeEndsUnpaidAndTheBalanceStays() {
        Store.User u = loggedIn("amy");
        MyCoinsActivity coins = start(MyCoinsActivity.class, new Intent());
        coins.findViewById(R.id.my_coins_recharge).performClick();
        RechargeActivity recharge = start(RechargeActivity.class, next(coins));
        // Choosing 50 records a pending recharge that this run never pays.
        recharge.findViewById(R.id.recharfe_50_layout).performClick();

        assertEquals("支付未完成", ShadowToast.getTextOfLatestToast());
        assertFalse(recharge.isFinishing());
        // Only one recharge exists, so the first value is the one just created.
        Store.Recharge pending = store.recharges.values().iterator().next();
        assertEquals("amy", pending.user);
        assertEquals(50.0, pending.money, 0);
        assertFalse(pending.paid);
        // An unpaid recharge must leave the balance at INITIAL_COIN.
        assertEquals(Store.INITIAL_COIN, u.coin);
    }

    @Test
    public void badgesShowTheEarnedOnesAndEveryReward() {
        Store.User u = loggedIn("amy");
        // amy has the phone badge and an approved id check before the badge screen loads.
        store.award(u, Store.BADGE_PHONE);
        store.reviewIdCard("amy", true);
        MyCoinsActivity coins = start(MyCoinsActivity.class, new Intent());
        holdNetwork("/user/badge/");
        coins.findViewById(R.id.my_coins_to_task_btn).performClick();
        awaitHeldRequest();
        releaseNetwork();
        // The task button fetches badges before it opens MyBadgeActivity, so the test waits for
        // the started intent after the held request is released.
        waitUntil(() -> shadowOf(coins).peekNextStartedActivity() != null);
        MyBadgeActivity badges = start(MyBadgeActivity.class, next(coins));

        // Every badge shows its reward, earned or not.
        assertEquals("奖励10毛线团", text(badges, R.id.my_badge_1_text));
        assertEquals("奖励20毛线团", text(badges, R.id.my_badge_14_text));
        // Earned badge 1 is red and badge 2, not earned, is gray.
        assertEquals(color(R.color.content_red), ((TextView) badges.findViewById(R.id.my_badge_1_text)).getCurrentTextColor());
        assertEquals(color(R.color.publish_title_gray), ((TextView) badges.findViewById(R.id.my_badge_2_text)).getCurrentTextColor());
        // Badge 4 takes its active icon once the id check is approved.
        assertEquals(R.drawable.icon_badge_identify_active,
                shadowOf(((ImageView) badges.findViewById(R.id.my_badge_4_img)).getDrawable()).getCreatedFromResId());
        assertTrue(Preferences.getInstance().getIsVaildIDCard());
    }

    @Test
    public void theShareForCoinsPageAndBothTargetsCarryMyLink() throws Exception {
        loggedIn("小美");
        WeChatGetCoinActivity page = start(WeChatGetCoinActivity.class, new Intent());
        // The link is the page URL resource followed by the URL-encoded user name; it must be
        // loaded in the WebView and must end the text sent to each share target.
        String link = page.getString(R.string.wechat_get_coin_url) + URLEncoder.encode("小美", "utf8");
        assertEquals(link, shadowOf((WebView) page.findViewById(R.id.wechat_get_coin_webview)).getLastLoadedUrl());
        // Fetching the link from the test server shows that the page carries the user's name.
        assertTrue(HttpWork.get(link, null).second.contains("小美"));

        page.findViewById(R.id.wechat_get_coin_share_btn).performClick();
        WeChatGetCoinShareActivity share = start(WeChatGetCoinShareActivity.class, next(page));
        for (int target : new int[] {R.id.share_to_weixin, R.id.share_to_pengyouquan}) {
            share.findViewById(target).performClick();
            Intent sent = next(share);
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals("微信好友帮你赢线团", sent.getStringExtra(Intent.EXTRA_SUBJECT));
            assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
        }
    }

    @Test
    public void helpEntriesOpenOneAtATimeWithTurningArrows() throws Exception {
        HelperActivity help = start(HelperActivity.class, new Intent());
        assertEquals(View.GONE, help.findViewById(R.id.helper_content_1_text).getVisibility());
        help.findViewById(R.id.helper_1_layout).performClick();
        assertEquals(View.VISIBLE, help.findViewById(R.id.helper_content_1_text).getVisibility());
        // An open entry's arrow rests at 0.
        assertEquals(0, angle(help, R.id.helper_arrow_1_img));

        // Opening entry 8 closes entry 1 and turns its arrow to 90.
        help.findViewById(R.id.helper_8_layout).performClick();
        assertEquals(View.GONE, help.findViewById(R.id.helper_content_1_text).getVisibility());
        assertEquals(90, angle(help, R.id.helper_arrow_1_img));
        assertEquals(View.VISIBLE, help.findViewById(R.id.helper_content_8_text).getVisibility());
        assertEquals(0, angle(help, R.id.helper_arrow_8_img));
        help.findViewById(R.id.helper_back_btn).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void aReminderSwitchSurvivesReopening() {
        Store.User u = loggedIn("amy");
        SettingsActivity settings = start(SettingsActivity.class, new Intent());
        settings.findViewById(R.id.settings_remind_layout).performClick();
        Intent toRemind = next(settings);
        RemindSettingsActivity remind = start(RemindSettingsActivity.class, toRemind);
        ToggleButton comment = (ToggleButton) remind.findViewById(R.id.remind_settings_new_comment_toggle);
        // Each switch shows as on once the settings have loaded.
        waitUntil(comment::isChecked);
        comment.performClick();
        // Waiting for the toggle to be enabled again waits out the save.
        waitUntil(comment::isEnabled);
        assertFalse(u.notify.get("is_notify_new_comment"));

        // Reopening with the same intent loads the settings again; private_msg turning on marks
        // that load as done before new_comment is read.
        RemindSettingsActivity again = start(RemindSettingsActivity.class, toRemind);
        waitUntil(((ToggleButton) again.findViewById(R.id.remind_settings_private_msg_toggle))::isChecked);
        assertFalse(((ToggleButton) again.findViewById(R.id.remind_settings_new_comment_toggle)).isChecked());
    }

    @Test
    public void theSwitchesLoadAndSaveOffTheMainThread() {
        Store.User u = loggedIn("amy");
        // The settings load is held, so the screen must finish starting while the request is still
        // in flight.
        holdNetwork("/user/notify/");
        RemindSettingsActivity remind = start(RemindSettingsActivity.class, new Intent());
        awaitHeldRequest();
        releaseNetwork();
        ToggleButton low = (ToggleButton) remind.findViewById(R.id.remind_settings_low_guess_toggle);
        waitUntil(low::isChecked);

        // The save is held the same way.
        holdNetwork("/user/notify/");
        low.performClick();
        awaitHeldRequest();
        releaseNetwork();
        // The server must record the switch as off before the toggle is enabled again.
        waitUntil(() -> !u.notify.get("is_notify_seller_lower") && low.isEnabled());
        assertFalse(low.isChecked());
    }

    @Test
    public void feedbackIsStoredUnderTheUserAndAnEmptyOneSendsNothing() {
        Store.User u = loggedIn("amy");
        SettingsActivity settings = start(SettingsActivity.class, new Intent());
        settings.findViewById(R.id.settings_feedback_layout).performClick();
        FeedbackActivity feedback = start(FeedbackActivity.class, next(settings));
        // An empty feedback sends nothing and keeps the screen open.
        feedback.findViewById(R.id.feedback_submit_btn).performClick();
        assertTrue(store.suggestions.isEmpty());
        assertFalse(feedback.isFinishing());
        type(feedback, R.id.feedback_edit_text, "希望能按尺码筛选");
        feedback.findViewById(R.id.feedback_submit_btn).performClick();
        // Comparing both fields as one list gives a single failure message that shows user and
        // text together.
        assertEquals(Arrays.asList(u.id, "希望能按尺码筛选"),
                Arrays.asList(store.suggestions.get(0).user, store.suggestions.get(0).text));
        assertTrue(feedback.isFinishing());

        settings.findViewById(R.id.settings_about_layout).performClick();
        AboutActivity about = start(AboutActivity.class, next(settings));
        assertEquals("Peltezo 1.2.0", text(about, R.id.about_version_text));
    }

    @Test
    public void aRefusedSwitchIsTurnedBack() {
        Store.User u = loggedIn("amy");
        RemindSettingsActivity remind = start(RemindSettingsActivity.class, new Intent());
        ToggleButton msg = (ToggleButton) remind.findViewById(R.id.remind_settings_private_msg_toggle);
        waitUntil(msg::isChecked);
        // Logging out on the server makes the save fail, so the toggle must turn back on and the
        // Store keep the setting on.
        store.logout(u);
        msg.performClick();
        waitUntil(msg::isEnabled);
        assertTrue(msg.isChecked());
        assertTrue(u.notify.get("is_notify_private_msg"));
    }
}
