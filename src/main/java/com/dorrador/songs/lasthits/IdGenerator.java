package com.dorrador.songs.lasthits;

import java.util.concurrent.atomic.AtomicInteger;

/** Ids unique within the process, for PendingIntent request codes and notifications. */
public final class IdGenerator {
	private static final AtomicInteger nextId = new AtomicInteger(1);

	private IdGenerator() {
	}

	public static int next() {
		// Starts at 1 in each process; the atomic counter keeps ids distinct across threads.
		return nextId.getAndIncrement();
	}
}
