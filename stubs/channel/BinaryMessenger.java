/*
 * Plain stand-in for the Flutter engine's binary messenger, which no registry here serves.
 * Messages pass as objects, with no codec: the Dart side sends to the handler registered for a
 * channel name, and events for the Dart side go to the listener it registered under that name.
 */
package channel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BinaryMessenger {
    private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
    /** The Dart side's listeners for messages from the app, by channel name. */
    public final Map<String, BinaryReply> dart = new ConcurrentHashMap<>();

    /** Registers the app's handler for a channel; null removes it. */
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    /** From the Dart side: the reply gets null when no handler is registered for the channel. */
    public void send(String channel, Object message, BinaryReply reply) {
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) reply.reply(null);
        else handler.onMessage(message, reply);
    }

    public interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    /** Gets the reply envelope of one message. */
    public interface BinaryReply {
        void reply(Object reply);
    }
}
