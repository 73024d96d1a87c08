/*
 * An installed ride app found by RideAppScanner: its package and its label on this device.
 */
package unnamed;

public final class RideOption extends Tuple {
    public final String pkg;
    public final String label;

    public RideOption(String pkg, String label) {
        super(pkg, label);
        this.pkg = pkg;
        this.label = label;
    }
}
