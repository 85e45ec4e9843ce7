package com.dorrador.songs.lasthits;

/** A Cancellable that is a flag, safe to set from another thread. */
public class CancellationFlag implements Cancellable {
    /**
     * volatile so a cancel from another thread is seen at the worker's next check; it is never
     * reset.
     */
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
