package com.belritro.util;

import java.util.Objects;

public class ArrayUtil {

    /**
     * Index of the first element equal to value, -1 if none.
     */
    public static int indexOf(Object value, Object[] array) {
        for (int i = 0; i < array.length; i++) {
            // Objects.equals lets a null value match a null element.
            if (Objects.equals(value, array[i])) {
                return i;
            }
        }
        return -1;
    }
}
