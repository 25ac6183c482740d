/* Plain stand-in for Flutter's key event response callback. */
package io.flutter.embedding.android;

public interface KeyEventResponseHandler {
    void onFrameworkResponse(boolean handled);
}
