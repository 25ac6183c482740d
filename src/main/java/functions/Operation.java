package functions;

/** A step of a fold: the accumulated value and the next item give the new accumulated value. */
public interface Operation {
    Object apply(Object accumulated, Object item);
}
