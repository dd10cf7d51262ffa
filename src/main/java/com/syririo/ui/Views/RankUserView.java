/*
 * Shows one ranking row: avatar, rank, name, wallet amount and about text, taken from a RankItem.
 * The constructor inflates the row layout into this LinearLayout and blanks the fields. setItem
 * fills them, adds a gold border when the row is the current user's, and registers the container
 * for clicks. A click on another user's row opens an AccountDialog for that item. The
 * package-private rankItem field is also read by FollowClickListener for the id to follow.
 */
package com.syririo.ui.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.syririo.R;
import com.syririo.ui.Dialogs.AccountDialog;

public class RankUserView extends LinearLayout implements View.OnClickListener {

    CircularImageView avatarView;
    TextView rankView;
    TextView nameView;
    TextView walletView;
    TextView aboutView;

    RankItem rankItem;
    View container;

    public RankUserView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        // Attaches the layout as children of this view, which the findViewById calls below rely
        // on.
        inflate(context, R.layout.item_rank_user, this);

        avatarView = findViewById(R.id.avatarView);
        rankView = findViewById(R.id.rankView);
        nameView = findViewById(R.id.nameView);
        walletView = findViewById(R.id.walletView);
        aboutView = findViewById(R.id.aboutText);
        container = findViewById(R.id.container);

        avatarView.setImageBitmap(null);
        rankView.setText("");
        nameView.setText("");
        walletView.setText("");
        container.setBackground(null);
    }

    /**
     * Must run before any click is handled, because onClick reads rankItem; the click listener is
     * registered here for that reason. Each call replaces the previous item and redraws every
     * field.
     */
    public void setItem(RankItem rankItem) {
        this.rankItem = rankItem;

        container.setOnClickListener(this);
        // A missing bitmap falls back to the bundled user drawable, so the previous avatar never
        // stays on screen.
        if (rankItem.avatar == null)
            avatarView.setImageResource(R.drawable.user);
        else
            avatarView.setImageBitmap(rankItem.avatar);

        // Rank 3 displays as "3.".
        rankView.setText(rankItem.rank + ".");
        nameView.setText(rankItem.name);
        // The wallet value is passed as the format argument of the wallet_label string.
        walletView.setText(getContext().getString(R.string.wallet_label, rankItem.wallet));

        aboutView.setText(rankItem.about);

        // Both branches set the background, so a border from an earlier item is removed when a
        // later setItem shows another user.
        if (rankItem.isMe) {
            container.setBackground(getResources().getDrawable(R.drawable.gold_border));
        } else {
            container.setBackground(null);
        }
    }

    @Override
    public void onClick(View v) {
        // The current user's own row opens no dialog.
        if (v.getId() == R.id.container && !rankItem.isMe) {
            AccountDialog dialog = new AccountDialog(rankItem, getContext());
            dialog.show();
        }
    }


    /**
     * Rank information to include
     */
    public static class RankItem {
        public int id;
        public int rank;
        public String name;
        public double wallet;
        public String about;
        public boolean isMe;
        public Bitmap avatar;
        public int referredUsers;
        public boolean following;

        public RankItem(int id, int rank, String name, double wallet, String about, boolean isMe, Bitmap avatar, int referredUsers, boolean following) {
            this.id = id;
            this.rank = rank;
            this.name = name;
            this.wallet = wallet;
            this.about = about;
            this.isMe = isMe;
            this.avatar = avatar;
            this.referredUsers = referredUsers;
            this.following = following;
        }

        @Override
        public boolean equals(Object other) {
            // Two items are equal when their ids match, even if rank, name or wallet differ.
            return other instanceof RankItem && id == ((RankItem) other).id;
        }
    }
}
