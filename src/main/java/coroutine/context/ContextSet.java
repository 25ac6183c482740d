package coroutine.context;

import kotlin.jvm.functions.Function2;

/**
 * A set of context elements that are looked up, removed and combined by Key.
 */
public interface ContextSet {
    ContextSet minusKey(Key key);

    Element get(Key key);

    Object fold(Object obj, Function2 operation);

    ContextSet plus(ContextSet contextSet);
}
