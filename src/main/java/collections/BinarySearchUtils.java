/*
 * Binary search over the first size elements of sorted int and long arrays, plus shared empty
 * arrays.
 */
package collections;

import kotlin.jvm.internal.Intrinsics;

public abstract class BinarySearchUtils {

    public static final int[] EMPTY_INTS = {};

    public static final Object[] EMPTY_OBJECTS = {};

    /**
     * Returns the index of a match, or ~insertionPoint when the value is absent, which is always
     * negative. For {1,3,5} with size 3 and value 4: mid 1 moves low to 2, then mid 2 moves high
     * to 1, so the result is ~2 = -3. Size 0 returns -1, and with duplicates any matching index
     * may be returned.
     */
    public static final int binarySearchInt(int size, int value, int[] array) {
        Intrinsics.checkNotNullParameter(array, "array");
        int high = size - 1;
        int low = 0;
        while (low <= high) {
            // The unsigned shift gives the right midpoint even when low + high overflows int.
            int mid = (low + high) >>> 1;
            int midValue = array[mid];
            if (midValue < value) {
                low = mid + 1;
            } else {
                if (midValue <= value) {
                    return mid;
                }
                high = mid - 1;
            }
        }
        return ~low;
    }

    public static final int binarySearchLong(long[] array, int size, long value) {
        Intrinsics.checkNotNullParameter(array, "array");
        int high = size - 1;
        int low = 0;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            long midValue = array[mid];
            if (midValue < value) {
                low = mid + 1;
            } else {
                if (midValue <= value) {
                    return mid;
                }
                high = mid - 1;
            }
        }
        return ~low;
    }
}
