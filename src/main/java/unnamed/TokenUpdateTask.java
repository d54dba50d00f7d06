/*
 * Stores one (distributor, connectorToken) row inside a caller's transaction and reports the
 * distributor's rows afterwards.
 */
package unnamed;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * Records the connector token for the distributor, then sets `tokens` to what queryTokens finds
 * from that distributor. A failure sets `failed` and is rethrown so that the transaction rolls back.
 */
final class TokenUpdateTask implements Runnable {
    private final String connectorToken;
    private final SQLiteDatabase db;
    private final String distributor;
    private final FlagRef failed;
    private final ValueRef tokens;

    TokenUpdateTask(String connectorToken, NativePlatformHandler handler, SQLiteDatabase db, String distributor,
            FlagRef failed, ValueRef tokens) {
        this.connectorToken = connectorToken;
        this.db = db;
        this.distributor = distributor;
        this.failed = failed;
        this.tokens = tokens;
    }

    @Override
    public void run() {
        try {
            ContentValues values = new ContentValues();
            values.put("distributor", distributor);
            values.put("connectorToken", connectorToken);
            // CONFLICT_IGNORE skips a row that would break one of the table's constraints instead
            // of throwing, so re-recording a pair the table forbids twice does not fail the task.
            db.insertWithOnConflict("tokens", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            // The query runs after the insert, so the result includes the new pair when it was
            // stored.
            tokens.value = NativePlatformHandler.queryTokens("distributor = ?", new String[]{distributor}, db);
        } catch (RuntimeException e) {
            failed.value = true;
            throw e;
        }
    }
}
