/*
 * Repeated invoke calls walk the cursor forward and return the same cursor object each time, so
 * callers must read a row before advancing again.
 */
package unnamed;

import android.database.Cursor;

import kotlin.jvm.functions.Function0;

/** Moves the cursor to its next row and gives it, or null after the last row. */
final class CursorAdvance implements Function0<Cursor> {
    private final Cursor cursor;

    CursorAdvance(Cursor cursor, int kind) {
        this.cursor = cursor;
    }

    @Override
    public Cursor invoke() {
        return cursor.moveToNext() ? cursor : null;
    }
}
