/*
 * Realm-persisted user profile whose avatar is resolved lazily. getAvatar looks up the matching
 * Avatar row in the default Realm. On a miss it enqueues an API download, records the id in
 * AppController's avatarsBeingDownloaded so repeat calls send no second request, and returns null.
 * A response with code 600 is stored as an Avatar row and AppController.update() is called, so a
 * later call returns the decoded Bitmap.
 */
package com.syririo.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.syririo.R;
import com.syririo.app.API;
import com.syririo.app.AppController;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class User extends RealmObject {

    @PrimaryKey
    public int id;

    /**
     * -1 means no avatar, and getAvatar then returns null at once.
     */
    public int avatarId;
    public String displayedName;
    public int rank;
    public double wallet;
    public boolean following;
    public int referredUsers;
    public String about;

    public User() {
        avatarId = -1;
        about = "";
    }

    public Bitmap getAvatar(final Context context) {
        if (avatarId == -1) {
            return null;
        }

        // Try-with-resources closes this Realm on every return path, including the null return
        // after a download is started.
        try (Realm realm = Realm.getDefaultInstance()) {
            Avatar result = realm.where(Avatar.class).equalTo("id", avatarId).findFirst();
            if (result == null) {
                // Copied into a final local so the callback stores and clears the id that was
                // requested, even if the field changes meanwhile.
                final int tempAvatarId = avatarId;
                final AppController appController = AppController.getInstance();
                if (!appController.avatarsBeingDownloaded.contains(tempAvatarId)) {
                    appController.api.getAvatar(AppController.getInstance().apiKey, avatarId).enqueue(new Callback<API.AvatarResponse>() {
                        @Override
                        public void onResponse(Call<API.AvatarResponse> call, Response<API.AvatarResponse> response){
                            // Boxed so that on a List this removes the value rather than an index;
                            // done before the body check, so any response allows a retry.
                            appController.avatarsBeingDownloaded.remove(Integer.valueOf(tempAvatarId));
                            final API.AvatarResponse avatarResponse = response.body();
                            if (avatarResponse != null && avatarResponse.code==600) {
                                try (Realm realm = Realm.getDefaultInstance()) {
                                    realm.executeTransaction(new Realm.Transaction() {
                                        @Override
                                        public void execute(Realm realm) {
                                            // insertOrUpdate replaces any row already stored under
                                            // this id.
                                            realm.insertOrUpdate(new Avatar(tempAvatarId, avatarResponse.avatar));
                                        }
                                    });
                                }
                                AppController.getInstance().update();
                            }
                        }
                        @Override
                        public void onFailure(Call<API.AvatarResponse> call, Throwable t) {
                            try {
                                Toast.makeText(context, R.string.an_error_occurred, Toast.LENGTH_LONG).show();
                            } catch (Exception e) {
                                // Failures while showing the toast are ignored
                            }
                            t.printStackTrace();
                            // Clearing the id after a failure lets the next getAvatar call try
                            // again.
                            appController.avatarsBeingDownloaded.remove(Integer.valueOf(tempAvatarId));
                        }
                    });
                    // Until a callback removes this id, further calls return null without sending
                    // a new request.
                    appController.avatarsBeingDownloaded.add(tempAvatarId);
                }
                return null;
            } else {
                try {
                    // Decoding failures become null, the same result as a missing avatar.
                    return result.getAvatar();
                }catch (Exception e) {
                    return null;
                }
            }
        }
    }

    public void setAvatarId(int avatarId) {
        this.avatarId = avatarId;
    }

    public int getId() {
        return id;
    }

    public int getRank() {
        return rank;
    }

    public String getDisplayedName() {
        return displayedName;
    }

    public double getWallet() {
        return wallet;
    }

    public int getReferredUsers() {
        return referredUsers;
    }

    public boolean getFollowing() {
        return following;
    }

    public String getAbout() {
        return about;
    }
}
