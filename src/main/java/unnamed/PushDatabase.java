/*
 * Opens push.db at version 1 and creates its three tables when the file is first made. Holder
 * rebuilds the helper whenever a different application context arrives. runInTransaction brackets
 * a task's writes, so the task's database calls must use the db passed in to take part.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/** The app's push database: distributors, their connector tokens and the web-push keys. */
public final class PushDatabase extends SQLiteOpenHelper {
    public static final Holder HOLDER = new Holder();
    private final Context context;
    public final PushServices services;

    private PushDatabase(Context context) {
        super(context, "push.db", null, 1);
        this.context = context;
        this.services = new PushServices(this, context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE distributors (distributor TEXT, ack INTEGER, date_insertion INTEGER, fallback_from TEXT)");
        // The UNIQUE pair lets a distributor hold a given connector token only once; inserting the
        // same pair again fails with a constraint error.
        db.execSQL("CREATE TABLE tokens (distributor TEXT, connectorToken TEXT, UNIQUE (distributor, connectorToken))");
        db.execSQL("CREATE TABLE keys (instance TEXT PRIMARY KEY, auth TEXT, pubkey TEXT, privkey TEXT, iv TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Runs the task in one transaction, committed only when the task does not throw. */
    static void runInTransaction(PushDatabase database, SQLiteDatabase db, Runnable task) {
        db.beginTransaction();
        try {
            task.run();
            db.setTransactionSuccessful();
        } catch (RuntimeException e) {
            Log.w("UnifiedPush", "Transaction rolled back", e);
        } finally {
            db.endTransaction();
        }
    }

    /** One database a process, made from the application context. */
    public static final class Holder {
        private PushDatabase instance;

        public synchronized PushDatabase getInstance(Context context) {
            Context app = context.getApplicationContext();
            if (instance == null || instance.context != app) {
                instance = new PushDatabase(app);
            }
            return instance;
        }
    }
}
