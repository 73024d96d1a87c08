/*
 * Opens a stream of display changes and then re-routes the display listeners that opening it
 * registered. It compares the DisplayManager's listener list before and after it builds the
 * DisplayChangeFlow. Each listener that was added is unregistered and replaced by a
 * RestoringDisplayListener that holds the added ones.
 */
package unnamed;

import android.hardware.display.DisplayManager;

import java.util.ArrayList;
import java.util.Iterator;

public final class DisplayWatcher {
    public final ContextOwner owner;

    public DisplayWatcher(ContextOwner owner, int i) {
        // The int argument is ignored.
        this(owner);
    }

    public DisplayChangeFlow watchDisplays() {
        ContextOwner owner = this.owner;
        DisplayManager displayManager = (DisplayManager) owner.context.getSystemService("display");
        // Snapshot taken before the flow is built, so the later difference contains only what its
        // constructor registered.
        ArrayList listenersBefore = DisplayManagers.getListeners(displayManager);
        DisplayChangeFlow flow = new DisplayChangeFlow(this);
        ArrayList addedListeners = DisplayManagers.getListeners(displayManager);
        // Keeps only the listeners that creating the flow registered
        addedListeners.removeAll(listenersBefore);
        if (!addedListeners.isEmpty()) {
            Iterator it = addedListeners.iterator();
            while (it.hasNext()) {
                displayManager.unregisterDisplayListener((DisplayManager.DisplayListener) it.next());
                displayManager.registerDisplayListener(new RestoringDisplayListener(addedListeners, displayManager, 0), null);
            }
        }
        return flow;
    }

    private DisplayWatcher(ContextOwner owner) {
        // Throws NullPointerException at once for a null owner.
        owner.getClass();
        this.owner = owner;
    }
}
