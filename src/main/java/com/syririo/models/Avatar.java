/*
 * Realm record pairing a unique avatar id with its stored string form, which getAvatar turns into
 * a Bitmap.
 */
package com.syririo.models;

import android.graphics.Bitmap;

import com.syririo.Utils.Utils;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Avatar extends RealmObject {

    @PrimaryKey
    public int id;

    public String avatar;

    public Avatar(){
    }

    public Avatar(int id, String avatar) {
        this.id = id;
        this.avatar = avatar;
    }

    /**
     * Decodes again on every call; no Bitmap is kept on the object.
     */
    public Bitmap getAvatar() {
        return Utils.decodeBitmap(avatar);
    }
}
