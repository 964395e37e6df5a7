package it.vallelor.agenti.library;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * App-wide image download queue: tasks run in order on a few background threads, priority tasks
 * on a thread of their own.
 */
public class DownloadManager {

    private static DownloadManager downloadManager = null;

    private final ExecutorService queue = Executors.newFixedThreadPool(3);
    private final ExecutorService priorityQueue = Executors.newSingleThreadExecutor();

    private DownloadManager() {}

    public static synchronized DownloadManager getDownloadManager() {
        if (downloadManager == null) {
            downloadManager = new DownloadManager();
        }
        return downloadManager;
    }

    public void runDownloadFile(DownloadImageTask task) {
        (task.isPriority() ? priorityQueue : queue).execute(task);
    }
}
