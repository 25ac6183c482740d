package common;

import coroutine.context.CombinedContext;
import coroutine.context.ContextSet;
import coroutine.context.EmptyContext;
import coroutine.context.FoldOperation;

/** The plus of the context library, shared by its element and combined contexts. */
public final class Common {
    private Common() {
    }

    /**
     * The context with the other's elements added: an empty other leaves this as it is, else each
     * of its elements is folded in, replacing one with the same key.
     */
    public static ContextSet plusElement(ContextSet context, ContextSet other) {
        return other == EmptyContext.INSTANCE ? context : (ContextSet) other.fold(context, new FoldOperation(1));
    }

    public static ContextSet plusCombined(CombinedContext context, ContextSet other) {
        return plusElement(context, other);
    }
}
