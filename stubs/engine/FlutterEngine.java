/* Plain stand-in for Flutter's engine: only its Dart executor's messenger. */
package engine;

import androidx.lifecycle.n_2;

public final class FlutterEngine {
    public final DartExecutor dartExecutor = new DartExecutor();

    public static final class DartExecutor {
        public final n_2 binaryMessenger = new n_2();
    }
}
