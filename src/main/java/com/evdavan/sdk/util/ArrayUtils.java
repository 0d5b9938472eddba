/*
 * Reports whether an int array holds a value by linear scan; a null array holds nothing.
 */
package com.evdavan.sdk.util;

public class ArrayUtils {

    public static boolean contains(int[] array, int value) {
        if (array == null) {
            return false;
        }
        for (int item : array) {
            if (item == value) {
                return true;
            }
        }
        return false;
    }
}
