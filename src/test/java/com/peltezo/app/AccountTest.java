/*
 * Drives the account screens end to end under Robolectric. Each test builds or starts activities,
 * fills fields and clicks, then follows the intents each screen starts with next and hands results
 * back with receiveResult. The store and server inherited from AppTest play the backend, and
 * FakeGeocoder answers location lookups. Assertions check the screen side, such as dialogs, toasts
 * and Preferences, and the store side, such as users, codes and images. Asynchronous screens are
 * awaited with waitUntil before anything is read.
 */
package com.peltezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import cn.jpush.android.api.JPushInterface;

import com.peltezo.app.data.Preferences;
import com.peltezo.app.mine.InputAddrActivity;
import com.peltezo.app.mine.SelectAddrActivity;
import com.peltezo.server.Store;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J2-J6, J35: log in, register by phone or social account, complete the profile, reset the password, pick a photo. */
@Config(shadows = FakeGeocoder.class)
public class AccountTest extends AppTest {
    /**
     * Every registration, login and code request in these tests uses this number.
     */
    static final String PHONE = "13800000001";

    /**
     * Each test starts located in Haidian, which the profile screen shows as 北京市海淀区.
     */
    @Before
    public void locateInHaidian() {
        FakeGeocoder.locate("北京", "海淀区", "中关村", 39.98, 116.31);
    }

    @Test
    public void newPhoneUserRegistersThenLogsInAgainFromAFreshStart() {
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        click(account, R.id.account_phone_register_btn);
        PhoneRegisterActivity reg = next(account, PhoneRegisterActivity.class);
        type(reg, R.id.phone_register_phone_text, PHONE);
        click(reg, R.id.phone_register_get_check_layout);
        // Right after the code request, the resend label already counts down from 59.
        idle(0);
        assertEquals("再次发送(59)", text(reg, R.id.phone_register_get_check_text));
        type(reg, R.id.phone_register_password_text, "secret");
        // The server keeps the code it issued, so the test types the real one.
        type(reg, R.id.phone_register_check_text, server.lastCode(PHONE));
        click(reg, R.id.phone_register_ok_btn);

        PerfectInfoActivity info = next(reg, PerfectInfoActivity.class);
        // The address field fills asynchronously from FakeGeocoder, so the test waits for it
        // before sending the form.
        waitUntil(() -> text(info, R.id.prefect_info_arrd_text).equals("北京市海淀区"));
        type(info, R.id.info_modify_name_text, "小美");
        click(info, R.id.info_modify_male_text);
        click(info, R.id.info_modify_ok_btn);
        waitUntil(info::isFinishing);
        assertEquals(MainActivity.class.getName(), next(info).getComponent().getClassName());
        Store.User u = store.user("小美");
        assertEquals(PHONE, u.phone);
        assertEquals("Male", u.sex);
        assertEquals("海淀区", u.location.area);
        assertEquals(u.session, Preferences.getInstance().getSession());
        // The push alias is the MD5 of the user id, which here is the nickname.
        assertEquals(Helper.stringToMD5("小美"), JPushInterface.getAlias());

        // a fresh start after logging out: the login screen the logout opens
        store.logout(u);
        // Clearing the id and session leaves the device logged out. PARAM_IS_TO_MAIN true makes a
        // successful login open MainActivity, as checked below.
        Preferences.getInstance().setUserID("");
        Preferences.getInstance().setSession("");
        AccountActivity again = Robolectric.buildActivity(AccountActivity.class,
                new Intent().putExtra(AccountActivity.PARAM_IS_TO_MAIN, true)).setup().get();
        type(again, R.id.account_phone_num_text, PHONE);
        type(again, R.id.account_password_text, "secret");
        click(again, R.id.account_login);
        waitUntil(again::isFinishing);
        assertEquals(MainActivity.class.getName(), next(again).getComponent().getClassName());
        assertEquals("小美", Preferences.getInstance().getUserID());
        assertEquals(u.session, Preferences.getInstance().getSession());
        // Login restores the address and coin balance from the server into Preferences.
        assertEquals("北京市海淀区", Preferences.getInstance().getAddress());
        assertEquals(u.coin, Preferences.getInstance().getCoin());
    }

