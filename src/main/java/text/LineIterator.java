package text;

import java.util.Iterator;

import kotlin.text.StringsKt;

/** The lines of a text, split at "\r\n", "\n" or "\r", without their line ends. */
public final class LineIterator implements Iterator<String> {
    private final Iterator<String> lines;

    public LineIterator(CharSequence text) {
        this.lines = StringsKt.lineSequence(text).iterator();
    }

    @Override
    public boolean hasNext() {
        return lines.hasNext();
    }

    @Override
    public String next() {
        return lines.next();
    }
}
