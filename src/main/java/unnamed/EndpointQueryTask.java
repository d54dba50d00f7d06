/*
 * A Runnable with a result: run stores queryTokens' output in the caller's ValueRef, which the
 * caller reads after run returns.
 */
package unnamed;

import android.database.sqlite.SQLiteDatabase;

/**
 * Sets `endpoints` to what queryTokens finds from the distributors that hold the connector token:
 * their (distributor, connectorToken) pairs and those of every distributor falling back from them.
 */
final class EndpointQueryTask implements Runnable {
    private final String connectorToken;
    private final SQLiteDatabase db;
    private final ValueRef endpoints;

    EndpointQueryTask(String connectorToken, SQLiteDatabase db, ValueRef endpoints, NativePlatformHandler handler,
            int kind) {
        this.connectorToken = connectorToken;
        this.db = db;
        this.endpoints = endpoints;
    }

    @Override
    public void run() {
        // The connector token is bound as a parameter rather than spliced into the SQL; a token
        // that no distributor holds leaves the subquery matching nothing.
        endpoints.value = NativePlatformHandler.queryTokens(
                "distributor IN (SELECT distributor FROM tokens WHERE connectorToken = ?)",
                new String[]{connectorToken}, db);
    }
}
