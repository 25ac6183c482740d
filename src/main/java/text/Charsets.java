package text;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class Charsets {
    public static final Charset UTF_8 = StandardCharsets.UTF_8;
    /** The charset for text when none is named, UTF-8 as on Android. */
    public static final Charset DEFAULT = UTF_8;

    private Charsets() {
    }
}
