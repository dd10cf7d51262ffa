package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Realm database: Realm's runtime is native Android code and its model proxies
 * come from a Gradle transformer, so neither runs on the JVM host. This one keeps the objects in
 * memory, one table per model class keyed by its @PrimaryKey field, with the calls the app makes.
 * Queries hand out the stored objects themselves, so changes made in a transaction are kept.
 */
public class Realm implements Closeable {
    private static final Map<Class<?>, Map<Object, RealmObject>> tables = new HashMap<>();

    public interface Transaction {
        void execute(Realm realm);
    }

    /**
     * Starts an empty store.
     */
    public static void init(Context context) {
        synchronized (tables) {
            // Every start is empty; the real init keeps the database on disk.
            tables.clear();
        }
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    private static Map<Object, RealmObject> table(Class<?> clazz) {
        return tables.computeIfAbsent(clazz, c -> new LinkedHashMap<>());
    }

    private static Object primaryKey(RealmObject object) {
        for (Field field : object.getClass().getFields()) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                try {
                    return field.get(object);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(object.getClass().getSimpleName() + " has no @PrimaryKey");
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        synchronized (tables) {
            return new RealmQuery<>(clazz, new ArrayList<>((Collection<E>) table(clazz).values()));
        }
    }

    public void executeTransaction(Transaction transaction) {
        synchronized (tables) {
            // An exception leaves earlier changes in place; the real transaction rolls them back.
            transaction.execute(this);
        }
    }

    public void insertOrUpdate(RealmObject object) {
        synchronized (tables) {
            // Works outside a transaction here; the real call throws IllegalStateException there.
            table(object.getClass()).put(primaryKey(object), object);
        }
    }

    public void insertOrUpdate(Collection<? extends RealmObject> objects) {
        for (RealmObject object : objects)
            insertOrUpdate(object);
    }

    public void delete(Class<? extends RealmObject> clazz) {
        synchronized (tables) {
            table(clazz).clear();
        }
    }

    public void deleteAll() {
        synchronized (tables) {
            tables.clear();
        }
    }

    @Override
    public void close() {
    }
}
