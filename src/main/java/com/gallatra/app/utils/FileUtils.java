package com.gallatra.app.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Helpers for turning MediaStore content Uris into paths and for saving bitmaps into the gallery.
 */
public class FileUtils {

    /**
     * Resolves a file path from a content Uri via the "_data" column,
     * falling back to uri.getPath() when none is found.
     */
    public static String getPath(Context context, Uri uri) {
        String path = null;
        String[] projection = { MediaStore.Images.Media.DATA };
        // If the query gives no cursor, no row or a null column, the Uri's own path is returned
        // instead.
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                path = cursor.getString(column_index);
            }
            cursor.close();
        }
        return path == null ? uri.getPath() : path;
    }

    public static Uri getImageUri(Context context, Bitmap bitmap) {
        // The title includes the current time in milliseconds so repeated saves get distinct
        // names. A failed insert gives no path, and then null is returned.
        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap,
                "Visit_" + System.currentTimeMillis(), null);
        return path == null ? null : Uri.parse(path);
    }
}
