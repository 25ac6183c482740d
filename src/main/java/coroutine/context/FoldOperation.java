/*
 * Two-argument callback for fold, whose kind selects between rendering a context as text and
 * merging contexts element by element. In the merge, each folded element is added to the
 * accumulated context, replacing any element with the same key.
 */
package coroutine.context;

import kotlin.jvm.functions.Function2;

import interceptor.Interceptor;

public final class FoldOperation implements Function2 {
    // 0 joins elements into a string, any other value adds an element to a context
    public final int kind;

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        ContextSet result;
        switch (this.kind) {
            case 0:
                String str = (String) obj;
                Element element2 = (Element) obj2;
                // The first element has nothing before it, so it is returned without a separator;
                // a then b gives "a, b".
                if (str.length() == 0) {
                    return element2.toString();
                }
                StringBuilder sb = new StringBuilder();
                sb.append(str);
                sb.append(", ");
                sb.append(element2);
                return sb.toString();
            default:
                ContextSet contextSet = (ContextSet) obj;
                Element element3 = (Element) obj2;
                ContextSet minusKey = contextSet.minusKey(element3.getKey());
                EmptyContext emptyContext = EmptyContext.INSTANCE;
                // If the accumulated context held only this key, the result is just the new
                // element.
                if (minusKey == emptyContext) {
                    return element3;
                }
                // The interceptor is always kept as the outermost element
                InterceptorKey interceptorKey = InterceptorKey.INSTANCE;
                Interceptor interceptor = (Interceptor) minusKey.get(interceptorKey);
                if (interceptor == null) {
                    result = new CombinedContext(element3, minusKey);
                } else {
                    // Example: accumulated [interceptor, x] plus y becomes the interceptor
                    // wrapping y then x, so get finds the interceptor at the first node.
                    ContextSet minusKey2 = minusKey.minusKey(interceptorKey);
                    if (minusKey2 == emptyContext) {
                        result = new CombinedContext(interceptor, element3);
                    } else {
                        result = new CombinedContext(interceptor, new CombinedContext(element3, minusKey2));
                    }
                }
                return result;
        }
    }

    public FoldOperation(int kind) {
        this.kind = kind;
    }
}
