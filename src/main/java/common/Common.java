package common;

import coroutine.context.CombinedContext;
import coroutine.context.ContextSet;
import coroutine.context.EmptyContext;
import coroutine.context.FoldOperation;

import java.util.List;

import kotlin.ExceptionsKt;
import kotlin.collections.CollectionsKt;

/** Helpers shared by the context library and the app. */
public final class Common {
    private Common() {
    }

    public static List listOf(Object element) {
        return CollectionsKt.listOf(element);
    }

    public static void addSuppressed(Throwable thrown, Throwable suppressed) {
        ExceptionsKt.addSuppressed(thrown, suppressed);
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
