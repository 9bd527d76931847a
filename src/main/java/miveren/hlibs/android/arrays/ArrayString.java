package miveren.hlibs.android.arrays;

import java.util.List;

public class ArrayString {

    /**
     * Copies the list into a new array in the same order.
     */
    public static String[] fromList(List<String> list) {
        // An empty list gives an empty array; a null list throws.
        return list.toArray(new String[0]);
    }
}
