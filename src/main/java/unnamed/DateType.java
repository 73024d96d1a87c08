/*
 * The date class that a DefaultDateTypeAdapter reads and writes.
 */
package unnamed;

public enum DateType {
    DATE
}
