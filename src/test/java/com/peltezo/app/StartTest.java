/*
 * Robolectric tests of the launch path, from the manifest's launcher intent through
 * LoadingActivity to MainActivity, against the test server's store. Each test seeds banners, a
 * version or a login in the store, launches, waits until LoadingActivity finishes, and checks the
 * next started intent and what Preferences now holds. Held requests show that the version check
 * and the login restore run off the main thread. Stopping the server exercises the network error
 * dialog.
 */
package com.peltezo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.peltezo.app.data.Preferences;
import com.peltezo.server.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** J1: the launcher activity fetches the banners, checks the version, restores a login and opens MainActivity. */
public class StartTest extends AppTest {

    private LoadingActivity launch() {
        // Resolving the launcher intent checks that the manifest declares a launch entry for the
        // package; LoadingActivity is then built with that intent.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.peltezo.app");
        assertNotNull(launcher);
        ActivityController<LoadingActivity> c = Robolectric.buildActivity(LoadingActivity.class, launcher).setup();
        return c.get();
    }

    @Test
    public void startStoresBannersRestoresLoginAndOpensMainWithTreasureTab() {
        // Banners keep their order, and tags and order GUIDs are joined with ";" even when empty:
        // tags "连衣裙" and "" give "连衣裙;", GUIDs "" and "g2" give ";g2".
        store.addBanner("http://127.0.0.1:8642/img/banner1", "", "连衣裙");
        store.addBanner("http://127.0.0.1:8642/img/banner2", "g2", "");
        Store.User u = loggedIn("alice");
        LoadingActivity loading = launch();
        assertEquals("Peltezo", loading.getPackageManager().getApplicationLabel(loading.getApplicationInfo()).toString());
        waitUntil(loading::isFinishing);
        Intent next = next(loading);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(Preferences.getInstance().getBannerUrlListString().contains("banner1"));
        assertEquals("连衣裙;", Preferences.getInstance().getBannerTagListString());
        assertEquals(";g2", Preferences.getInstance().getBannerOrderGuidListString());
        assertEquals(u.session, Preferences.getInstance().getSession());
        assertEquals(u.coin, Preferences.getInstance().getCoin());

        // idle lets MainActivity add the fragment tagged "Treasure" and its waterfall view.
        FragmentActivity main = start(MainActivity.class, next);
        idle(500);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("Treasure"));
        assertNotNull(main.findViewById(R.id.waterfall));
    }

    @Test
    public void theVersionCheckAndTheLoginWaitOffTheMainThread() {
        Store.User u = loggedIn("carol");
        // Each hold stops one request, and launch returning while it is held shows the request
        // runs off the main thread. The version request is awaited first, then the user request.
        holdNetwork("/version");
        LoadingActivity loading = launch();
        awaitHeldRequest();
        releaseNetwork();
        holdNetwork("/user/");
        awaitHeldRequest();
        releaseNetwork();
        waitUntil(loading::isFinishing);
        assertEquals(MainActivity.class.getName(), next(loading).getComponent().getClassName());
        assertEquals(u.coin, Preferences.getInstance().getCoin());
    }

    @Test
    public void refusedLoginIsClearedAndStartGoesOn() {
        Store.User u = loggedIn("bob");
        // Logging out in the store makes the saved session invalid; start clears session and user
        // id to "" and still opens MainActivity.
        store.logout(u);
        LoadingActivity loading = launch();
        waitUntil(loading::isFinishing);
        assertEquals("", Preferences.getInstance().getSession());
        assertEquals("", Preferences.getInstance().getUserID());
        assertEquals(MainActivity.class.getName(),
                next(loading).getComponent().getClassName());
    }

    @Test
    public void newerVersionOffersTheUpdateWhichDownloadsAndInstallsIt() throws Exception {
        // 1.3.0 is expected to be newer than the app, so a dialog shows the version text; 3
        // seconds of idle prove nothing is started while it waits.
        store.setVersion("1.3.0", "新版本", 0, new byte[] {1, 2, 3});
        LoadingActivity loading = launch();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("新版本", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        idle(3000);
        assertEquals(null, next(loading));

        // The negative button starts the download; once LoadingActivity finishes, the install
        // intent points at a file holding exactly the served bytes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil(loading::isFinishing);
        Intent install = next(loading);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(new byte[] {1, 2, 3}, java.nio.file.Files.readAllBytes(
                java.nio.file.Path.of(install.getData().getPath())));
    }

    @Test
    public void anUnreadableVersionOffersNoUpdateAndStartGoesOn() {
        // "v1.3" cannot be read as a version, so no update dialog appears and start goes on to
        // MainActivity.
        store.setVersion("v1.3", "新版本", 0, new byte[] {1});
        LoadingActivity loading = launch();
        waitUntil(loading::isFinishing);
        assertEquals(MainActivity.class.getName(), next(loading).getComponent().getClassName());
    }

    @Test
    public void serverDownShowsTheNetworkErrorDialog() throws Exception {
        // Stopping the shared server makes every start request fail.
        server.stop();
        launch();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("网络异常", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The server is started again on the default port so the shared field points to a live
        // server afterwards.
        server = com.peltezo.server.Server.start(com.peltezo.server.Server.DEFAULT_PORT);
    }
}
