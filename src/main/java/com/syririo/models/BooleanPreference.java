/*
 * Realm record holding one named boolean setting; the name is the primary key, so each name has at
 * most one stored value.
 */
package com.syririo.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class BooleanPreference extends RealmObject {

    @PrimaryKey
    public String name;

    public boolean value;

    /**
     * Realm needs this public no-argument constructor to build instances it reads back.
     */
    public BooleanPreference() {
    }

    public BooleanPreference(String name, boolean value) {
        this.name = name;
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }
}
