/*
 * Application object that every screen reaches through getInstance. onCreate restores the login
 * and language from Realm and builds the Retrofit API. update() writes users, config and account
 * into Realm and then calls the registered OnDoneListeners. logOut wipes Realm and the login kept
 * in memory. The fields userId, apiKey and language mirror the Realm rows of the same names, so a
 * change to one must also change the other, as changeLanguage and logOut do.
 */
package com.syririo.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.syririo.R;
import com.syririo.models.BooleanPreference;
import com.syririo.models.DoublePreference;
import com.syririo.models.IntPreference;
import com.syririo.models.StringPreference;
import com.syririo.models.User;
import com.syririo.ui.Activities.LoginActivity;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The application: holds the server API, the stored login (userId -1 when nobody is logged in)
 * and the listeners that redraw the screens after update().
 */
public class AppController extends Application {
    /**
     * Names of config and account values that the screens read as numbers or flags; every other
     * name is stored as a StringPreference.
     */
    private static final List<String> INT_PREFERENCES = Arrays.asList("coins", "amount0", "amount1", "amount2", "amount3");
    /**
     * Names are matched exactly in storePreferences. A value under one of these names that does
     * not parse throws inside update's transaction, which Realm then cancels, so nothing from that
     * update is stored and no listener is called.
     */
    private static final List<String> DOUBLE_PREFERENCES = Arrays.asList("cost0", "cost1", "cost2", "cost3");
    private static final List<String> BOOLEAN_PREFERENCES = Arrays.asList("collectedDailyBonus");

    /**
     * Set in onCreate, which Android runs before any activity or fragment of the app.
     */
    private static AppController instance;

    public API api;
    public String apiKey;
    /**
     * -1 means no login. onCreate overwrites it from the stored userId row, and logOut puts it
     * back to -1.
     */
    public int userId = -1;
    public String language;
    public List<Integer> avatarsBeingDownloaded = new ArrayList<>();
    /**
     * A listener stays referenced by the application until it is unregistered, so each screen must
     * unregister when its view goes away.
     */
    private final List<OnDoneListener> updateGetListeners = new ArrayList<>();

    public static AppController getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Realm has to be initialized before the getDefaultInstance call below and before any
        // screen reads Realm.
        Realm.init(this);

        try (Realm realm = Realm.getDefaultInstance()) {
            IntPreference storedUserId = realm.where(IntPreference.class).equalTo("name", "userId").findFirst();
            StringPreference storedApiKey = realm.where(StringPreference.class).equalTo("name", "apiKey").findFirst();
            StringPreference storedLanguage = realm.where(StringPreference.class).equalTo("name", "language").findFirst();
            // A missing row leaves the field at its default: -1 for userId, and null for apiKey
            // and language.
            if (storedUserId != null)
                userId = storedUserId.getValue();
            if (storedApiKey != null)
                apiKey = storedApiKey.getValue();
            if (storedLanguage != null)
                language = storedLanguage.getValue();
        }

        // Retrofit answers on the main thread, where the screens' callbacks expect to run.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        api = new Retrofit.Builder()
                .baseUrl(getString(R.string.api_base_url))
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        mainHandler.post(command);
                    }
                })
                .build()
                .create(API.class);
    }

    public void registerUpdateGetListener(OnDoneListener listener) {
        // Registering the same listener a second time is ignored, so one update calls each
        // listener once.
        if (!updateGetListeners.contains(listener))
            updateGetListeners.add(listener);
    }

    public void unregisterUpdateGetListener(OnDoneListener listener) {
        updateGetListeners.remove(listener);
    }

    /**
     * Fetches users, config and account; on 600 replaces the stored users, stores the values and
     * tells every listener.
     */
    public void update() {
        // Without an API key no request is sent, and listeners are not called.
        if (apiKey == null)
            return;
        api.getUpdate(apiKey).enqueue(new Callback<API.UpdateResponse>() {
            @Override
            public void onResponse(Call<API.UpdateResponse> call, Response<API.UpdateResponse> response) {
                final API.UpdateResponse update = response.body();
                // A null body, which Retrofit gives for a non-2xx HTTP status, or any code other
                // than 600 leaves Realm unchanged and calls no listener.
                if (update == null || update.code != 600)
                    return;
                try (Realm realm = Realm.getDefaultInstance()) {
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            // Every user is deleted before the insert, so users missing from the
                            // answer disappear. Both steps run in one transaction, so readers
                            // never see an empty table.
                            realm.delete(User.class);
                            realm.insertOrUpdate(update.users);
                            storePreferences(realm, update.config);
                            storePreferences(realm, update.account);
                        }
                    });
                }
                // Iterating over a copy lets a listener register or unregister while it is being
                // called, without a ConcurrentModificationException.
                for (OnDoneListener listener : new ArrayList<>(updateGetListeners))
                    listener.onDone();
            }

            @Override
            public void onFailure(Call<API.UpdateResponse> call, Throwable t) {
                // A network failure is only logged, and listeners are not called.
                t.printStackTrace();
            }
        });
    }

    private static void storePreferences(Realm realm, List<StringPreference> preferences) {
        for (StringPreference preference : preferences) {
            String name = preference.name;
            String value = preference.getValue();
            if (INT_PREFERENCES.contains(name))
                realm.insertOrUpdate(new IntPreference(name, Integer.parseInt(value)));
            else if (DOUBLE_PREFERENCES.contains(name))
                realm.insertOrUpdate(new DoublePreference(name, Double.parseDouble(value)));
            else if (BOOLEAN_PREFERENCES.contains(name))
                realm.insertOrUpdate(new BooleanPreference(name, Boolean.parseBoolean(value)));
            else
                realm.insertOrUpdate(preference);
        }
    }

    /**
     * Stores the language and tells the server; the caller restarts the screens in it.
     */
    public void changeLanguage(final String language) {
        // The field and the Realm row are both written before the request is sent, so the choice
        // is kept even when the server call fails.
        this.language = language;
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.insertOrUpdate(new StringPreference("language", language));
                }
            });
        }
        // The server's answer is not read, and a failure is only logged.
        api.changeLanguage(apiKey, language).enqueue(new Callback<API.Response>() {
            @Override
            public void onResponse(Call<API.Response> call, Response<API.Response> response) {
            }

            @Override
            public void onFailure(Call<API.Response> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    /**
     * Forgets the login and every stored value, and goes back to the login screen.
     */
    public void logOut(Activity activity) {
        // With apiKey null, any later update() call returns without a request.
        userId = -1;
        apiKey = null;
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    // deleteAll removes every Realm object, including users, config and account
                    // values, and not just the login rows.
                    realm.deleteAll();
                }
            });
        }
        Intent loginIntent = new Intent(activity, LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK empties the back stack, so Back on the login screen
        // cannot return to a screen of the old login.
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(loginIntent);
        activity.finish();
    }
}
