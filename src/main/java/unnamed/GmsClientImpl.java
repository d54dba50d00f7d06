/*
 * Adds a fixed set of scopes, kept alongside the base client's broker and service name.
 */
package unnamed;

import com.google.android.gms.common.internal.ServiceBroker;

import java.util.Set;

/** A Play services client with the scopes it asks for. */
public final class GmsClientImpl extends GmsBaseClient {
    public final Set scopes;

    public GmsClientImpl(ServiceBroker broker, String serviceName, Set scopes) {
        super(broker, serviceName);
        this.scopes = scopes;
    }
}
