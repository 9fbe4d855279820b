package com.cyvivan.bolaaremusic.app;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client its service; the weak reference lets a stopped service be collected. */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}
