// Stand-in for the device's media store provider (authority "media"), which a device holds and
// Robolectric does not: the downloads and audio media tables in SQLite, with the columns the app
// names, and a file of its own for each row. Register it with
// Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
package com.melmedor.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT,"
                + " mime_type TEXT, relative_path TEXT, is_pending INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, artist TEXT,"
                + " album TEXT, duration INTEGER, _data TEXT, _size INTEGER, album_id INTEGER,"
                + " is_music INTEGER DEFAULT 1, date_added INTEGER)");
        return true;
    }

    /** content://media/external/downloads[/id] or content://media/external/audio/media[/id]. */
    private static String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() > 1 && segments.get(1).equals("downloads")) return "downloads";
        if (segments.size() > 2 && segments.get(1).equals("audio") && segments.get(2).equals("media")) return "audio";
        throw new IllegalArgumentException("Unknown uri " + uri);
    }

    private static boolean isRow(Uri uri) {
        return uri.getLastPathSegment().matches("\\d+");
    }

    private static String where(Uri uri, String selection) {
        if (!isRow(uri)) return selection;
        return selection == null ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (!isRow(uri)) return selectionArgs;
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] all = new String[n + 1];
        all[0] = uri.getLastPathSegment();
        if (n > 0) System.arraycopy(selectionArgs, 0, all, 1, n);
        return all;
    }

    /** The device keeps a relative path ending in "/". */
    private static ContentValues withSlash(ContentValues values) {
        String path = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        if (path != null && !path.endsWith("/")) values.put(MediaStore.MediaColumns.RELATIVE_PATH, path + "/");
        return values;
    }

    private File file(Uri uri) {
        File dir = new File(getContext().getFilesDir(), "media");
        dir.mkdirs();
        return new File(dir, table(uri) + "_" + ContentUris.parseId(uri));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(table(uri), null, withSlash(new ContentValues(values)));
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (isRow(uri)) file(uri).delete();
        return db.delete(table(uri), where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), withSlash(new ContentValues(values)), where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!isRow(uri)) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }
}
