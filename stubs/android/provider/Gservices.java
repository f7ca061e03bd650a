// Stand-in for the old platform's Settings.Gservices, which can't be nested in SDK 35's Settings:
// a content provider over a SQLite name/value table, written by the host and read by the app.
package android.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class Gservices extends ContentProvider {
    public static final String AUTHORITY = "gservices";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/main");
    private static final String TABLE = "main";

    private SQLiteOpenHelper mOpenHelper;

    /** The value of a setting, or null when it is not set. */
    public static String getString(ContentResolver resolver, String name) {
        Cursor cur = resolver.query(CONTENT_URI, new String[] {Settings.NameValueTable.VALUE},
                Settings.NameValueTable.NAME + " = ?", new String[] {name}, null);
        if (cur == null) {
            return null;
        }
        try {
            return cur.moveToFirst() ? cur.getString(0) : null;
        } finally {
            cur.close();
        }
    }

    @Override
    public boolean onCreate() {
        mOpenHelper = new SQLiteOpenHelper(getContext(), "gservices.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (name TEXT PRIMARY KEY, value TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return mOpenHelper.getReadableDatabase().query(TABLE, projection, selection,
                selectionArgs, null, null, sortOrder);
    }

    /** Sets a name's value, replacing the old one, and tells the observers of CONTENT_URI. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        mOpenHelper.getWritableDatabase().insertWithOnConflict(TABLE, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        return Uri.withAppendedPath(CONTENT_URI, values.getAsString(Settings.NameValueTable.NAME));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("insert replaces a setting");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("settings are only replaced");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
