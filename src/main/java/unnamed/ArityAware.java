/*
 * A function object that knows how many arguments it takes.
 */
package unnamed;

public interface ArityAware {
    int getArity();
}
