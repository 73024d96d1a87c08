/*
 * Reads the display listeners that a DisplayManager has registered with the display manager
 * global, by reflection on its list of listener delegates.
 */
package unnamed;

import android.hardware.display.DisplayManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public final class DisplayManagers {
    public static ArrayList getListeners(DisplayManager displayManager) {
        ArrayList listeners = new ArrayList();
        try {
            Field globalField = DisplayManager.class.getDeclaredField("mGlobal");
            globalField.setAccessible(true);
            Object global = globalField.get(displayManager);
            Field delegatesField = global.getClass().getDeclaredField("mDisplayListeners");
            delegatesField.setAccessible(true);
            for (Object delegate : (List) delegatesField.get(global)) {
                Field listenerField = delegate.getClass().getDeclaredField("mListener");
                listenerField.setAccessible(true);
                listeners.add(listenerField.get(delegate));
            }
        } catch (Exception ignored) {
        }
        return listeners;
    }
}
