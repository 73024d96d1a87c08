/*
 * Stand-in for the Flutter engine: its Dart executor holds the binary messenger through which the
 * Dart side's method calls reach the handlers that the app registers.
 */
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public final class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
