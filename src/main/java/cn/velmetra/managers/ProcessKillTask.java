package cn.velmetra.managers;

/** Terminates the whole app process. */
public final class ProcessKillTask implements Runnable {

    @Override
    public final void run() {
        android.os.Process.killProcess(android.os.Process.myPid());
        // System.exit is reached only if killProcess returns.
        System.exit(0);
    }
}
