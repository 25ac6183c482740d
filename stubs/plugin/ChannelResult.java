/*
 * Stand-in for the result Flutter hands a method call handler. Replies are envelopes: [value] on
 * success, [code, message, details] on error, null when the method is not implemented.
 */
package plugin;

import channel.Result;

import java.util.Arrays;

import t0.b_2;

public class ChannelResult implements Result {
    /** Where the envelope goes: the Dart side's reply, or another ChannelResult. */
    public final Object b;

    public ChannelResult(Object b) {
        this.b = b;
    }

    @Override
    public void success(Object result) {
        b(Arrays.asList(result));
    }

    @Override
    public void error(String code, String message, Object details) {
        b(Arrays.asList(code, message, details));
    }

    @Override
    public void notImplemented() {
        b(null);
    }

    /** Hands the envelope on. */
    public void b(Object envelope) {
        if (b instanceof ChannelResult) ((ChannelResult) b).b(envelope);
        else ((b_2) b).q(envelope);
    }
}
