package lang;

/** Reads an outcome that is either a value or a {@link Failure}. */
public final class Result {
    private Result() {
    }

    /** What the block threw, or null when the outcome is a value. */
    public static Throwable exceptionOrNull(Object outcome) {
        return outcome instanceof Failure ? ((Failure) outcome).exception : null;
    }
}
