/*
 * Base for a context entry that acts as a one-element ContextSet keyed by its Key. get returns the
 * entry itself, minusKey returns the empty context only for its own key, and fold applies the
 * operation once. Combining with plus is delegated to Common.plusElement.
 */
package coroutine.context;

import common.Common;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public abstract class AbstractElement implements Element {
    public final Key key;

    @Override // coroutine.context.ContextSet
    public ContextSet minusKey(Key key) {
        if (Intrinsics.areEqual(getKey(), key)) {
            // Removing its own key leaves nothing, so the shared empty singleton is returned.
            return EmptyContext.INSTANCE;
        }
        return this;
    }

    @Override // coroutine.context.ContextSet
    public Element get(Key key) {
        if (Intrinsics.areEqual(getKey(), key)) {
            return this;
        }
        return null;
    }

    public AbstractElement(Key key) {
        this.key = key;
    }

    @Override // coroutine.context.ContextSet
    public final ContextSet plus(ContextSet context) {
        return Common.plusElement(this, context);
    }

    @Override // coroutine.context.ContextSet
    public final Object fold(Object initial, Function2 operation) {
        return operation.invoke(initial, this);
    }

    @Override // coroutine.context.Element
    public final Key getKey() {
        return this.key;
    }
}
