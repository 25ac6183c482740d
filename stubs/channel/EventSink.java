/* Stand-in for Flutter's EventChannel.EventSink. */
package channel;

public interface EventSink {
    void success(Object event);
}
