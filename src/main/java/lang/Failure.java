package lang;

/** The outcome of a block that threw: it holds what was thrown. */
public final class Failure {
    public final Throwable exception;

    public Failure(Throwable exception) {
        this.exception = exception;
    }
}
