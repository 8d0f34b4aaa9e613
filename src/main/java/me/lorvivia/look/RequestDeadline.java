/*
 * Enforces one overall time limit on an HttpURLConnection request across all of its steps. The
 * constructor schedules a task on a shared single daemon thread. When the deadline passes, that
 * task marks the request cancelled, interrupts the thread that created it, and disconnects on
 * another thread. The owner calls check or timeout between steps to turn that state into
 * exceptions. It must call close when done, which disconnects and cancels the pending task.
 */
package me.lorvivia.look;

import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class RequestDeadline implements AutoCloseable {
    static final int TIMEOUT_MS = 15000;

    private static final ScheduledThreadPoolExecutor TIMER = timer();

    private final HttpURLConnection connection;
    private final Thread owner;
    private final long deadline;
    private final ScheduledFuture<?> timeout;
    private volatile boolean cancelled;
    private volatile boolean timedOut;
    private volatile boolean finished;

    RequestDeadline(HttpURLConnection connection) {
        this(connection, TIMEOUT_MS);
    }

    RequestDeadline(HttpURLConnection connection, int timeoutMs) {
        this.connection = connection;
        owner = Thread.currentThread();
        // Values below 1 are raised to 1 ms, so a limit of 0 expires almost at once.
        deadline = now() + Math.max(1, timeoutMs);
        timeout = TIMER.schedule(() -> cancel(true), Math.max(1, timeoutMs), TimeUnit.MILLISECONDS);
    }

    private static ScheduledThreadPoolExecutor timer() {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, runnable -> {
            Thread thread = new Thread(runnable, "LookRequestDeadline");
            thread.setDaemon(true);
            return thread;
        });
        // Cancelled tasks leave the queue immediately instead of waiting there until their
        // scheduled time.
        executor.setRemoveOnCancelPolicy(true);
        return executor;
    }

    void check() throws InterruptedIOException {
        // Reading the clock here enforces the deadline even if the timer task has not run yet.
        if (now() >= deadline) cancel(true);
        if (timedOut) throw new SocketTimeoutException("请求总时限已到，请检查网络");
        if (cancelled || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("请求已取消");
        }
    }

    int timeout(int maximum) throws InterruptedIOException {
        check();
        // With 4000 ms left and a maximum of 10000, this returns 4000. The floor keeps the result
        // at least 1.
        return (int) Math.max(1, Math.min(maximum, deadline - now()));
    }

    void cancel() {
        cancel(false);
    }

    private void cancel(boolean fromTimer) {
        synchronized (this) {
            // After close, or after a first cancel, later calls neither interrupt nor disconnect
            // again.
            if (finished || cancelled) return;
            cancelled = true;
            // A timer cancel makes check throw SocketTimeoutException; a manual cancel makes it
            // throw InterruptedIOException.
            timedOut = fromTimer;
            owner.interrupt();
        }
        // Disconnect on a separate daemon thread so the caller is not blocked.
        Thread closer = new Thread(connection::disconnect, "LookRequestCancel");
        closer.setDaemon(true);
        closer.start();
    }

    @Override
    public void close() {
        try {
            // Finished first, so a timer that fires during the disconnect interrupts no one.
            synchronized (this) {
                finished = true;
            }
            // A cancel has already started its own disconnect.
            if (!cancelled) connection.disconnect();
        } finally {
            // Passing false leaves a timer task that is already running uninterrupted; that task
            // returns once it sees finished.
            timeout.cancel(false);
        }
    }

    private static long now() {
        return System.nanoTime() / 1_000_000L;
    }
}
