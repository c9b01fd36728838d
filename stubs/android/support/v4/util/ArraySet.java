/*
 * Small replacement for the Support Library's ArraySet. The Support Library is published only on
 * Google's Maven repository, which this build cannot reach. The framework's android.util.ArraySet
 * is final, so this Set keeps one and hands every operation to it.
 */
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.Iterator;

/**
 * Unlike the Support Library ArraySet, this has no valueAt.
 */
public class ArraySet<E> extends AbstractSet<E> {
    private final android.util.ArraySet<E> items = new android.util.ArraySet<>();

    @Override
    public boolean add(E e) {
        return items.add(e);
    }

    @Override
    public boolean contains(Object o) {
        return items.contains(o);
    }

    @Override
    public boolean remove(Object o) {
        return items.remove(o);
    }

    @Override
    public Iterator<E> iterator() {
        return items.iterator();
    }

    @Override
    public int size() {
        return items.size();
    }
}
