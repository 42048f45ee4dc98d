// Stand-ins for two content providers of the phone that Robolectric doesn't have, each backed by an
// in-memory SQLite database: Downloads (the media provider's downloads table, authority "media",
// whose files live in the app's files/Download folder) and Contacts (the contacts app's phone
// numbers, authority "com.android.contacts"). Tests register them with Robolectric.setupContentProvider.
package com.bradevia.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public final class PhoneProviders {
    private PhoneProviders() {}

    /** One table of a provider; insert and query pass straight to it. */
    private abstract static class Table extends ContentProvider {
        protected SQLiteDatabase db;
        private final String table, columns;

        Table(String table, String columns) { this.table = table; this.columns = columns; }

        @Override public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, " + columns + ")");
            return true;
        }
        @Override public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, db.insert(table, null, values));
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return db.query(table, projection, selection, args, null, null, sort);
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    }

    /** MediaStore.Downloads: a row per file (_display_name, mime_type); the bytes in files/Download. */
    public static class Downloads extends Table {
        public Downloads() { super("downloads", "_display_name TEXT, mime_type TEXT"); }

        public static File folder(android.content.Context c) { return new File(c.getFilesDir(), "Download"); }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try (Cursor c = db.query("downloads", new String[]{"_display_name"}, "_id = ?",
                    new String[]{String.valueOf(ContentUris.parseId(uri))}, null, null, null)) {
                if (!c.moveToFirst()) throw new FileNotFoundException(uri.toString());
                File dir = folder(getContext());
                dir.mkdirs();
                return ParcelFileDescriptor.open(new File(dir, c.getString(0)), ParcelFileDescriptor.parseMode(mode));
            }
        }
    }

    /** ContactsContract.CommonDataKinds.Phone: display_name and the number (data1). */
    public static class Contacts extends Table {
        public Contacts() { super("phones", "display_name TEXT, data1 TEXT"); }
    }
}
