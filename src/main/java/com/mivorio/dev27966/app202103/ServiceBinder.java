package com.mivorio.dev27966.app202103;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind; bound clients reach the service through it.
 */
public class ServiceBinder<S extends Service> extends Binder
{
    final WeakReference<S> serviceRef;

    public ServiceBinder(S service)
    {
        serviceRef = new WeakReference<>(service);
    }
}
