/*
 * Holds a shell command's exit code and its text output; a null output is stored as an empty
 * string.
 */
package app.lorbeto;

public final class CommandResult
{
    public final int exitCode;
    public final String output;

    public CommandResult(int exitCode, String output)
    {
        this.exitCode = exitCode;
        this.output = output == null ? "" : output;
    }
}
