/*
 * Fills a table at class load that setScreenState reads at index state − 1; slots found through
 * IntArrays hold 1 and 2.
 */
package app.cardscan.ui;

public abstract class StateMap {

    public static final int[] indexMap;

    static {
        indexMap = new int[IntArrays.copyOfPrefix(2).length];
        try {
            indexMap[IntArrays.toIndex(1)] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            indexMap[IntArrays.toIndex(2)] = 2;
        } catch (NoSuchFieldError e2) {
        }
    }
}
