/*
 * Stand-in for Flutter's event channel handler: "listen" starts the stream (ending one that
 * runs), "cancel" ends it; each is answered [null] when done.
 */
package plugin;

import channel.BinaryMessenger;
import channel.EventSinkImpl;
import channel.MethodCall;
import channel.MethodChannel;
import channel.StreamHandler;

import java.util.Arrays;

public final class StreamRegistration implements BinaryMessenger.BinaryMessageHandler {
    private final MethodChannel channel;
    private final StreamHandler handler;
    private EventSinkImpl sink;

    public StreamRegistration(MethodChannel channel, StreamHandler handler) {
        this.channel = channel;
        this.handler = handler;
    }

    @Override
    public void onMessage(Object message, BinaryMessenger.BinaryReply reply) {
        MethodCall call = (MethodCall) message;
        if (sink != null) {
            sink.end();
            sink = null;
            handler.onCancel(call.arguments);
        }
        if (call.method.equals("listen")) {
            sink = new EventSinkImpl(channel.messenger, channel.name);
            handler.onListen(call.arguments, sink);
        } else if (!call.method.equals("cancel")) {
            reply.reply(null);
            return;
        }
        // A cancel with no stream running still gets [null] here, where Flutter answers it with an
        // error.
        reply.reply(Arrays.asList((Object) null));
    }
}
