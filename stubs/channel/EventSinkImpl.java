/*
 * Stand-in for Flutter's event sink: while the stream is listened to, each event goes to the
 * Dart side's listener for the channel.
 */
package channel;

import androidx.lifecycle.n_2;

import t0.b_2;

public final class EventSinkImpl implements EventSink {
    private final n_2 messenger;
    private final String channel;
    volatile boolean active = true;

    public EventSinkImpl(n_2 messenger, String channel) {
        this.messenger = messenger;
        this.channel = channel;
    }

    @Override
    public void success(Object event) {
        b_2 listener = messenger.dart.get(channel);
        if (active && listener != null) listener.q(event);
    }

    public void end() {
        active = false;
    }
}
