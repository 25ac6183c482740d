/* Plain stand-in for Flutter's engine: only its Dart executor's messenger. */
package engine;

import channel.BinaryMessenger;

public final class FlutterEngine {
    public final DartExecutor dartExecutor = new DartExecutor();

    public static final class DartExecutor {
        public final BinaryMessenger binaryMessenger = new BinaryMessenger();
    }
}
