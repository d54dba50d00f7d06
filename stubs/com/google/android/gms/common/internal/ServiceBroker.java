// Plain stand-in for the device's Play services (a device service that can't run here): it
// answers every request for a remote service at once with a local binder that carries the request.
package com.google.android.gms.common.internal;

import android.os.Binder;
import android.os.IBinder;

import java.util.Set;

public final class ServiceBroker {
    public static final class RemoteService extends Binder {
        public final String serviceName;
        public final Set scopes;

        RemoteService(String serviceName, Set scopes) {
            this.serviceName = serviceName;
            this.scopes = scopes;
        }
    }

    public IBinder getService(String serviceName, Set scopes) {
        return new RemoteService(serviceName, scopes);
    }
}
