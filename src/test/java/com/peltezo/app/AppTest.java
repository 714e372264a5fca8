package com.peltezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.peltezo.app.Network.HttpRun;
import com.peltezo.app.Network.HttpWork;
import com.peltezo.app.Network.UrlUtils;
import com.peltezo.app.data.Preferences;
import com.peltezo.app.item.ItemInfoActivity;
import com.peltezo.server.Server;
import com.peltezo.server.Store;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Base of the app's tests: each test gets a fresh backend replacement on the port that the app's
 * server_domain names, and helpers to let the main looper and the app's background work run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Server server;
    protected Store store;

    @Before
    public void startServer() throws Exception {
        // Another test run on this machine may hold the port for a while: wait for it.
        for (int tries = 0; server == null; tries++) {
            try {
                server = Server.start(Server.DEFAULT_PORT);
            } catch (java.net.BindException e) {
                if (tries > 3000) throw e;
                Thread.sleep(200);
            }
        }
        store = server.store;
        ProxySelector.setDefault(SLOW_NETWORK);
    }

    @After
    public void stopServer() {
        releaseNetwork();
        failNetwork(null);
        server.stop();
    }

    private static volatile String heldPath;
    private static volatile String failedPath;
    private static volatile CountDownLatch hold = new CountDownLatch(0);
    private static final AtomicInteger held = new AtomicInteger();

    /**
     * A network that answers requests to the held path only once the test releases them (or after 5 s),
     * and that refuses them on the main thread as Android does: a step that makes the user wait for
     * that request on the main thread is caught.
     */
    private static final ProxySelector SLOW_NETWORK = new ProxySelector() {
        @Override
        public List<Proxy> select(URI uri) {
            String failed = failedPath;
            if (failed != null && uri.getPath().startsWith(failed)) throw new IllegalStateException("connection lost");
            String path = heldPath;
            if (path != null && uri.getPath().startsWith(path)) {
                if (Looper.getMainLooper().isCurrentThread()) throw new NetworkOnMainThreadException();
                held.incrementAndGet();
                try {
                    hold.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                } finally {
                    held.decrementAndGet();
                }
            }
            return Collections.singletonList(Proxy.NO_PROXY);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress sa, IOException e) {
        }
    };

    /** Holds the app's requests whose path starts with the given one, until {@link #releaseNetwork()}. */
    protected static void holdNetwork(String pathPrefix) {
        hold = new CountDownLatch(1);
        heldPath = pathPrefix;
    }

    /** Waits until the held path has a request waiting off the main thread, with the main thread free. */
    protected static void awaitHeldRequest() {
        waitUntil(() -> held.get() > 0);
    }

    /** Makes the app's requests whose path starts with the given one fail as on a lost connection (null: none). */
    protected static void failNetwork(String pathPrefix) {
        failedPath = pathPrefix;
    }

    protected static void releaseNetwork() {
        heldPath = null;
        hold.countDown();
    }

    /** Runs the main looper, moving its clock on, until the condition holds (or fails after 15 s). */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs the main looper for the given time of its clock. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The text that a TextView of the activity shows. */
    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The text that a TextView of the view (a list row) shows. */
    protected static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Types the text into a field of the activity. */
    protected static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** The next activity that the activity started. */
    protected static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /** The activity that the intent starts, created and shown. */
    protected static <T extends Activity> T start(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /** The next activity that {@code from} started, which must be a {@code c}, created and shown. */
    protected static <T extends Activity> T next(Activity from, Class<T> c) {
        Intent i = next(from);
        assertEquals(c.getName(), i.getComponent().getClassName());
        return start(c, i);
    }

    /** The latest dialog's message, or null when none was shown. */
    protected static String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    /** The item page as its openers start it: the detail and the seller as this viewer (or nobody) gets them. */
    protected static ItemInfoActivity open(Store.Order o) {
        String me = Preferences.getInstance().getUserID();
        HashMap<String, String> h = new HashMap<>();
        if (me != null) h.put("ID", me);
        Pair<Integer, String> info = HttpWork.get(UrlUtils.getOrderInfoUrl(o.guid), h);
        assertEquals(200, (int) info.first);
        Activity opener = Robolectric.buildActivity(Activity.class).setup().get();
        ItemInfoActivity.toActivity(opener, info.second, HttpRun.getUserInfo(o.seller, me));
        return start(ItemInfoActivity.class, next(opener));
    }

    /** Fills the phone form (PhoneVerifyActivity's ids): the phone, the code (null: the one the server sent), a password; then OK. */
    protected void verifyPhone(Activity a, String phone, String code) {
        type(a, R.id.phone_register_phone_text, phone);
        a.findViewById(R.id.phone_register_get_check_layout).performClick();
        type(a, R.id.phone_register_check_text, code != null ? code : server.lastCode(phone));
        type(a, R.id.phone_register_password_text, "secret1");
        a.findViewById(R.id.phone_register_ok_btn).performClick();
    }

    /** A real JPEG file of the given size, as a camera or the crop screen leaves it. */
    protected static File jpeg(File f, int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(200, 60, 60));
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /** Taps a photo button and answers GetPhotoActivity's request as it would, with the file. */
    protected static void pickPhoto(Activity a, int viewId, File f) {
        a.findViewById(viewId).performClick();
        Intent asked = next(a);
        assertEquals(GetPhotoActivity.class.getName(), asked.getComponent().getClassName());
        assertEquals(viewId, asked.getIntExtra("ViewID", -1));
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK,
                new Intent().putExtra("PicPath", f.getPath()).putExtra("ViewID", viewId));
    }

    /** The list's own rows, without the headers and footers it adds. */
    protected static ListAdapter rows(ListView list) {
        ListAdapter a = list.getAdapter();
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    protected static View row(ListView list, int i) {
        return rows(list).getView(i, null, list);
    }

    protected static int src(ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    /** A finger scrolling the list to its top, pulling it down and letting go. */
    protected static void pull(ListView list) {
        list.setSelection(0);
        idle(100);
        long t = SystemClock.uptimeMillis();
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 700, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 700, 0));
    }

    /** Taps the list's footer for the next page and waits until that load has ended. */
    protected static void loadMore(ListView list) {
        View hint = list.findViewById(R.id.xlistview_footer_hint_textview);
        ((View) hint.getParent()).performClick();
        waitUntil(() -> hint.getVisibility() == View.VISIBLE);
    }

    /** The official account's ID as the banner code hard-codes it (read from there, not repeated here). */
    protected static String officialId() throws java.io.IOException {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("getUserInfo\\(\"([^\"]+)\"").matcher(
                java.nio.file.Files.readString(java.nio.file.Path.of(
                        "src/main/java/com/peltezo/app/custom_ui/image_indicator/ImageFragment.java")));
        if (!m.find()) fail("no official ID");
        return m.group(1);
    }

    /** A user registered on the server and logged in on this device, as a finished login leaves it. */
    protected Store.User loggedIn(String id) {
        Store.User u = store.addUser(id);
        Preferences.getInstance().setUserID(u.id);
        Preferences.getInstance().setSession(store.login(u));
        return u;
    }
}
