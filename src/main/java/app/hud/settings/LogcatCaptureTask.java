/*
 * Runs one step of logcat capture on a LogcatEventCatcherManager, chosen by kind. Kind 2 is the
 * blocking capture loop. Every other kind just calls startCapture, so a delayed start or restart
 * can be posted as a Runnable. The loop shares the manager's running flag and logcatProcess field,
 * so clearing running elsewhere ends it after the current read or restart pause.
 */
package app.hud.settings;

import app.lorbeto.AppLog;
import cn.velmetra.managers.LogcatEventCatcherManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicBoolean;

public final class LogcatCaptureTask implements Runnable {
    public final int kind;
    public final LogcatEventCatcherManager capture;

    public LogcatCaptureTask(LogcatEventCatcherManager capture, int kind) {
        this.kind = kind;
        this.capture = capture;
    }

    @Override
    public final void run() {
        int k = kind;
        LogcatEventCatcherManager c = capture;
        switch (k) {
            case 0:
                c.startCapture();
                break;
            case 1:
                c.startCapture();
                break;
            case 2:
                // Runs logcat and feeds each line to the catcher, restarting after a pause while still running.
                AtomicBoolean running = c.running;
                java.lang.Process process = null;
                // Each outer pass starts a fresh logcat process from buildLogcatCommand, with
                // stderr merged into the same stream. The inner loop ends at end of stream or once
                // running goes false.
                while (running.get()) {
                    try {
                        ProcessBuilder pb = new ProcessBuilder(c.buildLogcatCommand());
                        pb.redirectErrorStream(true);
                        c.logcatProcess = pb.start();
                        java.io.InputStream is = c.logcatProcess.getInputStream();
                        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
                            while (running.get()) {
                                String line = reader.readLine();
                                if (line == null) break;
                                AppLog.debug("LogcatEventCatcher", "Logcat line: " + line);
                                c.processLogLine(line);
                            }
                        }
                    } catch (java.io.IOException e) {
                        // An interrupted read, an interrupted thread or a cleared running flag
                        // counts as a requested stop and is only logged. Other I/O failures go to
                        // dispatchCaptureError.
                        if (!(e instanceof java.io.InterruptedIOException) &&
                                !Thread.currentThread().isInterrupted() && running.get()) {
                            c.dispatchCaptureError("Failed to start/read logcat process", e);
                        } else {
                            AppLog.debug("LogcatEventCatcher", "Logcat read interrupted by stop request");
                        }
                    } catch (Throwable e) {
                        c.dispatchCaptureError("Unexpected error in logcat capture loop", e);
                    } finally {
                        // The finally block destroys the process and clears the field whether the
                        // pass ended normally or by an exception, so no process outlives its pass.
                        process = c.logcatProcess;
                        if (process != null) {
                            try {
                                process.destroy();
                            } catch (Throwable ignored) {
                            }
                            c.logcatProcess = null;
                        }
                    }
                    if (!running.get()) {
                        break;
                    }
                    // A 1000 ms pause separates restarts. An interrupt here restores the thread's
                    // interrupt flag and leaves the loop.
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                // running is cleared on every way out of the loop, including the interrupt path,
                // so the manager sees capture as stopped.
                running.set(false);
                break;
            default:
                c.startCapture();
                break;
        }
    }
}
