package io.realm;

/**
 * Stand-in for Realm's RealmObject (see io.realm.Realm): the base class of the stored models.
 */
public abstract class RealmObject {
}
