package com.dorrador.songs.lasthits;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder handed to local clients; they reach the service through serviceRef. */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		// Weak, so the binder does not keep the service alive; get() may give null.
		serviceRef = new WeakReference<>(service);
	}
}
