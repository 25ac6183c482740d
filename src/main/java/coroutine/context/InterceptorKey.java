package coroutine.context;

/** The key of the interceptor, which plus keeps outermost. */
public final class InterceptorKey implements Key {
    public static final InterceptorKey INSTANCE = new InterceptorKey();

    private InterceptorKey() {
    }
}
