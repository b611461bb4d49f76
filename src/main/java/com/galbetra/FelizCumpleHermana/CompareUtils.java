package com.galbetra.FelizCumpleHermana;

public class CompareUtils {
    /**
     * Null-safe equals: two nulls are equal.
     */
    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
