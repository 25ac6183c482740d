package functions;

/** Told each new tunnel state. */
public interface TunnelListener {
    Object invoke(Object state);
}
