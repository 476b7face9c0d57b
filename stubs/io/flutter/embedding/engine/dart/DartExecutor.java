// Stand-in for the Flutter embedding's DartExecutor: gives access to the engine's single BinaryMessenger.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
    private final BinaryMessenger binaryMessenger;

    public DartExecutor() {
        binaryMessenger = new BinaryMessenger();
    }

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }
}
