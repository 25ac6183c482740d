/*
 * Stand-in for Flutter's event sink: while the stream is listened to, each event goes to the
 * Dart side's listener for the channel.
 */
package channel;

public final class EventSinkImpl implements EventSink {
    private final BinaryMessenger messenger;
    private final String channel;
    volatile boolean active = true;

    public EventSinkImpl(BinaryMessenger messenger, String channel) {
        this.messenger = messenger;
        this.channel = channel;
    }

    @Override
    public void success(Object event) {
        BinaryMessenger.BinaryReply listener = messenger.dart.get(channel);
        if (active && listener != null) listener.reply(event);
    }

    public void end() {
        active = false;
    }
}
