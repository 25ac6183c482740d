/*
 * Immutable chain of context elements: each node holds one element plus a rest that is either
 * another node or a single element. get walks the chain until an element answers for the key.
 * minusKey rebuilds only the part before the removed element, and fold visits the innermost
 * element first. Equality ignores order: it compares sizes, then looks up each element by key in
 * the other context.
 */
package coroutine.context;

import java.io.Serializable;

import common.Common;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class CombinedContext implements ContextSet, Serializable {
    public final Element element;
    public final ContextSet rest;

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CombinedContext)) {
            return false;
        }
        CombinedContext other = (CombinedContext) obj;
        // Both contexts must hold the same number of elements
        int otherSize = 2;
        CombinedContext current = other;
        while (current.rest instanceof CombinedContext) {
            current = (CombinedContext) current.rest;
            otherSize++;
        }
        int size = 2;
        current = this;
        while (current.rest instanceof CombinedContext) {
            current = (CombinedContext) current.rest;
            size++;
        }
        if (otherSize != size) {
            return false;
        }
        // Every element of this context must be found in the other one
        current = this;
        while (true) {
            Element currentElement = current.element;
            if (!Intrinsics.areEqual(other.get(currentElement.getKey()), currentElement)) {
                return false;
            }
            ContextSet currentRest = current.rest;
            if (!(currentRest instanceof CombinedContext)) {
                Element last = (Element) currentRest;
                return Intrinsics.areEqual(other.get(last.getKey()), last);
            }
            current = (CombinedContext) currentRest;
        }
    }

    @Override // coroutine.context.ContextSet
    public final Object fold(Object initial, Function2 operation) {
        // For element a with rest b, the result is op(op(initial, b), a), so toString prints "b,
        // a".
        return operation.invoke(this.rest.fold(initial, operation), this.element);
    }

    @Override // coroutine.context.ContextSet
    public final Element get(Key key) {
        CombinedContext combinedContext = this;
        while (true) {
            Element element = combinedContext.element.get(key);
            if (element != null) {
                return element;
            }
            ContextSet contextSet = combinedContext.rest;
            if (!(contextSet instanceof CombinedContext)) {
                return contextSet.get(key);
            }
            combinedContext = (CombinedContext) contextSet;
        }
    }

    @Override
    public final int hashCode() {
        // A sum of the parts, so element order does not change the hash, matching the order-free
        // equals.
        return this.rest.hashCode() + this.element.hashCode();
    }

    @Override // coroutine.context.ContextSet
    public final ContextSet minusKey(Key key) {
        Element element = this.element;
        Element element2 = element.get(key);
        ContextSet contextSet = this.rest;
        // If this node's element has the key, the rest is returned as is; removal stops at the
        // first match.
        if (element2 != null) {
            return contextSet;
        }
        ContextSet minusKey = contextSet.minusKey(key);
        // An unchanged rest returns this node itself, an emptied rest collapses to the bare
        // element, and otherwise a new node wraps the shortened rest.
        return minusKey == contextSet ? this : minusKey == EmptyContext.INSTANCE ? element : new CombinedContext(element, minusKey);
    }

    @Override // coroutine.context.ContextSet
    public final ContextSet plus(ContextSet context) {
        return Common.plusCombined(this, context);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        sb.append((String) fold("", new FoldOperation(0)));
        sb.append(']');
        return sb.toString();
    }

    public CombinedContext(Element element, ContextSet contextSet) {
        this.rest = contextSet;
        this.element = element;
    }
}
