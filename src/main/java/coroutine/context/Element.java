package coroutine.context;

/** A context that is a single element, found under its key. */
public interface Element extends ContextSet {
    Key getKey();
}
