package interceptor;

import coroutine.context.Element;

/** An element under {@link coroutine.context.InterceptorKey}: plus keeps it outermost. */
public interface Interceptor extends Element {
}
