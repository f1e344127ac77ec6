package com.torlelin.utils;

public final class FuncsStapleDto {
    /* Holds only static helper methods. */


    public static <T1, T2> boolean equalObjs(T1 obj1, T2 obj2) {
        // Two nulls are equal. A null never equals a non-null.
        return ((obj1 == obj2) || (obj1 != null && obj2 != null && obj1.equals(obj2)));
    }
}
