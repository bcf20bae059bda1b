package com.gallatra.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** For the tests: the media store's answers for the files a test put in shared storage. */
public class MediaProvider extends ContentProvider {
    /**
     * Static, so every provider instance registered by picked sees all files; keys are "1", "2", …
     * in order of picking, and nothing here removes them.
     */
    private static final Map<String, File> FILES = new HashMap<>();

    /**
     * What a gallery or file picker hands back: a media store content Uri for a file in shared
     * storage, answered by this provider (display name, _data path, type, the bytes).
     */
    static Uri picked(String name, byte[] content) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), content);
        // Registered on each call; the static map keeps earlier files reachable through any new
        // instance.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // The key is size + 1 before the put, and the Uri uses size after it, so both carry the
        // same number, e.g. "1" for the first file.
        FILES.put(String.valueOf(FILES.size() + 1), file);
        return Uri.parse("content://media/external/file/" + FILES.size());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        File f = FILES.get(uri.getLastPathSegment());
        // Only the display name and the _data path are given; projection, selection and order are
        // ignored.
        MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA});
        c.addRow(new Object[] {f.getName(), f.getPath()});
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // A name ending in .png is reported as image/png, and any other as text/plain.
        return FILES.get(uri.getLastPathSegment()).getName().endsWith(".png") ? "image/png" : "text/plain";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The file opens read-only whatever mode is asked.
        return ParcelFileDescriptor.open(FILES.get(uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
