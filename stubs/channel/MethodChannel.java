/* Stand-in for Flutter's MethodChannel: a named channel on a messenger. */
package channel;

import androidx.lifecycle.n_2;

import plugin.ChannelResult;

public final class MethodChannel {
    public final n_2 messenger;
    public final String name;

    public MethodChannel(n_2 messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Calls reach the handler; one that throws is answered with error "error" and its message. */
    public void setMethodCallHandler(t0.n_2 handler) {
        messenger.e(name, handler == null ? null : (message, reply) -> {
            ChannelResult result = new ChannelResult(reply);
            try {
                handler.p((MethodCall) message, result);
            } catch (Exception e) {
                result.error("error", e.getMessage(), null);
            }
        });
    }
}
