/*
 * Immutable pair of ints; the constructor's first argument becomes first and its second becomes
 * second.
 */
package unnamed;

public final class IntPair {
    public final int first;
    public final int second;

    public IntPair(int i, int i2) {
        this.second = i2;
        this.first = i;
    }
}
