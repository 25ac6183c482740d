package coroutine.context;

import kotlin.jvm.functions.Function2;

/**
 * A set of context elements that are looked up, removed and combined by Key2.
 */
public interface ContextSet {
    ContextSet minusKey(Key2 key2);

    Element get(Key2 key2);

    Object fold(Object obj, Function2 operation);

    ContextSet plus(ContextSet contextSet);
}
