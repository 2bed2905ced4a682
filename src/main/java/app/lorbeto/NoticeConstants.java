package app.lorbeto;

/**
 * Holds one shared NoticeFetcher, created with 0 when the class loads.
 */
public abstract class NoticeConstants {
    public static final NoticeFetcher fallback = new NoticeFetcher(0);
}
