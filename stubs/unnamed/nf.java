/*
 * Stand-in for the Flutter engine's FlutterActivity, which cannot be had here. onCreate creates
 * the engine stand-in xf and hands it to configureFlutterEngine, where the app registers its
 * method channels; the engine stays reachable for the host (the start runner and the tests).
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

public class nf extends Activity {
    private xf flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new xf();
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(xf flutterEngine) {
    }

    public xf getFlutterEngine() {
        return flutterEngine;
    }
}
