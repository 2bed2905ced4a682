/*
 * Shared regex for bracketed lyric timestamps such as [01:23.45].
 */
package app.lorbeto;

import java.util.regex.Pattern;

public abstract class LyricPatterns {
    public static final Pattern timestampPattern = Pattern.compile("\\[(\\d{1,3}):(\\d{2})([.:](\\d{2,3}))?\\]");
}
