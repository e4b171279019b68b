package net.mivorio.dev24266.app186185;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the screens that bind a service of this process; it holds only a weak
 * reference, so get may return null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        // Weak, so a screen that keeps the binder doesn't keep the service alive.
        serviceReference = new WeakReference<>(service);
    }
}
