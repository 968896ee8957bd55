package com.valnedex.alan_songs_walker;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that the app's services hand out from onBind. It only leads back to the service: a
 * screen bound to it casts the IBinder it gets to ServiceBinder and takes serviceRef.get(). The
 * reference is weak, so a binder still held by the system does not keep a destroyed service.
 *
 * @param <T> the service class
 */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
