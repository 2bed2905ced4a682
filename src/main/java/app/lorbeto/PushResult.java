/*
 * Result of one push send: the service or HTTP code, an optional message that is null on success,
 * and a success flag; failure() sets the flag to false.
 */
package app.lorbeto;

public final class PushResult
{
    public final int code;
    public final String message;
    public final boolean success;

    public PushResult(final int code, final String message, final boolean success) {
        this.success = success;
        this.code = code;
        this.message = message;
    }

    public static PushResult failure(final int code, final String message) {
        return new PushResult(code, message, false);
    }
}
