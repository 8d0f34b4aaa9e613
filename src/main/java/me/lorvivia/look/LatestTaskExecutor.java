package me.lorvivia.look;

/**
 * One background daemon worker that runs tasks one at a time. Only the latest waiting task is
 * kept: execute() replaces a task that has not started yet.
 */
final class LatestTaskExecutor {
    private final Thread worker = new Thread(this::work, "LookDownload");
    private Runnable waiting;
    private boolean closed;

    LatestTaskExecutor() {
        worker.setDaemon(true);
        worker.start();
    }

    synchronized void execute(Runnable task) {
        if (closed) return;
        waiting = task;
        notifyAll();
    }

    synchronized void clearWaiting() {
        waiting = null;
    }

    synchronized void close() {
        closed = true;
        waiting = null;
        notifyAll();
    }

    private void work() {
        while (true) {
            Runnable task;
            synchronized (this) {
                while (!closed && waiting == null) {
                    try { wait(); } catch (InterruptedException stopped) { return; }
                }
                if (closed) return;
                task = waiting;
                waiting = null;
            }
            // A failing task must not end the worker.
            try { task.run(); } catch (RuntimeException ignored) {}
        }
    }
}
