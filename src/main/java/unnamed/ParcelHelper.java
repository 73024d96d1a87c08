/*
 * Parcel helpers; LOADED is read to make sure the class is initialized.
 */
package unnamed;

public final class ParcelHelper {
    public static final int LOADED = 1;
}
