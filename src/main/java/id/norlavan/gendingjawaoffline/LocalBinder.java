/*
 * Lets a client bound in the same process reach the service object through a weak reference.
 */
package id.norlavan.gendingjawaoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * In-process binder: a bound client reads the service itself from serviceRef. The reference is
 * weak so a client holding the binder does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        // get() returns null once the service is collected, so clients must check it.
        serviceRef = new WeakReference<>(service);
    }
}
