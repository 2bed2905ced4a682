package logging;

/** A listener that MainActivity holds in AppLog.listeners while it shows the log. */
public class LogListener {
}
