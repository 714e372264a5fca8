package com.peltezo.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.peltezo.app.data.Preferences;
import com.peltezo.server.Server;
import com.peltezo.server.Store;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
    }

    @After
    public void stopServer() {
        server.stop();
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
