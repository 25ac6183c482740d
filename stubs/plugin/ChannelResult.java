/*
 * Stand-in for the result Flutter hands a method call handler. Replies are envelopes: [value] on
 * success, [code, message, details] on error, null when the method is not implemented.
 */
package plugin;

import channel.BinaryMessenger;
import channel.Result;

import java.util.Arrays;

public class ChannelResult implements Result {
    /** Where the envelope goes: the Dart side's reply, or another ChannelResult. */
    public final Object replyTo;

    public ChannelResult(Object replyTo) {
        this.replyTo = replyTo;
    }

    @Override
    public void success(Object result) {
        reply(Arrays.asList(result));
    }

    @Override
    public void error(String code, String message, Object details) {
        reply(Arrays.asList(code, message, details));
    }

    @Override
    public void notImplemented() {
        reply(null);
    }

    /** Hands the envelope on. */
    public void reply(Object envelope) {
        if (replyTo instanceof ChannelResult) ((ChannelResult) replyTo).reply(envelope);
        else ((BinaryMessenger.BinaryReply) replyTo).reply(envelope);
    }
}