    @Test
    public void profileWithPickedPhotoPickedAddressAndRefereeCreatesTheAccount() throws Exception {
        // Marking the phone as verified lets PerfectInfoActivity be started directly, as if
        // PhoneRegisterActivity had already checked the code.
        store.verifiedPhones.add(PHONE);
        Store.User referrer = store.addUser("老王");
        referrer.phone = "13900000000";
        // This is the referrer's coin count before the referral; the end of the test compares it
        // with REFERRAL_COIN added.
        int coins = referrer.coin;
        PerfectInfoActivity info = start(PerfectInfoActivity.class, phoneRegistration());
        waitUntil(() -> !text(info, R.id.prefect_info_arrd_text).isEmpty());

        // The agreement link opens UserAgreementActivity, whose back button finishes it.
        click(info, R.id.prefect_info_to_text);
        UserAgreementActivity agreement = next(info, UserAgreementActivity.class);
        click(agreement, R.id.user_agreement_back_btn);
        assertTrue(agreement.isFinishing());

        pickPhoto(info, 40, 30);

        // InputAddrActivity is started from the intent the profile screen sent. Its locating
        // dialog is awaited until it closes, and only then is the search for 国贸 typed.
        click(info, R.id.verify_address_layout);
        Intent toInput = next(info);
        InputAddrActivity input = start(InputAddrActivity.class, toInput);
        waitUntil(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        FakeGeocoder.answer("北京", "朝阳区", "国贸", 39.91, 116.46);
        type(input, R.id.feedback_edit_text, "国贸");
        click(input, R.id.input_addr_search_btn);
        waitUntil(() -> shadowOf(input).peekNextStartedActivity() != null);
        Intent toSelect = next(input);
        SelectAddrActivity select = start(SelectAddrActivity.class, toSelect);
        // The confirmation text still reads the located 北京市海淀区, while the latitude asserted at the
        // end is the searched 39.91.
        assertEquals("北京市海淀区", text(select, R.id.select_addr_text));
        click(select, R.id.select_ok_btn);
        // Results are handed back by hand, from SelectAddrActivity to InputAddrActivity and then
        // from InputAddrActivity to the profile, in the order the stack would unwind.
        shadowOf(input).receiveResult(toSelect, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        assertTrue(input.isFinishing());
        shadowOf(info).receiveResult(toInput, Activity.RESULT_OK, shadowOf(input).getResultIntent());

        type(info, R.id.info_modify_name_text, "小红");
        type(info, R.id.perfect_info_refenre_phone_text, "13900000000");
        click(info, R.id.info_modify_ok_btn);
        waitUntil(info::isFinishing);
        Store.User u = store.user("小红");
        // The stored thumbnail URL is the image domain, a slash and the key into store.images. A
        // width of 40 shows the 40 x 30 pick was uploaded at its own size.
        String key = u.thumbnail.substring((server.imgDomain() + "/").length());
        assertEquals(40, store.images.get(key).w);
        assertEquals(39.91, u.location.latitude, 1e-9);
        // Giving the referrer's phone number credits the referrer with REFERRAL_COIN.
        assertEquals(coins + Store.REFERRAL_COIN, referrer.coin);
        assertEquals(u.thumbnail, Preferences.getInstance().getThunbmail());
        assertEquals(Helper.stringToMD5("小红"), JPushInterface.getAlias());
    }

    @Test
    public void qqUserRegistersThenLogsIn() {
        socialUserRegistersThenLogsIn(R.id.account_qq_login_btn, "qq");
    }

    @Test
    public void sinaUserRegistersThenLogsIn() {
        socialUserRegistersThenLogsIn(R.id.account_weibo_login_btn, "sina");
    }

    /**
     * The social button needs no typing: the profile screen opens asynchronously with the nickname
     * already filled from the social account. A second login with the same button reuses that
     * account, so the store still holds one user.
     */
    private void socialUserRegistersThenLogsIn(int button, String type) {
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        click(account, button);
        waitUntil(() -> shadowOf(account).peekNextStartedActivity() != null);
        PerfectInfoActivity info = next(account, PerfectInfoActivity.class);
        String name = text(info, R.id.info_modify_name_text);
        waitUntil(() -> !text(info, R.id.prefect_info_arrd_text).isEmpty());
        click(info, R.id.info_modify_ok_btn);
        waitUntil(info::isFinishing);
        Store.User u = store.user(name);
        assertEquals(name, u.socialName.get(type));
        assertEquals("Male", u.sex);
        assertEquals(Helper.stringToMD5(name), JPushInterface.getAlias());

        store.logout(u);
        // Only the user id is cleared before the second login.
        Preferences.getInstance().setUserID("");
        AccountActivity again = Robolectric.buildActivity(AccountActivity.class).setup().get();
        click(again, button);
        waitUntil(again::isFinishing);
        assertEquals(name, Preferences.getInstance().getUserID());
        assertEquals(u.session, Preferences.getInstance().getSession());
        assertEquals(1, store.users.size());
    }

    @Test
    public void resetPasswordThenTheNewOneLogsIn() {
        Store.User u = phoneUser("莉莉", "old");
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        click(account, R.id.account_password_reset_btn);
        ResetPasswordActivity reset = next(account, ResetPasswordActivity.class);
        type(reset, R.id.phone_register_phone_text, PHONE);
        holdNetwork("/phone/verfy/");
        click(reset, R.id.phone_register_get_check_layout);
        awaitHeldRequest();
        releaseNetwork();
        waitUntil(() -> server.lastCode(PHONE) != null);
        type(reset, R.id.phone_register_check_text, server.lastCode(PHONE));
        type(reset, R.id.phone_register_password_text, "new");
        holdNetwork("/user/password/reset/");
        click(reset, R.id.reset_password_ok_btn);
        awaitHeldRequest();
        releaseNetwork();
        waitUntil(reset::isFinishing);
        // The success toast is read only after the reset screen has finished.
        assertEquals("密码修改成功！", ShadowToast.getTextOfLatestToast());

        type(account, R.id.account_phone_num_text, PHONE);
        type(account, R.id.account_password_text, "new");
        click(account, R.id.account_login);
        waitUntil(account::isFinishing);
        // Without PARAM_IS_TO_MAIN the login just finishes and starts no screen.
        assertNull(next(account));
        assertEquals("莉莉", Preferences.getInstance().getUserID());
        assertEquals(u.session, Preferences.getInstance().getSession());
        assertEquals(Helper.stringToMD5("莉莉"), JPushInterface.getAlias());
    }

    @Test
    public void aPickedImageWithoutAFilePathIsRefused() {
        GetPhotoActivity photo = start(GetPhotoActivity.class, new Intent().putExtra("ViewID", R.id.buyer_item_img));
        tap(photo.findViewById(R.id.get_photo_lib_layout));
        Intent gallery = next(photo);
        // These are two picks without a readable file: a media row that does not exist and a
        // document from another provider.
        for (Uri picked : new Uri[] {Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "404"),
                Uri.parse("content://com.example.documents/document/1")}) {
            // The toast is reset so each round asserts its own toast.
            ShadowToast.reset();
            shadowOf(photo).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
            assertEquals("选取失败，应用无此图片的访问权限。请将此图片放置于相册中", ShadowToast.getTextOfLatestToast());
        }
        // After both refusals the picker is still open for another try.
        assertTrue(!photo.isFinishing());
    }

    @Test
    public void emptyFieldsAreRefusedBeforeAnyRequest() {
        PhoneRegisterActivity reg = Robolectric.buildActivity(PhoneRegisterActivity.class).setup().get();
        click(reg, R.id.phone_register_get_check_layout);
        // Each empty field is refused with a dialog before any request, in order: phone, then
        // password, then code.
        assertEquals("请输入手机号", dialogMessage());
        type(reg, R.id.phone_register_phone_text, PHONE);
        click(reg, R.id.phone_register_ok_btn);
        assertEquals("请输入密码", dialogMessage());
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        type(reset, R.id.phone_register_phone_text, PHONE);
        type(reset, R.id.phone_register_password_text, "new");
        click(reset, R.id.reset_password_ok_btn);
        assertEquals("请输入验证码", dialogMessage());
        // No code was issued, so none of the forms reached the server.
        assertTrue(store.codes.isEmpty());

        store.verifiedPhones.add(PHONE);
        PerfectInfoActivity info = start(PerfectInfoActivity.class, phoneRegistration());
        waitUntil(() -> !text(info, R.id.prefect_info_arrd_text).isEmpty());
        click(info, R.id.info_modify_ok_btn);
        // An empty nickname is also refused without a request.
        assertEquals("请输入昵称", dialogMessage());

        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        type(account, R.id.account_phone_num_text, PHONE);
        // For a login with no password, after 500 ms no user exists, no session is stored and the
        // screen stays open.
        click(account, R.id.account_login);
        idle(500);
        assertTrue(store.users.isEmpty());
        assertNull(Preferences.getInstance().getSession());
        assertTrue(!account.isFinishing());
    }

    @Test
    public void wrongPasswordIsRefused() {
        phoneUser("莉莉", "right");
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        type(account, R.id.account_phone_num_text, PHONE);
        type(account, R.id.account_password_text, "wrong");
        click(account, R.id.account_login);
        // The error dialog shows, and nothing is written to Preferences.
        assertEquals("账号或密码错误", dialogMessage());
        assertNull(Preferences.getInstance().getUserID());
    }

    @Test
    public void wrongOrExpiredCodeAndUnknownPhoneAreRefused() {
        PhoneRegisterActivity reg = Robolectric.buildActivity(PhoneRegisterActivity.class).setup().get();
        // Suffix 1 makes the code wrong, so the phone is not verified and no profile screen opens.
        codeForm(reg, R.id.phone_register_ok_btn, "1");
        assertEquals("验证码错误或已经失效", dialogMessage());
        assertNull(next(reg));
        assertTrue(store.verifiedPhones.isEmpty());

        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        // The code issued above is reused, so this request fails only because no user has the
        // phone yet.
        codeForm(reset, R.id.reset_password_ok_btn, "");
        waitUntil(() -> "还未用该手机号注册".equals(dialogMessage()));

        Store.User u = phoneUser("莉莉", "old");
        ResetPasswordActivity again = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        type(again, R.id.phone_register_phone_text, PHONE);
        // A fresh code is requested; then the store clock moves one past CODE_TTL, so the code has
        // expired.
        click(again, R.id.phone_register_get_check_layout);
        waitUntil(() -> text(again, R.id.phone_register_get_check_text).startsWith("再次发送"));
        store.advance(Store.CODE_TTL + 1);
        codeForm(again, R.id.reset_password_ok_btn, "");
        waitUntil(() -> "验证码已失效,请重新获取".equals(dialogMessage()));
        // The stored password is still the MD5 of old.
        assertEquals(Helper.stringToMD5("old"), u.password);
    }

    @Test
    public void takenPhoneNumberIsRefused() {
        phoneUser("莉莉", "old");
        PhoneRegisterActivity reg = Robolectric.buildActivity(PhoneRegisterActivity.class).setup().get();
        // A correct code for a phone that already belongs to a user is refused.
        codeForm(reg, R.id.phone_register_ok_btn, "");
        assertEquals("每个号码只能绑定一个账号", dialogMessage());
        assertNull(next(reg));
    }

    @Test
    public void takenNicknameIsRefused() {
        store.addUser("小美");
        store.verifiedPhones.add(PHONE);
        PerfectInfoActivity info = start(PerfectInfoActivity.class, phoneRegistration());
        waitUntil(() -> !text(info, R.id.prefect_info_arrd_text).isEmpty());
        type(info, R.id.info_modify_name_text, "小美");
        click(info, R.id.info_modify_ok_btn);
        // The first submission is answered with the network-error dialog.
        assertEquals("网络不通畅,请稍后重试", dialogMessage());

        click(info, R.id.buyer_item_img);
        Intent toPhoto = next(info);
        // Once a picture path is set, the same submission gets the nickname-taken dialog; no user
        // is added and no image is stored.
        shadowOf(info).receiveResult(toPhoto, Activity.RESULT_OK, new Intent()
                .putExtra("PicPath", "/sdcard/DCIM/a.png").putExtra("ViewID", R.id.buyer_item_img));
        click(info, R.id.info_modify_ok_btn);
        assertEquals("昵称已存在,请修改昵称", dialogMessage());
        assertEquals(1, store.users.size());
        assertTrue(store.images.isEmpty());
    }

    @Test
    public void cameraAnswerWithoutAPictureKeepsThePickerOpen() {
        GetPhotoActivity photo = Robolectric.buildActivity(GetPhotoActivity.class,
                new Intent().putExtra("ViewID", R.id.buyer_item_img)).setup().get();
        tap(photo.findViewById(R.id.get_photo_camera_layout));
        Intent camera = next(photo);
        // The camera row starts an image-capture intent, and an answer with no data is refused the
        // same way as the gallery cases.
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
        shadowOf(photo).receiveResult(camera, Activity.RESULT_OK, new Intent());
        assertEquals("选取失败，应用无此图片的访问权限。请将此图片放置于相册中", ShadowToast.getTextOfLatestToast());
        assertTrue(!photo.isFinishing());
    }

    // ---- helpers ----

    /** The intent PhoneRegisterActivity sends once the code of PHONE is verified (password "secret"). */
    private static Intent phoneRegistration() {
        // The nickname and picture URL are empty, with IsLocalPic true and sex Female.
        return new Intent().putExtra("PicUrl", "").putExtra("IsLocalPic", true).putExtra("NeckName", "")
                .putExtra("Sex", "Female").putExtra("PhoneNum", PHONE).putExtra("Pwd", Helper.stringToMD5("secret"));
    }

    private Store.User phoneUser(String id, String password) {
        Store.User u = store.addUser(id);
        u.phone = PHONE;
        // The store holds MD5 hashes, matching the Pwd extra the registration intent carries.
        u.password = Helper.stringToMD5(password);
        return u;
    }

    /** Fills a code form (phone, code, password) for PHONE, the issued code with {@code suffix} appended, and submits it. */
    private void codeForm(Activity a, int okButton, String suffix) {
        type(a, R.id.phone_register_phone_text, PHONE);
        // A code is requested only if none was issued for PHONE yet, so later forms in the same
        // test reuse the first code.
        if (server.lastCode(PHONE) == null) click(a, R.id.phone_register_get_check_layout);
        type(a, R.id.phone_register_check_text, server.lastCode(PHONE) + suffix);
        type(a, R.id.phone_register_password_text, "new");
        click(a, okButton);
    }

    /** J35: the avatar opens GetPhotoActivity, whose gallery row picks a new w x h gallery photo. */
    private void pickPhoto(PerfectInfoActivity info, int w, int h) throws Exception {
        click(info, R.id.buyer_item_img);
        Intent toPhoto = next(info);
        GetPhotoActivity photo = start(GetPhotoActivity.class, toPhoto);
        tap(photo.findViewById(R.id.get_photo_lib_layout));
        Intent gallery = next(photo);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // A MediaStore row is inserted and its DATA path read back. A real w x h PNG is then
        // written there, so the picker can resolve and decode the pick.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri row = photo.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        File file;
        try (Cursor c = photo.getContentResolver().query(row, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
            c.moveToFirst();
            file = new File(c.getString(0));
        }
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(photo).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(row));
        // The picker answers RESULT_OK and echoes the ViewID it was started with; that result is
        // then passed on to the profile screen.
        assertEquals(Activity.RESULT_OK, shadowOf(photo).getResultCode());
        assertEquals(R.id.buyer_item_img, shadowOf(photo).getResultIntent().getIntExtra("ViewID", 0));
        shadowOf(info).receiveResult(toPhoto, Activity.RESULT_OK, shadowOf(photo).getResultIntent());
    }

    /**
     * Sends a raw down and up pair at (1, 1) with one timestamp, so the view's touch handling runs
     * as for a real tap, rather than going through performClick.
     */
    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static void click(Activity a, int id) {
        // performClick runs the click listener at once, on the test thread.
        a.findViewById(id).performClick();
    }
}
