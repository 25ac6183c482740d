/*
 * Plain stand-in for the Flutter engine's binary messenger, which no registry here serves.
 * Messages pass as objects, with no codec: the Dart side sends to the handler registered for a
 * channel name, and events for the Dart side go to the listener it registered under that name.
 */
package androidx.lifecycle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import t0.b_2;

public final class n_2 {
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    /** The Dart side's listeners for messages from the app, by channel name. */
    public final Map<String, b_2> dart = new ConcurrentHashMap<>();

    /** Registers the app's handler for a channel; null removes it. */
    public void e(String channel, Handler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    /** From the Dart side: the reply gets null when no handler is registered for the channel. */
    public void send(String channel, Object message, b_2 reply) {
        Handler handler = handlers.get(channel);
        if (handler == null) reply.q(null);
        else handler.onMessage(message, reply);
    }

    public interface Handler {
        void onMessage(Object message, b_2 reply);
    }
}
