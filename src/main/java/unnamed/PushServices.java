/*
 * Reads data for the push plugin: findKeys looks up one instance's row in the keys table, and
 * getLocalizedString fetches a string resource by name, optionally in another locale. Both work on
 * the database and context given at construction.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;

import java.util.Locale;

public final class PushServices {
    public final PushDatabase database;
    public final Context context;

    public PushServices(PushDatabase database, Context context) {
        this.database = database;
        this.context = context;
    }

    public KeyRecord findKeys(String instance) {
        Cursor cursor = database.getReadableDatabase().query("keys",
                new String[]{"auth", "pubkey", "privkey", "iv"}, "instance = ?", new String[]{instance},
                null, null, null);
        try {
            // No row for the instance gives null; since instance is the primary key, at most one
            // row can match.
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new KeyRecord(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                    cursor.getString(3));
        } finally {
            cursor.close();
        }
    }

    /** The app's string resource named key, in the locale (a language tag) when one is given; null if absent. */
    public String getLocalizedString(String key, String locale) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(key, "string", context.getPackageName());
        if (id == 0) {
            return null;
        }
        if (locale != null) {
            Configuration configuration = new Configuration(resources.getConfiguration());
            // Underscore tags are converted, so "pt_BR" becomes "pt-BR" and parses as Portuguese
            // for Brazil.
            configuration.setLocale(Locale.forLanguageTag(locale.replace('_', '-')));
            // A configuration context yields resources in that locale without changing the app's
            // own configuration.
            resources = context.createConfigurationContext(configuration).getResources();
        }
        return resources.getString(id);
    }
}
