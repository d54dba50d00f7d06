/*
 * Hands each row to the static NativePlatformHandler.readDistributor, so the handler passed in
 * plays no part in the mapping.
 */
package unnamed;

import android.database.Cursor;

import kotlin.jvm.functions.Function1;

/** Reads the current row as a Distributor, or null when it names none. */
final class DistributorMapper implements Function1<Cursor, Distributor> {
    DistributorMapper(NativePlatformHandler handler, int kind) {
    }

    @Override
    public Distributor invoke(Cursor cursor) {
        return NativePlatformHandler.readDistributor(cursor);
    }
}
