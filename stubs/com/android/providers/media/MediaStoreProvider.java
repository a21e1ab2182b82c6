// Stand-in for the phone's media store (content://media/...), which Robolectric doesn't have: the
// images of one SQLite table (_id, _data, datetaken, special_file_type), queried on the collection
// or on one item's uri, inserted into, and given a file's row by the "scan_file" call that Android
// makes for a file:// capture output. Tests and the example register it under authority "media",
// as the phone has one; the manifest doesn't name it.
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

public class MediaStoreProvider extends ContentProvider {
    private static final int IMAGES = 1;
    private static final int IMAGE = 2;
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URIS.addURI("media", "*/images/media", IMAGES);
        URIS.addURI("media", "*/images/media/#", IMAGE);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                + " datetaken INTEGER, special_file_type INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        switch (URIS.match(uri)) {
            case IMAGE:
                selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                        new String[]{uri.getLastPathSegment()});
                // fall through: one item is the collection narrowed to its id
            case IMAGES:
                return db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (URIS.match(uri) != IMAGES)
            return null;
        return ContentUris.withAppendedId(uri, db.insert("images", null, values));
    }

    @Override
    public Bundle call(String method, String path, Bundle extras) {
        if (!"scan_file".equals(method))
            return null;
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Uri row;
        try (Cursor known = db.query("images", new String[]{"_id"}, "_data = ?", new String[]{path},
                null, null, null)) {
            if (known.moveToFirst()) {
                row = ContentUris.withAppendedId(images, known.getLong(0));
            } else {
                ContentValues values = new ContentValues();
                values.put("_data", path);
                row = insert(images, values);
            }
        }
        Bundle result = new Bundle();
        result.putParcelable(Intent.EXTRA_STREAM, row);
        return result;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
