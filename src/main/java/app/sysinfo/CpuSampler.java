package app.sysinfo;

import androidx.emoji2.text.CpuSample;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * A kind-tagged holder of one value: the home status keeps its last /proc/stat sample here, and
 * HudLayouts.parseLayoutXml returns the imported layout map in it. The statics read the CPU load.
 */
public final class CpuSampler {
    public final int kind;
    public Object value;

    public CpuSampler(int kind) {
        this.kind = kind;
    }

    /**
     * Parses the aggregate "cpu  user nice system idle iowait irq softirq steal" line into its
     * total and idle (idle + iowait) jiffies; null when the line is not a cpu line.
     */
    public static CpuSample parseStatLine(String line) {
        if (line == null || !line.startsWith("cpu")) {
            return null;
        }
        String[] parts = line.trim().split("\\s+");
        if (parts.length < 5) {
            return null;
        }
        long total = 0L;
        long idle = 0L;
        try {
            for (int i = 1; i < parts.length; i++) {
                long v = Long.parseLong(parts[i]);
                // guest and guest_nice are already counted in user and nice.
                if (i <= 8) {
                    total += v;
                }
                if (i == 4 || i == 5) {
                    idle += v;
                }
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new CpuSample(total, idle);
    }

    /**
     * Used when /proc/stat can't be read: the one-minute load average per core as a percentage,
     * capped at 100; -1 when that can't be read either.
     */
    public static double readFallbackUsage() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/loadavg"))) {
            String line = reader.readLine();
            if (line == null) {
                return -1.0;
            }
            double load = Double.parseDouble(line.trim().split("\\s+")[0]);
            int cores = Math.max(1, Runtime.getRuntime().availableProcessors());
            return Math.max(0.0, Math.min(100.0, load * 100.0 / cores));
        } catch (Exception e) {
            return -1.0;
        }
    }
}
