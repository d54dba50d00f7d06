/*
 * Holds a service broker and a service name; getRemoteService asks the broker for that service
 * with the given scopes and stores the binder in service, replacing any earlier one.
 */
package unnamed;

import android.os.IBinder;

import com.google.android.gms.common.internal.ServiceBroker;

import java.util.Set;

/** A client of one Play services API; the device's service broker hands it the remote service. */
public class GmsBaseClient {
    public final ServiceBroker broker;
    public final String serviceName;
    public CallbackHolder failedListener;
    public IBinder service;

    public GmsBaseClient(ServiceBroker broker, String serviceName) {
        this.broker = broker;
        this.serviceName = serviceName;
    }

    public void getRemoteService(Object accountAccessor, Set scopes) {
        service = broker.getService(serviceName, scopes);
    }
}
