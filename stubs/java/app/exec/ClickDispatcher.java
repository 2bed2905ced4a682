package app.exec;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for AndroidX arch's DefaultTaskExecutor thread factory (renamed
 * app.exec.ClickDispatcher; not served here): numbered daemon-less IO threads.
 */
public final class ClickDispatcher implements ThreadFactory {
    public final AtomicInteger threadId = new AtomicInteger(0);

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r);
        thread.setName("arch_disk_io_" + this.threadId.getAndIncrement());
        return thread;
    }
}
