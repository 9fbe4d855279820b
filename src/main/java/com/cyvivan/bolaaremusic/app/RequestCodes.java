package com.cyvivan.bolaaremusic.app;

import java.util.concurrent.atomic.AtomicInteger;

/** PendingIntent request codes, a new one per call, so pending intents do not replace each other. */
public class RequestCodes {
	private static final AtomicInteger codes = new AtomicInteger((int) System.currentTimeMillis());

	public static int next() {
		return codes.incrementAndGet();
	}
}
