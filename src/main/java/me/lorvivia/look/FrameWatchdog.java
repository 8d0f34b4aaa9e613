/*
 * Tracks whether frames keep arriving: opened starts timing, frame refreshes it while active, and
 * stalled reports 15 seconds without progress until stopped.
 */
package me.lorvivia.look;

final class FrameWatchdog {
    static final long STALL_MS = 15_000L;
    private boolean active;
    private long lastProgress;

    synchronized void opened(long now) { active = true; lastProgress = now; }

    synchronized void frame(long now) { if (active) lastProgress = now; }

    synchronized boolean stalled(long now) { return active && now - lastProgress >= STALL_MS; }

    synchronized void stopped() { active = false; }
}
