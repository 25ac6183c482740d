package coroutine.context;

/** The key an element is found and replaced under; one element per key in a context. */
public interface Key {
}
