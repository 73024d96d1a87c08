/*
 * A stream of display changes: it registers a display listener on the watcher's DisplayManager
 * and keeps the ids of the displays added, changed or removed since, in order.
 */
package unnamed;

import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class DisplayChangeFlow implements DisplayManager.DisplayListener {
    public final List<Integer> changes = new ArrayList<>();

    public DisplayChangeFlow(DisplayWatcher watcher) {
        DisplayManager displayManager = (DisplayManager) watcher.owner.context.getSystemService("display");
        displayManager.registerDisplayListener(this, new Handler(Looper.getMainLooper()));
    }

    @Override
    public void onDisplayAdded(int displayId) {
        changes.add(displayId);
    }

    @Override
    public void onDisplayRemoved(int displayId) {
        changes.add(displayId);
    }

    @Override
    public void onDisplayChanged(int displayId) {
        changes.add(displayId);
    }
}
