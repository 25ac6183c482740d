/*
 * Context holding no elements, shared as a singleton: lookups find nothing, removal and folding
 * return their input unchanged, and adding another context yields that context itself.
 */
package coroutine.context;

import java.io.Serializable;

import kotlin.jvm.functions.Function2;

public final class EmptyContext implements ContextSet, Serializable {
    public static final EmptyContext INSTANCE = new EmptyContext();

    @Override // coroutine.context.ContextSet
    public final Object fold(Object initial, Function2 operation) {
        return initial;
    }

    @Override // coroutine.context.ContextSet
    public final Element get(Key key) {
        return null;
    }

    @Override
    public final int hashCode() {
        return 0;
    }

    @Override // coroutine.context.ContextSet
    public final ContextSet minusKey(Key key) {
        return this;
    }

    @Override // coroutine.context.ContextSet
    public final ContextSet plus(ContextSet context) {
        // Returning the argument as is lets plus on an empty context skip building any node.
        return context;
    }

    @Override
    public final String toString() {
        return "EmptyCoroutineContext";
    }
}
