package app.text;

import android.icu.text.Transliterator;

/** Lyric text helpers. */
public final class NotificationCompatHelper {
    private NotificationCompatHelper() {
    }

    /** Traditional to Simplified Chinese; a pass-through when ICU lacks that transform. */
    public static Transliterator createTransliterator() {
        try {
            return Transliterator.getInstance("Hant-Hans");
        } catch (Throwable t) {
            return Transliterator.getInstance("Any-Null");
        }
    }
}
