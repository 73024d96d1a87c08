/*
 * Keeps the latest location that the location manager delivers.
 */
package unnamed;

import android.location.Location;
import android.location.LocationListener;

public final class LocationCallbackListener implements LocationListener {
    public volatile Location lastLocation;

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
    }
}
