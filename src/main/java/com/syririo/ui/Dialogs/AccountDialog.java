/*
 * Shows a ranked user's rank, name, wallet, referral count and avatar in a popup and lets the
 * viewer follow or unfollow that user. onCreate fills the views from the RankItem and picks the
 * follow icon from its following flag. A click checks connectivity, closes the dialog and sends
 * followUser asking for the opposite of that flag. On a success reply the app data is refreshed,
 * the optional listener is told and the icon is flipped.
 */
package com.syririo.ui.Dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syririo.R;
import com.syririo.Utils.Utils;
import com.syririo.app.API;
import com.syririo.app.AppController;
import com.syririo.app.OnDoneListener;
import com.syririo.ui.Views.RankUserView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AccountDialog extends AlertDialog implements View.OnClickListener {
    /**
     * Supplies every displayed value, plus the id and following flag that the follow request uses.
     */
    RankUserView.RankItem rankItem;
    /**
     * Stays null when the two-argument constructor is used, which is why the callback checks it
     * before calling.
     */
    OnDoneListener onFollowedListener;
    /**
     * Kept as a field so the asynchronous callback can swap its icon after the request finishes.
     */
    ImageButton followButton;

    public AccountDialog(RankUserView.RankItem rankItem, Context context) {
        super(context);
        this.rankItem = rankItem;
    }

    public AccountDialog(RankUserView.RankItem rankItem, Context context, OnDoneListener onFollowedListener) {
        super(context);
        this.rankItem = rankItem;
        this.onFollowedListener = onFollowedListener;
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_account_popup);
        setCancelable(true);

        ((TextView)findViewById(R.id.nameView)).setText(rankItem.rank + ". " + rankItem.name);
        ((TextView)findViewById(R.id.walletView)).setText(getContext().getString(R.string.wallet_label, rankItem.wallet));
        ((TextView)findViewById(R.id.refereesView)).setText(getContext().getString(R.string.referred_users, rankItem.referredUsers));
        // A missing avatar bitmap falls back to the bundled user drawable.
        if (rankItem.avatar == null) {
            ((ImageView)findViewById(R.id.avatarView)).setImageResource(R.drawable.user);
        } else {

            ((ImageView)findViewById(R.id.avatarView)).setImageBitmap(rankItem.avatar);
        }

        followButton = findViewById(R.id.followButton);
        // A minus icon means the user is already followed, so a click will unfollow; plus means
        // the opposite.
        if (rankItem.following) {
            followButton.setImageResource(R.drawable.ic_follow_minus);
        } else {
            followButton.setImageResource(R.drawable.ic_follow_plus);
        }
        followButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        if (!Utils.isOnline(getContext())) {
            Toast.makeText(getContext(), R.string.no_connection, Toast.LENGTH_LONG).show();
            return;
        }

        // The dialog closes before the request is sent, so every result reaches the user through
        // toasts or the listener.
        dismiss();

        // The last argument is the wanted new state: true to follow when currently not following,
        // false to unfollow.
        AppController.getInstance().api.followUser(AppController.getInstance().apiKey, rankItem.id, !rankItem.following)
                .enqueue(new Callback<API.Response>() {
                    @Override
                    public void onResponse(Call<API.Response> call, Response<API.Response> response) {
                        // Retrofit gives a null body for an unsuccessful HTTP status, and that
                        // case ends here with no message.
                        API.Response body = response.body();
                        if (body == null)
                            return;
                        // 600 refreshes app data, tells the listener and flips the icon, 601
                        // shows the follow-limit message, and any other code does nothing.
                        switch (body.code) {
                            case 600:
                                AppController.getInstance().update();
                                if (onFollowedListener != null)
                                    onFollowedListener.onDone();
                                try {
                                    // rankItem.following is not changed here, so it still holds
                                    // the state from before the request: not following means the
                                    // user is now followed, so the icon becomes minus.
                                    if (!rankItem.following) {
                                        followButton.setImageResource(R.drawable.ic_follow_minus);
                                    } else {
                                        followButton.setImageResource(R.drawable.ic_follow_plus);
                                    }
                                } catch(NullPointerException e){
                                    e.printStackTrace();
                                }
                            break;
                            case 601:
                                Toast.makeText(getContext(), R.string.follow_limit, Toast.LENGTH_LONG).show();
                            break;
                        }
                    }

                    @Override
                    public void onFailure(Call<API.Response> call, Throwable t) {
                        // Reached on a transport failure such as a dropped connection, not on a
                        // server error code.
                        Toast.makeText(getContext(), R.string.an_error_occurred, Toast.LENGTH_LONG).show();
                        t.printStackTrace();
                    }
                });
    }
}
