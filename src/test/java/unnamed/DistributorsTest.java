/*
 * Checks how the handler reads distributor rows and keeps (distributor, token) pairs in the shared
 * push database. Rows are inserted with raw SQL in column order name, ack, date, fallback. Results
 * are compared as sets of kotlin Pairs, so order never matters. Token updates and deletes act on a
 * distributor together with every distributor whose fallback chain leads to it, and a failure
 * partway rolls the writes back.
 */
package unnamed;

import static org.junit.Assert.*;

import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;
import java.util.Set;

import kotlin.Pair;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DistributorsTest {
    private NativePlatformHandler handler;
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        PushDatabase database = PushDatabase.HOLDER.getInstance(RuntimeEnvironment.getApplication());
        handler = new NativePlatformHandler(database, 0);
        db = database.getWritableDatabase();
    }

    private void add(String name, int ack, long date, String fallback) {
        // This is a positional insert, so the arguments must follow the table's column order.
        db.execSQL("INSERT INTO distributors VALUES (?, ?, ?, ?)", new Object[]{name, ack, date, fallback});
    }

    /**
     * Pairs are built from alternating distributor and token arguments. An odd count throws on the
     * missing last token.
     */
    private static Set pairs(String... v) {
        Set set = new HashSet();
        for (int i = 0; i < v.length; i += 2) {
            set.add(new Pair<>(v[i], v[i + 1]));
        }
        return set;
    }

    @Test
    public void readsDistributors() throws Exception {
        assertNull(handler.getLatestDistributor());
        add("a", 1, 10, null);
        add("b", 0, 30, null);
        // The row with a null name is left out of the result, and ack 1 reads as true.
        add(null, 1, 5, null);
        add("c", 0, 20, null);
        assertEquals(Set.of(new Distributor("a", true), new Distributor("b", false), new Distributor("c", false)),
                NativePlatformHandler.readAllDistributors(handler));
        // The latest distributor is chosen by date: b at 30 beats c at 20, a at 10 and the null
        // row at 5.
        assertEquals(new Distributor("b", false), handler.getLatestDistributor());

        MatrixCursor cursor = new MatrixCursor(new String[]{"distributor"});
        cursor.addRow(new Object[]{"d"});
        cursor.moveToFirst();
        // A cursor holding only the distributor column still yields a distributor, with ack read
        // as false.
        assertEquals(new Distributor("d", false), NativePlatformHandler.readDistributor(cursor));
        cursor = new MatrixCursor(new String[]{"ack"});
        cursor.addRow(new Object[]{1});
        cursor.moveToFirst();
        // Without a distributor column there is nothing to read, so the result is null.
        assertNull(NativePlatformHandler.readDistributor(cursor));
    }

    @Test
    public void updatesAndDeletesTokens() {
        add("a", 1, 1, null);
        TokenUpdateResult result = handler.updateDistributorTokens("a", "t1");
        assertTrue(result.success);
        assertEquals(pairs("a", "t1"), result.tokens);
        result = handler.deleteDistributorTokens("a");
        assertTrue(result.success);
        // Delete returns the pairs it removed, and the tokens table is left empty.
        assertEquals(pairs("a", "t1"), result.tokens);
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "tokens"));
    }

    @Test
    public void followsFallbacksAndRollsBack() {
        add("a", 1, 1, null);
        // b falls back to a and c falls back to b, so a heads a three-long chain. x stands apart.
        add("b", 1, 2, "a");
        add("c", 1, 3, "b");
        add("x", 1, 4, null);
        handler.updateDistributorTokens("c", "t3");
        handler.updateDistributorTokens("b", "t2");
        handler.updateDistributorTokens("x", "t9");
        Set chain = pairs("a", "t1", "b", "t2", "c", "t3");
        // Updating a returns a's pair plus those of every distributor chained onto it, and leaves
        // out x.
        assertEquals(chain, handler.updateDistributorTokens("a", "t1").tokens);
        assertEquals(chain, handler.deleteDistributorTokens("a").tokens);
        // Deleting a removes the three chain tokens, leaving only x's.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "tokens"));

        // t1 is written, then the query fails: the roll-back drops it.
        db.execSQL("DROP TABLE distributors");
        TokenUpdateResult result = handler.updateDistributorTokens("a", "t1");
        // The failed update reports no success and an empty set, and the count is back at one.
        assertFalse(result.success);
        assertEquals(Set.of(), result.tokens);
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "tokens"));
        // The delete for x fails too, since the distributors table is gone.
        assertFalse(handler.deleteDistributorTokens("x").success);
    }

    @Test
    public void queriesEndpoints() {
        add("a", 1, 1, null);
        handler.updateDistributorTokens("a", "t1");
        assertEquals(pairs("a", "t1"), handler.queryEndpoints("t1"));
        // A token no distributor holds gives an empty set.
        assertEquals(Set.of(), handler.queryEndpoints("none"));
    }
}
