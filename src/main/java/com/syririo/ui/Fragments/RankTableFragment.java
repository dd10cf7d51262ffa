/*
 * Shows a leaderboard of User rows read from the default Realm: either the ten best ranks, or a
 * short window around the signed-in user. The fragment caches its inflated view and its mode, and
 * stays registered with AppController for update notifications from onViewCreated to
 * onDestroyView. It redraws through updateViews when the view is created and on each onDone
 * callback. updateViews fills RankUserView rows by position, so the number of rows in each layout
 * limits how many users can be shown.
 */
package com.syririo.ui.Fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syririo.R;
import com.syririo.app.AppController;
import com.syririo.app.OnDoneListener;
import com.syririo.models.User;
import com.syririo.ui.Views.RankUserView;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

public class RankTableFragment extends Fragment implements OnDoneListener {

    /**
     * Root view kept after the first creation so onCreateView can hand the same view back;
     * updateViews looks up every row through it.
     */
    View view;
    /**
     * Mode flag from the "scrollToMe" argument; it picks both the layout and the branch taken in
     * updateViews.
     */
    boolean scrollToMe;

    public RankTableFragment() {
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A reused view skips reading the arguments again, so scrollToMe keeps the value from the
        // first creation.
        if (view != null)
            return view;

        scrollToMe = getArguments() != null && getArguments().getBoolean("scrollToMe", false);
        return inflater.inflate(scrollToMe ? R.layout.fragment_rank_table_scrolled : R.layout.fragment_rank_table, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.view = view;
        // Pairs with the unregister in onDestroyView, so update callbacks arrive only while this
        // view exists.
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
        // The scrolled layout has seven rows (indices 0 to 6) and the plain one has ten; the fixed
        // indices used below rely on these sizes.
        RankUserView[] userViews;
        if (scrollToMe)
            userViews = new RankUserView[]{view.findViewById(R.id.user1View), view.findViewById(R.id.user2View)
                    , view.findViewById(R.id.user3View), view.findViewById(R.id.user4View)
                    , view.findViewById(R.id.user5View), view.findViewById(R.id.user6View)
                    , view.findViewById(R.id.user7View)};
        else
            userViews = new RankUserView[]{view.findViewById(R.id.user1View), view.findViewById(R.id.user2View)
                    , view.findViewById(R.id.user3View), view.findViewById(R.id.user4View)
                    , view.findViewById(R.id.user5View), view.findViewById(R.id.user6View)
                    , view.findViewById(R.id.user7View), view.findViewById(R.id.user8View)
                    , view.findViewById(R.id.user9View)
                    , view.findViewById(R.id.user10View)};

        try (Realm realm = Realm.getDefaultInstance()) {
            // The signed-in user, matched by AppController's userId. Every branch needs it to flag
            // the owner's own row, and a missing record ends in the NullPointerException handler.
            User owner = realm.where(User.class).equalTo("id", AppController.getInstance().userId).findFirst();

            if (!scrollToMe) {
                // Top ten by rank value, lowest first, and row i gets the i-th result. With fewer
                // than ten matches, the remaining rows keep whatever they showed before.
                RealmResults<User> topUsers = realm.where(User.class).lessThanOrEqualTo("rank", 10).sort("rank", Sort.ASCENDING).findAll();
                for (int i = 0; i < topUsers.size(); i++) {
                    User user = topUsers.get(i);
                    RankUserView userView = userViews[i];
                    RankUserView.RankItem rankItem = new RankUserView.RankItem(user.getId(), user.getRank(), user.getDisplayedName()
                            , user.getWallet(), user.getAbout(), user.getId() == owner.getId(), user.getAvatar(getContext())
                            , user.getReferredUsers(), user.getFollowing());
                    userView.setItem(rankItem);
                }
            } else {
                // Highest rank value, shown pinned at the bottom when the owner is far from it
                User lastUser = realm.where(User.class).sort("rank", Sort.DESCENDING).findFirst();
                // More than three ranks between the owner and the bottom gives a window around the
                // owner plus the pinned last row; otherwise the bottom six are shown. For example,
                // last rank 30 and owner rank 26 gives 4 and the window branch, while owner rank
                // 27 gives 3 and the bottom-six branch.
                if (lastUser.getRank() - owner.getRank() > 3) {
                    RealmResults<User> scrolledUsers;
                    // The window covers the owner's rank plus and minus two, in rows 0 to 4, so
                    // rank 10 gives 8 to 12. Owner ranks 1 and 2 would cut the window off at the
                    // top, so ranks up to 5 are taken instead.
                    if (owner.getRank() > 2)
                        scrolledUsers = realm.where(User.class).lessThanOrEqualTo("rank", owner.getRank() + 2).greaterThanOrEqualTo("rank", owner.getRank() - 2).sort("rank", Sort.ASCENDING).findAll();
                    else
                        scrolledUsers = realm.where(User.class).lessThanOrEqualTo("rank", 5).sort("rank", Sort.ASCENDING).findAll();

                    for (int i = 0; i < scrolledUsers.size(); i++) {
                        User user = scrolledUsers.get(i);
                        RankUserView userView = userViews[i];
                        RankUserView.RankItem rankItem = new RankUserView.RankItem(user.getId(), user.getRank(), user.getDisplayedName()
                                , user.getWallet(), user.getAbout(), user.getId() == owner.getId(), user.getAvatar(getContext())
                                , user.getReferredUsers(), user.getFollowing());
                        userView.setItem(rankItem);
                    }

                    RankUserView userView = userViews[6];
                    RankUserView.RankItem rankItem = new RankUserView.RankItem(lastUser.getId(), lastUser.getRank(), lastUser.getDisplayedName()
                            , lastUser.getWallet(), lastUser.getAbout(), lastUser.getId() == owner.getId(), lastUser.getAvatar(getContext())
                            , lastUser.getReferredUsers(), lastUser.getFollowing());
                    userView.setItem(rankItem);

                    // Row 5 is hidden and row 6 holds the pinned last user, with the separator
                    // between the window and that row shown.
                    view.findViewById(R.id.separator).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.separator1).setVisibility(View.GONE);
                    userViews[5].setVisibility(View.GONE);
                    userViews[6].setVisibility(View.VISIBLE);
                } else {
                    // Rows 0 to 5 are used and row 6 keeps its place but is invisible, so the
                    // layout does not shift.
                    view.findViewById(R.id.separator).setVisibility(View.GONE);
                    view.findViewById(R.id.separator1).setVisibility(View.VISIBLE);
                    userViews[5].setVisibility(View.VISIBLE);
                    userViews[6].setVisibility(View.INVISIBLE);

                    RealmResults<User> scrolledUsers = realm.where(User.class).sort("rank", Sort.DESCENDING).findAll();
                    int count = Math.min(6, scrolledUsers.size());

                    for (int i = 0; i < count; i++) {
                        // Row 0 gets the sixth user from the bottom and row 5 the last. For
                        // example, with ranks 1 to 30, rows 0 to 5 show 25 to 30. With fewer than
                        // six users, the first rows show them all and the rest keep their content.
                        User user = scrolledUsers.get(count - 1 - i);
                        RankUserView userView = userViews[i];
                        RankUserView.RankItem rankItem = new RankUserView.RankItem(user.getId(), user.getRank(), user.getDisplayedName()
                                , user.getWallet(), user.getAbout(), user.getId() == owner.getId(), user.getAvatar(getContext())
                                , user.getReferredUsers(), user.getFollowing());
                        userView.setItem(rankItem);
                    }
                }
            }
        } catch (IndexOutOfBoundsException | NullPointerException e) {
            e.printStackTrace();
        }
    }
}
