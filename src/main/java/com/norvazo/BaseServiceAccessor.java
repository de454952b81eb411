/*
 * Wraps one bound service for a Context: the constructor starts the bind, the connection callbacks
 * set or clear the typed stub, and onDestroy clears it and unbinds. Subclasses supply the service
 * class and turn the binder into their interface. They then read it through getService, whose
 * result has to be null-checked.
 */
package com.norvazo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the service named by getServiceClass() as soon as it is created and keeps its interface
 * once connected. getService() is null until then; onDestroy() unbinds.
 */
public abstract class BaseServiceAccessor<T> {
    private final Context context;
    // Polled from other threads until the connection arrives on the main thread.
    private volatile T service = null;

    private final ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = createServiceStub(binder);
        }

        public void onServiceDisconnected(ComponentName name) {
            // Set back to null when the service's process goes away; the binding remains and can
            // connect again.
            service = null;
        }
    };

    public BaseServiceAccessor(Context context) {
        this.context = context;
        // getServiceClass is called from this constructor, before the subclass's own fields are
        // set, so it must not rely on them.
        context.bindService(new Intent(context, getServiceClass()), connection, Context.BIND_AUTO_CREATE);
    }

    protected abstract Class<?> getServiceClass();

    protected abstract T createServiceStub(IBinder binder);

    protected T getService() {
        return service;
    }

    public void onDestroy() {
        // Cleared first, so callers stop using the stub before the binding is gone.
        service = null;
        context.unbindService(connection);
    }
}
