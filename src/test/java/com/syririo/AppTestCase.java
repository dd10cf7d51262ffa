/*
 * Base class for Robolectric tests that run the real AppController against an ApiServer, which is
 * started before each test and stopped after it. The server's port is taken from api_base_url, the
 * URL the app's Retrofit client uses, so the app's requests reach it. Retrofit posts callbacks to
 * the main looper, so tests call waitFor or settle to idle that looper until an answer has been
 * handled. newUser and storeLogin prepare a logged-in account.
 */
package com.syririo;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.syririo.app.API;
import com.syririo.app.AppController;
import com.syririo.models.IntPreference;
import com.syririo.models.StringPreference;

import io.realm.Realm;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ApiServer;

/**
 * Runs the app under Robolectric against a fresh stand-in server on the port of its setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected ApiServer server;

    @Before
    public void startServer() throws IOException {
        server = new ApiServer(Uri.parse(app().getString(R.string.api_base_url)).getPort());
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static AppController app() {
        return AppController.getInstance();
    }

    /** Runs the main looper until the condition holds, as the app's callbacks arrive. */
    protected static void waitFor(BooleanSupplier condition) {
        // A condition still false after ten seconds fails the test. Each round idles the looper,
        // checks the condition, then sleeps 10 ms so the server's threads can answer.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("Timed out waiting");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for half a second, for checks that nothing changes. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 500;
        // The condition only turns true once the time has passed, so the looper keeps being idled
        // for the whole 500 ms.
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Opens the link of the server's last mail, as the user would in a browser. */
    protected void openMailedLink() throws IOException {
        String mail = server.outbox.get(server.outbox.size() - 1);
        try (InputStream in = new URL(mail.substring(mail.indexOf("http"))).openStream()) {
            while (in.read() != -1) ;
        }
    }

    /** Registers and activates a user on the server; returns its login. */
    protected API.LoginResponse newUser(String username) throws IOException {
        // execute() runs synchronously on the test thread, so no looper idling is needed here. The
        // mailed link is opened before login.
        app().api.addUser(username, username + "@mail.test", "secret", null).execute();
        openMailedLink();
        return app().api.login(username, "secret").execute().body();
    }

    /** Stores a login as LoginActivity does after a 600. */
    protected static void storeLogin(final API.LoginResponse login) {
        app().userId = login.userId;
        app().apiKey = login.apiKey;
        app().language = login.language;
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                r.insertOrUpdate(new IntPreference("userId", login.userId));
                r.insertOrUpdate(new StringPreference("apiKey", login.apiKey));
            });
        }
    }
}
