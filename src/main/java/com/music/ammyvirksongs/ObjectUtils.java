/*
 * Null-safe equality: true when both are null or a.equals(b).
 */
package com.music.ammyvirksongs;

final class ObjectUtils {

    static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
