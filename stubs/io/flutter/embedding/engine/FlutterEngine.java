// Stand-in for the Flutter embedding's FlutterEngine: owns one DartExecutor (and so one BinaryMessenger).
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor;

    public FlutterEngine(Context context) {
        dartExecutor = new DartExecutor();
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
