/* Stand-in for Flutter's MethodChannel: a named channel on a messenger. */
package channel;

import android.content.pm.PackageManager;

import java.io.IOException;

import plugin.ChannelResult;

public final class MethodChannel {
    public final BinaryMessenger messenger;
    public final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Calls reach the handler; one that throws is answered with error "error" and its message. */
    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            ChannelResult result = new ChannelResult(reply);
            try {
                handler.onMethodCall((MethodCall) message, result);
            } catch (Exception e) {
                result.error("error", e.getMessage(), null);
            }
        });
    }

    /** Plain stand-in for Flutter's method call handler. */
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, ChannelResult result) throws PackageManager.NameNotFoundException, IOException;
    }
}
