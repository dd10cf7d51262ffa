package com.syririo.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm record holding one named int setting, keyed uniquely by its name.
 */
public class IntPreference extends RealmObject {

    @PrimaryKey
    public String name;

    public int value;

    public IntPreference() {
    }

    public IntPreference(String name, int value) {
        this.name = name;
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
