/* Plain stand-in for Flutter's key event response callback. */
package io.flutter.embedding.android;

public interface d0_2 {
    void a(boolean handled);
}
