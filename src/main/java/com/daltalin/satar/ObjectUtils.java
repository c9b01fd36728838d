package com.daltalin.satar;

public final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * Null-safe equals: two nulls are equal.
     */
    public static boolean equal(Object a, Object b) {
        // a == b covers both nulls and the same instance.
        return a == b || (a != null && a.equals(b));
    }
}
