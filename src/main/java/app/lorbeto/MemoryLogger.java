/*
 * Logs a labelled snapshot of process memory: the Java heap in use (total minus free) plus the
 * allocated native heap, each in whole megabytes.
 */
package app.lorbeto;

import android.os.Debug;
import android.util.Log;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public abstract class MemoryLogger
{
  public static final ConcurrentHashMap entries = new ConcurrentHashMap();

  public static void logMemoryUsage(final String label)
  {
    // Integer division by 1048576 truncates, so 3.9 MB is shown as 3.
    final long javaLive = Runtime.getRuntime().totalMemory()
        - Runtime.getRuntime().freeMemory();
    final long nativeLive = Debug.getNativeHeapAllocatedSize();
    final long totalBytes = javaLive + nativeLive;
    final String stats = String.format(Locale.US,
        "Total: %dMB (Java: %dMB, Native: %dMB)",
        totalBytes / 1048576L, javaLive / 1048576L, nativeLive / 1048576L);
    Log.i("NaviMemory", "[" + label + "] " + stats);
  }
}
