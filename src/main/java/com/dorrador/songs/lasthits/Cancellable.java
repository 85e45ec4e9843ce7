package com.dorrador.songs.lasthits;

/** A request that work in progress should stop. */
public interface Cancellable {
    /**
     * Only asks; the work stops when it next checks isCancelled.
     */
    void cancel();

    boolean isCancelled();
}
