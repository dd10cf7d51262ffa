package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Stand-in for Realm's RealmQuery (see io.realm.Realm): filters and sorts the rows of one model
 * class by its public fields.
 */
public class RealmQuery<E extends RealmObject> {
    private final Class<E> clazz;
    private final List<E> rows;

    RealmQuery(Class<E> clazz, List<E> rows) {
        this.clazz = clazz;
        this.rows = rows;
    }

    private Object valueOf(E row, String fieldName) {
        try {
            Field field = clazz.getField(fieldName);
            return field.get(row);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No field " + fieldName + " in " + clazz.getSimpleName(), e);
        }
    }

    public RealmQuery<E> equalTo(String fieldName, Object value) {
        rows.removeIf(row -> !Objects.equals(valueOf(row, fieldName), value));
        return this;
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, long value) {
        rows.removeIf(row -> ((Number) valueOf(row, fieldName)).longValue() > value);
        return this;
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, long value) {
        rows.removeIf(row -> ((Number) valueOf(row, fieldName)).longValue() < value);
        return this;
    }

    @SuppressWarnings("unchecked")
    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        Comparator<E> order = Comparator.comparing(row -> (Comparable<Object>) valueOf(row, fieldName));
        rows.sort(sortOrder == Sort.ASCENDING ? order : order.reversed());
        return this;
    }

    public E findFirst() {
        return rows.isEmpty() ? null : rows.get(0);
    }

    public RealmResults<E> findAll() {
        // A fixed snapshot; real results are live and follow later changes.
        return new RealmResults<>(Collections.unmodifiableList(new ArrayList<>(rows)));
    }
}
