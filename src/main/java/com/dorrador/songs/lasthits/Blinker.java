package com.dorrador.songs.lasthits;

import android.os.Handler;

/** Runs an action every interval while running; the owner posts task to start and sets running. */
public class Blinker {
	public boolean running;
	public final Handler handler = new Handler();
	public long interval = 500;
	public final Runnable task;

	public Blinker(final Runnable action) {
		task = new Runnable() {
			@Override
			public void run() {
				action.run();
				// Clearing running ends the loop: a run already posted still calls the action
				// once, then stops reposting.
				if (running) {
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}
