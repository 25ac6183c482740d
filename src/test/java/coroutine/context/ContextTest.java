/*
 * Checks how keyed elements combine into a context set: plus replaces an element with the same
 * key, an interceptor stays outermost, minusKey removes by key or returns the set unchanged, and
 * equality ignores order.
 */
package coroutine.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import interceptor.Interceptor;

import org.junit.Test;

public class ContextTest {
    static final Key A = new Key() {};
    static final Key B = new Key() {};

    static final class Value extends AbstractElement {
        final String name;

        Value(Key key, String name) {
            super(key);
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Registered under InterceptorKey.INSTANCE, which the tests expect to keep outermost and print
     * last as D.
     */
    static final class Dispatcher extends AbstractElement implements Interceptor {
        Dispatcher() {
            super(InterceptorKey.INSTANCE);
        }

        @Override
        public String toString() {
            return "D";
        }
    }

    private final Value a = new Value(A, "a");
    private final Value b = new Value(B, "b");
    private final Dispatcher dispatcher = new Dispatcher();

    @Test
    public void plusReplacesTheElementWithTheSameKey() {
        Value a2 = new Value(A, "a2");
        // a2 shares a's key, so "[b, a2]" expects a dropped and a2 added after b, not in a's
        // place.
        ContextSet context = a.plus(b).plus(a2);
        assertSame(a2, context.get(A));
        assertEquals("[b, a2]", context.toString());
        assertSame(a2, a.plus(a2));
        assertSame(a, a.plus(EmptyContext.INSTANCE));
        assertSame(a, EmptyContext.INSTANCE.plus(a));
    }

    @Test
    public void interceptorStaysOutermostAfterPlus() {
        // Added in the middle, yet expected as the outer element.
        CombinedContext context = (CombinedContext) a.plus(dispatcher).plus(b);
        assertSame(dispatcher, context.element);
        assertEquals("[a, b, D]", context.toString());
        assertSame(dispatcher, ((CombinedContext) b.plus(dispatcher)).element);
        assertEquals("[b, D]", dispatcher.plus(b).toString());
    }

    @Test
    public void minusKeyOfHeadTailAndAbsentKey() {
        ContextSet context = a.plus(b);
        assertSame(a, context.minusKey(B));
        assertSame(b, context.minusKey(A));
        // No interceptor is present, so the same object must come back.
        assertSame(context, context.minusKey(InterceptorKey.INSTANCE));
        assertEquals("[a, D]", a.plus(b).plus(dispatcher).minusKey(B).toString());
        assertSame(EmptyContext.INSTANCE, a.minusKey(A));
        assertNull(context.minusKey(A).get(A));
    }

    @Test
    public void equalsIgnoresOrder() {
        assertEquals(a.plus(b).plus(dispatcher), dispatcher.plus(b).plus(a));
        assertEquals(a.plus(b).hashCode(), b.plus(a).hashCode());
        assertNotEquals(a.plus(b), a.plus(b).plus(dispatcher));
        // Value keeps the inherited equals, and a new b with the same name is expected to make the
        // sets differ.
        assertNotEquals(a.plus(b), a.plus(new Value(B, "b")));
    }
}
