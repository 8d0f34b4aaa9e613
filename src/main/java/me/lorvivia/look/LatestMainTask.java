package me.lorvivia.look;

/**
 * Keeps only the latest submitted task: a submit removes the task that is still waiting, then
 * posts the new one. After close() nothing is posted any more.
 */
final class LatestMainTask {
    interface Queue {
        void post(Runnable action);

        void remove(Runnable action);
    }

    private final Queue queue;
    private Runnable waiting;
    private boolean closed;

    LatestMainTask(Queue queue) {
        this.queue = queue;
    }

    synchronized void submit(Runnable action) {
        if (closed) return;
        // Removing a task that has already run does nothing.
        if (waiting != null) queue.remove(waiting);
        waiting = action;
        queue.post(action);
    }

    synchronized void close() {
        closed = true;
        if (waiting != null) queue.remove(waiting);
        waiting = null;
    }
}
