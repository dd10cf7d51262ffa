/*
 * Fragment that fills usersList either from Realm or from the server, depending on the search bar.
 * An empty bar lists stored users with following set, sorted by rank ascending so that rank 1
 * comes first. Any text sends getMatchingUsers and shows its answer. updateViews runs when the
 * view is created, on each text change through the TextWatcher, and on each AppController update
 * through onDone. The listener is registered in onViewCreated and removed in onDestroyView.
 */
package com.syririo.ui.Fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.syririo.R;
import com.syririo.app.API;
import com.syririo.app.AppController;
import com.syririo.app.OnDoneListener;
import com.syririo.models.User;
import com.syririo.ui.Dialogs.AccountDialog;
import com.syririo.ui.Views.RankUserView;

import io.realm.Realm;
import io.realm.Sort;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The followed users while the search bar is empty, else the users whose name matches it. A tapped
 * user opens AccountDialog, and the list redraws after a follow or unfollow.
 */
public class FollowingFragment extends Fragment implements OnDoneListener, TextWatcher {

    /**
     * Null until onViewCreated, and updateViews returns early while it is null.
     */
    public EditText searchBar;
    LinearLayout usersList;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_following, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        usersList = view.findViewById(R.id.usersList);
        searchBar = view.findViewById(R.id.searchBar);
        searchBar.addTextChangedListener(this);
        // Registered after searchBar is set, because onDone calls updateViews, which reads it.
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
        // Guards onDone and other calls that arrive before the view exists or after the fragment
        // has been detached.
        if (searchBar == null || getContext() == null)
            return;
        String typedName = searchBar.getText().toString();
        if (typedName.isEmpty()) {
            try (Realm realm = Realm.getDefaultInstance()) {
                // showUsers builds the rows from the Realm results before the try block closes
                // Realm.
                showUsers(realm.where(User.class).equalTo("following", true).sort("rank", Sort.ASCENDING).findAll());
            }
            return;
        }
        // Each text change sends its own request, so answers can arrive in any order.
        AppController.getInstance().api.getMatchingUsers(AppController.getInstance().apiKey, typedName).enqueue(new Callback<API.SearchResponse>() {
            @Override
            public void onResponse(Call<API.SearchResponse> call, Response<API.SearchResponse> response) {
                // For example, after typing MA and then MAR, an answer for MA that arrives last
                // compares MA with MAR and is dropped.
                API.SearchResponse body = response.body();
                // An answer for text that was typed over since is dropped.
                if (body != null && body.code == 600 && typedName.equals(searchBar.getText().toString()))
                    showUsers(body.users);
            }

            @Override
            public void onFailure(Call<API.SearchResponse> call, Throwable t) {
                // getContext() can be null after detachment, and any exception from showing the
                // toast is ignored.
                try {
                    Toast.makeText(getContext(), R.string.an_error_occurred, Toast.LENGTH_LONG).show();
                } catch (Exception ignored) {}
                t.printStackTrace();
            }
        });
    }

    private void showUsers(List<User> users) {
        // A late server answer can arrive after detachment, and without a context no rows can be
        // built.
        if (getContext() == null)
            return;
        // The list is rebuilt from scratch each time, so an empty result leaves it empty.
        usersList.removeAllViews();
        for (User user : users) {
            final RankUserView userView = new RankUserView(getContext(), null);
            // The row is marked as the user's own when its id equals the logged-in userId.
            final RankUserView.RankItem rankItem = new RankUserView.RankItem(user.getId(), user.getRank(), user.getDisplayedName()
                    , user.getWallet(), user.getAbout(), user.getId() == AppController.getInstance().userId, user.getAvatar(getContext())
                    , user.getReferredUsers(), user.getFollowing());
            userView.setItem(rankItem);
            // Replaces the row's own listener, so that the dialog tells this list about a follow.
            userView.findViewById(R.id.container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AccountDialog(rankItem, getContext(), FollowingFragment.this).show();
                }
            });
            usersList.addView(userView);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on every character change, so each keystroke on non-empty text sends a search
        // request.
        updateViews();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
