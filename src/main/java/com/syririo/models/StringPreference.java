package com.syririo.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm record holding one named String setting; the name is the primary key, so names cannot
 * repeat.
 */
public class StringPreference extends RealmObject {

    @PrimaryKey
    public String name;

    public String value;

    public StringPreference() {
    }

    public StringPreference(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
