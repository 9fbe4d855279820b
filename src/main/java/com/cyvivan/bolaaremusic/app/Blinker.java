package com.cyvivan.bolaaremusic.app;

import android.os.Handler;
import android.os.Looper;

/** Runs a task every 500 ms on the main thread between start() and stop(). */
public class Blinker {
	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			task.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public Blinker(Runnable task) {
		this.task = task;
	}

	/** Starts the ticks; does nothing while they already run. */
	public void start() {
		if (running) {
			return;
		}
		running = true;
		handler.postDelayed(tick, INTERVAL_MS);
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
