/*
 * Toggles whether the current user follows the user shown in a RankUserView, when that view is
 * tapped. It opens the default Realm, finds the stored User whose id matches the view's rank item,
 * and reads its following flag. It then sends an asynchronous follow request carrying the inverse
 * of that flag. A success code shows a followed or unfollowed toast and calls AppController's
 * update(); a network failure shows a generic toast.
 */
package com.syririo.ui.Views;

import android.view.View;
import android.widget.Toast;

import com.syririo.R;
import com.syririo.app.API;
import com.syririo.app.AppController;
import com.syririo.models.User;

import io.realm.Realm;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class FollowClickListener implements View.OnClickListener {

    /**
     * The row whose rankItem id picks the User and whose context hosts every toast.
     */
    final RankUserView rankUserView;

    FollowClickListener(RankUserView rankUserView) {
        this.rankUserView = rankUserView;
    }

    @Override
    public void onClick(View v) {
        try (Realm realm = Realm.getDefaultInstance()) {
            // Looks the User up by the rank item's id, using the flag stored in Realm rather than
            // the RankItem's own following field.
            User user = realm.where(User.class)
                    .equalTo("id", rankUserView.rankItem.id)
                    .findFirst();
            // Read now, as the Realm and its objects are closed when the response arrives.
            final boolean following = user.getFollowing();

            // The third argument requests the opposite state: a user with following true is sent
            // false (an unfollow), and vice versa.
            AppController.getInstance().api.followUser(
                    AppController.getInstance().apiKey,
                    user.getId(),
                    !following
            ).enqueue(new Callback<API.Response>() {
                @Override
                public void onResponse(Call<API.Response> call, Response<API.Response> response) {
                    final API.Response r = response.body();
                    if (r != null) {
                        // Only code 600 is acted on; any other code, like a null body, ends the
                        // callback with no message and no update.
                        switch (r.code) {
                            case 600:
                                // The message is picked from the following flag as it was sent.
                                if (following) {
                                    Toast.makeText(
                                            rankUserView.getContext(),
                                            R.string.unfollowed,
                                            Toast.LENGTH_LONG
                                    ).show();
                                } else {
                                    Toast.makeText(
                                            rankUserView.getContext(),
                                            R.string.followed,
                                            Toast.LENGTH_LONG
                                    ).show();
                                }
                                // Runs only after a confirmed change, so the follow state is not
                                // refreshed on a rejected request.
                                AppController.getInstance().update();
                                break;
                        }
                    }
                }

                @Override
                public void onFailure(Call<API.Response> call, Throwable t) {
                    // A failed call shows the app_name string as the toast text rather than a
                    // specific error.
                    Toast.makeText(
                            rankUserView.getContext(),
                            R.string.app_name,
                            Toast.LENGTH_LONG
                    ).show();
                    t.printStackTrace();
                }
            });
        }
    }
}
