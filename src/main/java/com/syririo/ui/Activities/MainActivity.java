/*
 * Hosts four tab fragments in one container, switched by a bottom navigation bar, under a toolbar
 * that shows the user's rank, name, wallet and coin count read from Realm. A tab change commits a
 * replace transaction and then asks AppController for an update. The activity registers itself
 * with AppController as an OnDoneListener, and onDone redraws the toolbar from Realm. The
 * interface language comes from AppController and is applied to the base context before the layout
 * is inflated. Results from other activities go to the share dialog, and each credited share is
 * reported to the server through onShared.
 */
package com.syririo.ui.Activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;
import com.syririo.R;
import com.syririo.Utils.Utils;
import com.syririo.app.AppController;
import com.syririo.app.OnDoneListener;
import com.syririo.models.IntPreference;
import com.syririo.models.User;
import com.syririo.ui.Dialogs.BuyCoinsDialog;
import com.syririo.ui.Dialogs.ShareDialog;
import com.syririo.ui.Fragments.FollowingFragment;
import com.syririo.ui.Fragments.HomeFragment;
import com.syririo.ui.Fragments.MyAccountFragment;
import com.syririo.ui.Fragments.WelcomeMessageFragment;

import io.realm.Realm;

import java.util.Locale;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, OnDoneListener {

    /**
     * Filled only by updateToolbar; each keeps its old text when the matching Realm row is
     * missing.
     */
    TextView rankView;
    TextView nameView;
    TextView walletView;
    TextView coinsView;

    public ShareDialog shareDialog;
    /**
     * Public so ShareClickListener can register its Facebook share callback on it.
     */
    public CallbackManager callbackManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        navigation = findViewById(R.id.bottomView);
        navigation.setTextVisibility(false);
        navigation.enableAnimation(false);
        navigation.enableShiftingMode(false);
        navigation.enableItemShiftingMode(false);


        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        // A null tint list shows the menu icons in their own colours instead of one tint.
        navigation.setItemIconTintList(null);

        // Created before any share can start, because ShareClickListener reads it when the
        // Facebook button is tapped.
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);

        homeFragment = new HomeFragment();
        welcomeMessageFragment = new WelcomeMessageFragment();
        myAccountFragment = new MyAccountFragment();
        followingFragment = new FollowingFragment();
        fragmentManager = getSupportFragmentManager();


        // The four replaces are queued in this order, so homeFragment, queued last, is the one
        // left in the container.
        replaceFragment(welcomeMessageFragment);
        replaceFragment(myAccountFragment);
        replaceFragment(followingFragment);
        replaceFragment(homeFragment);


        // The coin icon and the coin count both open BuyCoinsDialog through onClick.
        findViewById(R.id.coinsIcon).setOnClickListener(this);
        findViewById(R.id.coinsView).setOnClickListener(this);

        rankView = findViewById(R.id.rankView);
        nameView = findViewById(R.id.nameView);
        walletView = findViewById(R.id.walletView);
        coinsView = findViewById(R.id.coinsView);


        // Paired with the unregister in onDestroy, so the listener lasts only as long as this
        // activity.
        AppController.getInstance().registerUpdateGetListener(this);

        // Being offline only shows a toast, and setup goes on.
        if (!Utils.isOnline(this))
            Toast.makeText(this, R.string.no_connection, Toast.LENGTH_LONG).show();

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // attachBaseContext runs before onCreate, so the chosen locale is already in place when
        // setContentView inflates the layout.
        super.attachBaseContext(updateBaseContextLocale(newBase));
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Home is selected again after onCreate has run. updateToolbar then fills the toolbar at
        // once from what Realm already holds, and onDone fills it again later.
        replaceFragment(homeFragment);
        AppController.getInstance().update();
        updateToolbar();
    }


    @Override
    public void onBackPressed() {
        // Cases are tab positions in menu order, so they must change with the menu. On tab 2, Back
        // first clears a non-empty search and only goes home on the next press. Going home selects
        // the home tab, so the next Back lands on tab 0, the only one that lets the system handle
        // Back.
        switch (navigation.getCurrentItem()) {
            case 2:
                if (!followingFragment.searchBar.getText().toString().isEmpty())
                    followingFragment.searchBar.setText("");
                else
                    navigation.setSelectedItemId(R.id.navigation_home);
                break;
            case 3:
            case 1:
                navigation.setSelectedItemId(R.id.navigation_home);
                break;
            default:
                super.onBackPressed();
        }
    }

    private Context updateBaseContextLocale(Context context) {
        String language = AppController.getInstance().language;
        // With no language set, the context is returned unchanged and the default Locale is left
        // alone.
        if (language == null)
            return context;

        Locale locale = new Locale(language);
        // Locale.setDefault changes the default for the whole process, so String.format in
        // updateToolbar uses it too. With "de", a wallet of 12.5 becomes "12,50€".
        Locale.setDefault(locale);

        // From API 24, createConfigurationContext returns a new context. Older versions change the
        // given context's Resources in place and return that same context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return updateResourcesLocale(context, locale);
        } else {
            return updateResourcesLocaleLegacy(context, locale);
        }
    }

    @Override
    public void onDone() {
        updateToolbar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppController.getInstance().unregisterUpdateGetListener(this);
    }

    @TargetApi(Build.VERSION_CODES.N)
    private Context updateResourcesLocale(Context context, Locale locale) {
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    @SuppressWarnings("deprecation")
    private Context updateResourcesLocaleLegacy(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }

    /**
     * Read by onBackPressed through getCurrentItem, so the tab positions there follow this view's
     * menu order.
     */
    BottomNavigationViewEx navigation;
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // Every tab selection asks for a refresh, after the commit is queued, so the tab's
            // fragment listens before the answer arrives. An unknown item id returns false, so the
            // selection stays where it was.
            switch (item.getItemId()) {
                case R.id.navigation_home:
                    replaceFragment(homeFragment);
                    break;
                case R.id.navigation_welcome:
                    replaceFragment(welcomeMessageFragment);
                    break;
                case R.id.navigation_following:
                    replaceFragment(followingFragment);
                    break;
                case R.id.navigation_myaccount:
                    replaceFragment(myAccountFragment);
                    break;
                default:
                    return false;
            }
            AppController.getInstance().update();
            return true;
        }

    };

    private HomeFragment homeFragment;
    private WelcomeMessageFragment welcomeMessageFragment;
    private MyAccountFragment myAccountFragment;
    private FollowingFragment followingFragment;
    private FragmentManager fragmentManager;

    /**
     * commit() queues the transaction rather than running it at once. It throws
     * IllegalStateException if called after the activity has saved its state.
     */
    private void replaceFragment(Fragment fragment) {
        fragmentManager
                .beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commit();
    }


    @Override
    public void onClick(View view) {
        // Ids other than the two coin views are ignored.
        switch (view.getId()) {
            case R.id.coinsIcon:
            case R.id.coinsView:
                BuyCoinsDialog.initialize(this);
                break;
        }
    }

    /**
     * Credits a share: sharedOn is 0 for Facebook, 1 for Twitter and 2 for other apps.
     */
    public void onShared(int sharedOn) {
        // The request runs in the background with the stored apiKey. ApiResponseCallback handles
        // the answer, and a code of 600 leads to an update that ends in onDone and a toolbar
        // refresh.
        AppController.getInstance().api.shared(AppController.getInstance().apiKey, sharedOn).enqueue(new ApiResponseCallback(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed to shareDialog whatever its request code, including the tweet
        // composer's REQ_CODE_TWEET.
        shareDialog.onActivityResult(requestCode, resultCode, data);
    }



    @SuppressLint("SetTextI18n")
    public void updateToolbar() {
        try {
            // try-with-resources closes the Realm at the end of the block, so the Realm objects
            // read here are used only inside it.
            try(Realm realm = Realm.getDefaultInstance()) {
                // The user is matched on AppController.userId. findFirst returns null when no row
                // matches, and then rank, name and wallet are left as they were.
                User user = realm.where(User.class).equalTo("id", AppController.getInstance().userId).findFirst();

                if (user != null) {
                    // Rank 3 is shown as "3.".
                    rankView.setText(user.rank + ".");
                    nameView.setText(user.displayedName);
                    // "%.2f" rounds to two decimals, so a wallet of 4.5 is shown as "4.50€".
                    walletView.setText(String.format("%.2f€", user.wallet));
                }

                // The coin count is a separate IntPreference row named "coins", shown even when no
                // user row exists.
                IntPreference coins = realm.where(IntPreference.class).equalTo("name", "coins").findFirst();
                if (coins != null)
                    coinsView.setText("" + coins.value);
            }
        } catch (NullPointerException e) {
            // A NullPointerException anywhere in the lookup or the view updates is only logged,
            // and the toolbar may be left partly updated.
            e.printStackTrace();
        }
    }


}
