package com.valnedex.alan_songs_walker;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that the app's services return from onBind: clients read the service from serviceRef.
 */
public class ServiceBinder extends Binder {
	public final WeakReference<Service> serviceRef;

	public ServiceBinder(Service service) {
		serviceRef = new WeakReference<>(service);
	}
}
