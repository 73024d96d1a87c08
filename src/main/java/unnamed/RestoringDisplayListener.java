/*
 * Hands each display event on to the display listeners it holds.
 */
package unnamed;

import android.hardware.display.DisplayManager;

import java.util.List;

/**
 * Fans each added, removed or changed display event out to a fixed list of display listeners, in
 * list order and with the same display id.
 */
public final class RestoringDisplayListener implements DisplayManager.DisplayListener {
    /**
     * Every element must be a DisplayManager.DisplayListener, because each callback casts its
     * elements to that type and a wrong element throws ClassCastException.
     */
    public final List listeners;
    public final DisplayManager displayManager;
    public final int mode;

    public RestoringDisplayListener(List listeners, DisplayManager displayManager, int mode) {
        this.listeners = listeners;
        this.displayManager = displayManager;
        this.mode = mode;
    }

    @Override
    public void onDisplayAdded(int displayId) {
        // An exception thrown by one listener ends the loop, so the listeners after it in the list
        // miss that event.
        for (Object l : listeners) ((DisplayManager.DisplayListener) l).onDisplayAdded(displayId);
    }

    @Override
    public void onDisplayRemoved(int displayId) {
        for (Object l : listeners) ((DisplayManager.DisplayListener) l).onDisplayRemoved(displayId);
    }

    @Override
    public void onDisplayChanged(int displayId) {
        for (Object l : listeners) ((DisplayManager.DisplayListener) l).onDisplayChanged(displayId);
    }
}
