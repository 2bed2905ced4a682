/*
 * Names each new thread by kind: 0 gives "ArtworkDownloadThread", and any other value gives the
 * second fixed name. Threads are created with default settings and are not started here.
 */
package cn.velmetra.managers;

import java.util.concurrent.ThreadFactory;

/** Creates named threads for LogcatEventCatcherManager's background work. */
public final class NamedThreadFactory implements ThreadFactory {

    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (kind) {
            case 0:
                return new Thread(runnable, "ArtworkDownloadThread");
            default:
                return new Thread(runnable, "QQMusicBootstrapThread");
        }
    }
}
