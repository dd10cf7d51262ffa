package com.syririo.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm record holding one named double setting, keyed uniquely by its name.
 */
public class DoublePreference extends RealmObject {

    @PrimaryKey
    public String name;

    public double value;

    public DoublePreference() {
    }

    public DoublePreference(String name, double value) {
        this.name = name;
        this.value = value;
    }

    public double getValue() {
        return value;
    }
}
