/*
 * Records whether an install succeeded and its message, storing null messages as empty; the
 * constructor takes the message first and the flag second.
 */
package app.lorbeto;

public final class InstallResult
{
    public final boolean success;
    public final String message;

    public InstallResult(String message, boolean success)
    {
        this.success = success;
        this.message = message == null ? "" : message;
    }

    public static InstallResult failure(String message)
    {
        return new InstallResult(message, false);
    }
}
