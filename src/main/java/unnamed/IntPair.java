/*
 * Immutable pair of ints; the constructor's first argument becomes first and its second becomes
 * second.
 */
package unnamed;

public final class IntPair {
    public final int first;
    public final int second;

    public IntPair(int first, int second) {
        this.second = second;
        this.first = first;
    }
}
