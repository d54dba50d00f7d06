/*
 * Maps one cursor row to a (distributor, connectorToken) pair. It uses column indexes fixed at
 * construction, so rows reuse them without looking columns up by name. The cursor must already sit
 * on a row.
 */
package unnamed;

import android.database.Cursor;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;

/** Reads the current row as a (distributor, connectorToken) pair. */
final class TokenRowReader implements Function1<Cursor, Pair<String, String>> {
    private final int distributorIndex;
    private final int connectorTokenIndex;

    TokenRowReader(int distributorIndex, int connectorTokenIndex, int kind) {
        this.distributorIndex = distributorIndex;
        this.connectorTokenIndex = connectorTokenIndex;
    }

    @Override
    public Pair<String, String> invoke(Cursor cursor) {
        return new Pair<>(cursor.getString(distributorIndex), cursor.getString(connectorTokenIndex));
    }
}
