/*
 * Removes a distributor's token rows inside a caller's transaction and reports which rows were
 * removed.
 */
package unnamed;

import android.database.sqlite.SQLiteDatabase;

import kotlin.Pair;

/**
 * Deletes the tokens that queryTokens finds from the distributor and sets `tokens` to them. A
 * failure sets `failed` and is rethrown so that the transaction rolls back.
 */
final class TokenDeleteTask implements Runnable {
    private final String packageName;
    private final FlagRef failed;
    private final SQLiteDatabase db;
    private final ValueRef tokens;

    TokenDeleteTask(String packageName, FlagRef failed, SQLiteDatabase db, ValueRef tokens,
            NativePlatformHandler handler, int kind) {
        this.packageName = packageName;
        this.failed = failed;
        this.db = db;
        this.tokens = tokens;
    }

    @Override
    public void run() {
        try {
            // The query runs before the deletes so that tokens can hold the pairs that existed;
            // each delete matches both columns, so only this distributor's rows go.
            Iterable<Pair<String, String>> found =
                    NativePlatformHandler.queryTokens("distributor = ?", new String[]{packageName}, db);
            for (Pair<String, String> token : found) {
                db.delete("tokens", "distributor = ? AND connectorToken = ?",
                        new String[]{token.getFirst(), token.getSecond()});
            }
            // Set only after every delete succeeds, so a failed run leaves tokens as it was.
            tokens.value = found;
        } catch (RuntimeException e) {
            // Catches only RuntimeException, which Android's SQLiteException extends, so failed is
            // set before the exception propagates.
            failed.value = true;
            throw e;
        }
    }
}
