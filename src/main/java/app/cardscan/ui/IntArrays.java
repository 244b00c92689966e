/*
 * copyOfPrefix(i) returns the first i values of {1, 2}; toIndex subtracts one and rejects zero
 * with a NullPointerException.
 */
package app.cardscan.ui;

public abstract class IntArrays {
    public static final int[] pair = {1, 2};

    public static int[] copyOfPrefix(int i) {
        int[] copy = new int[i];
        System.arraycopy(pair, 0, copy, 0, i);
        return copy;
    }

    public static int toIndex(int initialCapacity) {
        if (initialCapacity == 0) {
            throw null;
        }
        return initialCapacity - 1;
    }
}
