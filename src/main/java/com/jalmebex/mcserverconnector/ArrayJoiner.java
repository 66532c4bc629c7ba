/*
 * Joins array elements, appending the delimiter after every element including the last; an empty
 * array gives an empty string.
 */
package com.jalmebex.mcserverconnector;

class ArrayJoiner {

    static String join(Object[] array, String delimiter) {
        if (array.length == 0) return "";

        StringBuilder out = new StringBuilder();
        for (Object o : array) {
            out.append(o).append(delimiter);
        }
        return out.toString();
    }
}
