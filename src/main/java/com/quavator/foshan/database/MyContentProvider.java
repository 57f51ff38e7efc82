/*
 * Content provider that writes to a SQLite table through the helper from MyApplication: insert
 * adds a row, and update rewrites the rows whose key column equals the selection string. Both then
 * call notifyChange on the provider's URI so observers re-query. The protected constructor fixes
 * the table, key column and notify URI for each subclass. The public no-argument constructor, the
 * one the system uses to create the provider, sets them to the chart table.
 */
package com.quavator.foshan.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.quavator.foshan.MyApp.MyApplication;

/**
 * chart 表的 provider。update 的 selection 就是消息指纹 msgIdtf（各调用处都这样传）。
 */
public class MyContentProvider extends ContentProvider {
    public static final Uri CONTENT_URI = Uri.parse("content://com.quavator.foshan.database.MyContentProvider/chart");
    private final String table;
    private final String key;
    private final Uri notifyUri;

    public MyContentProvider() {
        this("chart", "msgIdtf", CONTENT_URI);
    }

    protected MyContentProvider(String table, String key, Uri notifyUri) {
        this.table = table;
        this.key = key;
        this.notifyUri = notifyUri;
    }

    private SQLiteDatabase db() {
        return MyApplication.getDatabaseHelper().getWritableDatabase();
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(notifyUri, null);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db().insert(table, null, values);
        changed();
        // SQLiteDatabase.insert returns -1 on failure, so a failed insert still notifies and
        // yields a URI ending in /-1.
        return ContentUris.withAppendedId(notifyUri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The uri and selectionArgs are ignored: for chart, a selection of "abc" becomes msgIdtf =
        // ? with "abc" bound as the argument, so it is matched as a value, not run as SQL.
        int count = db().update(table, values, key + " = ?", new String[]{selection});
        changed();
        return count;
    }
}
