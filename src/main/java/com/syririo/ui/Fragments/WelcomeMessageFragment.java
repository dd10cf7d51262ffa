/*
 * Shows one of three HTML texts stored as StringPreference records in Realm, switched by three tab
 * buttons, and lets the user share the app or collect a daily bonus. The state field records the
 * chosen tab; each tab click sets it and calls updateViews, which also runs on view creation and
 * on each AppController onDone callback while registered. updateViews reads the text and the
 * collectedDailyBonus flag fresh from the default Realm each time and tints the buttons to match
 * both. The reward button sends a Retrofit call and handles the reply asynchronously behind a
 * non-cancelable progress dialog.
 */
package com.syririo.ui.Fragments;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.syririo.R;
import com.syririo.Utils.Utils;
import com.syririo.app.API;
import com.syririo.app.AppController;
import com.syririo.app.OnDoneListener;
import com.syririo.models.BooleanPreference;
import com.syririo.models.StringPreference;
import com.syririo.ui.Activities.MainActivity;
import com.syririo.ui.Dialogs.ShareDialog;

import io.realm.Realm;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WelcomeMessageFragment extends Fragment implements OnDoneListener, View.OnClickListener {

    /**
     * Kept so onCreateView can return the same view on later creations.
     */
    View view;
    ImageButton infoButton, tipsButton, promoButton, rewardButton, shareButton;
    TextView contentView;
    /**
     * Taken from the host activity only when it is a MainActivity; otherwise it keeps its previous
     * value.
     */
    ShareDialog shareDialog;
    /**
     * Selected tab: 0 info, 1 tips, 2 promo. Any other value leaves the text and the tab tints
     * unchanged.
     */
    int state = 0;

    public WelcomeMessageFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Done before the cached-view check so the dialog is refreshed from the current host on
        // every creation.
        if (getActivity() instanceof MainActivity) {
            shareDialog = ((MainActivity) getActivity()).shareDialog;
        }
        if (view != null)
            return view;

        return inflater.inflate(R.layout.fragment_welcome_message, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.view = view;
        contentView = view.findViewById(R.id.contentView);
        tipsButton = view.findViewById(R.id.tipsButton);
        promoButton = view.findViewById(R.id.promoButton);
        infoButton = view.findViewById(R.id.infoButton);
        rewardButton = view.findViewById(R.id.rewardButton);
        shareButton = view.findViewById(R.id.shareButton);

        tipsButton.setOnClickListener(this);
        promoButton.setOnClickListener(this);
        infoButton.setOnClickListener(this);
        rewardButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);

        // Paired with the unregister in onDestroyView so onDone only redraws while this view
        // exists.
        AppController.getInstance().registerUpdateGetListener(this);
        updateViews();
    }

    @Override
    public void onDone() {
        updateViews();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AppController.getInstance().unregisterUpdateGetListener(this);
    }

    public void updateViews() {
        // Each case loads the preference named for its tab, highlights that tab's button with a
        // translucent white filter and clears the other two.
        switch (state) {
            case 0:
                try (Realm realm = Realm.getDefaultInstance()) {
                    StringPreference textPreference = realm.where(StringPreference.class).equalTo("name", "infoText")
                            .findFirst();
                    // A missing record makes getValue throw; the catch keeps the old text, and the
                    // tints below are still applied because they sit outside the try.
                    Utils.setTextViewHTML(getContext(), contentView, textPreference.getValue());
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                infoButton.setColorFilter(Color.argb(100, 255, 255, 255));
                tipsButton.setColorFilter(null);
                promoButton.setColorFilter(null);
                break;
            case 1:
                try (Realm realm = Realm.getDefaultInstance()) {
                    StringPreference textPreference = realm.where(StringPreference.class).equalTo("name", "tipsText")
                            .findFirst();
                    Utils.setTextViewHTML(getContext(), contentView, textPreference.getValue());
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                infoButton.setColorFilter(null);
                tipsButton.setColorFilter(Color.argb(100, 255, 255, 255));
                promoButton.setColorFilter(null);
                break;
            case 2:
                try (Realm realm = Realm.getDefaultInstance()) {
                    StringPreference textPreference = realm.where(StringPreference.class).equalTo("name", "promoText")
                            .findFirst();
                    Utils.setTextViewHTML(getContext(), contentView, textPreference.getValue());
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                infoButton.setColorFilter(null);
                tipsButton.setColorFilter(null);
                promoButton.setColorFilter(Color.argb(100, 255, 255, 255));
                break;
        }
        // Runs for every state. The reward button is dimmed only when the flag exists and is true,
        // so a missing record counts as not collected.
        try (Realm realm = Realm.getDefaultInstance()) {
            BooleanPreference isCollectedPreference = realm.where(BooleanPreference.class).equalTo("name", "collectedDailyBonus").findFirst();
            if (isCollectedPreference != null && isCollectedPreference.getValue())
                rewardButton.setColorFilter(Color.argb(150, 54, 54, 54));
            else
                rewardButton.setColorFilter(null);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.infoButton:
                state = 0;
                updateViews();
                break;
            case R.id.tipsButton:
                state = 1;
                updateViews();
                break;
            case R.id.promoButton:
                state = 2;
                updateViews();
                break;
            case R.id.shareButton:
                // shareDialog is set only under MainActivity, as done in onCreateView.
                shareDialog.show();
                break;
            case R.id.rewardButton:
                // The offline check ends the click before any dialog or request is made.
                if (!Utils.isOnline(getContext())) {
                    Toast.makeText(getContext(), R.string.no_connection, Toast.LENGTH_LONG).show();
                    break;
                }

                // It cannot be cancelled by back or an outside touch, so it stays up until one of
                // the callbacks dismisses it.
                final ProgressDialog progressDialog = new ProgressDialog(getContext());
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);

                // The request carries the stored apiKey. enqueue runs it off the main thread, and
                // Retrofit delivers the callbacks on the Android main thread, where the views may
                // be touched.
                Call<API.Response> call = AppController.getInstance().api.collectBonus(AppController.getInstance().apiKey);
                call.enqueue(new Callback<API.Response>() {
                    @Override
                    public void onResponse(Call<API.Response> call, Response<API.Response> response) {
                        // Retrofit returns a null body for non-2xx responses. In that case only the
                        // dialog is closed.
                        API.Response serverResponse = response.body();
                        // The button is dimmed only once the bonus is collected, now or before.
                        if (serverResponse != null && (serverResponse.code == 600 || serverResponse.code == 601))
                            rewardButton.setColorFilter(Color.argb(150, 54, 54, 54));
                        // Dismissed before any toast, for every response including unknown codes.
                        progressDialog.dismiss();
                        if (serverResponse != null) {
                            switch (serverResponse.code) {
                                case 600:
                                    Toast.makeText(getContext(), R.string.bonus_collected, Toast.LENGTH_LONG).show();
                                    // Only a fresh collection asks AppController to update; 601
                                    // leaves the data as it is.
                                    AppController.getInstance().update();
                                    break;
                                case 601:
                                    Toast.makeText(getContext(), R.string.bonus_already_collected, Toast.LENGTH_LONG).show();
                                    break;
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<API.Response> call, Throwable t) {
                        progressDialog.dismiss();
                        // The toast is guarded so an exception from it does not stop the stack
                        // trace from being printed.
                        try {
                            Toast.makeText(getContext(), R.string.an_error_occurred, Toast.LENGTH_LONG).show();
                        } catch (Exception ignored) {
                        }

                        t.printStackTrace();
                    }
                });

                // Shown after enqueue; the callbacks only run later on the main thread, so the
                // dialog is up before either can dismiss it.
                progressDialog.show();
                break;
        }
    }
}
