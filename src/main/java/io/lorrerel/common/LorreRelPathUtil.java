/*
 * Resolves a picked uri to a file path by testing it in order. A file uri yields its path. A
 * document uri is split into type and rest, and external storage or media documents are mapped.
 * Any other content uri is looked up through getDataColumn, which reads the first row's "_data"
 * column.
 */
package io.lorrerel.common;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Finds the file behind a uri picked in a chooser.
 */
public class LorreRelPathUtil {

    /**
     * The file path behind a file uri, a media or external storage document, or a content uri
     * whose provider gives the "_data" column; null when there is none.
     */
    public static String getRealPath(Context context, Uri uri) {
        // A null uri returns null before getScheme is touched.
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // The id is split on every colon, so an id such as "primary:DCIM/a:b.jpg" gives three
            // parts and returns null below.
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            String authority = uri.getAuthority();
            // Only the "primary" volume maps to a path; any other volume returns null.
            if ("com.android.externalstorage.documents".equals(authority)) {
                // "primary:DCIM/a.jpg"
                if (split.length == 2 && "primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
                return null;
            } else if ("com.android.providers.media.documents".equals(authority) && split.length == 2) {
                // "image:123"
                Uri contentUri;
                // For "image:123", the Images table is queried with "_id=?" bound to "123".
                if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    return null;
                }
                return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
            }
            // Documents from any other authority give null.
            return null;
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            // The uri itself is queried with no selection, and the first row is taken.
            return getDataColumn(context, uri, null, null);
        }
        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws when the provider lacks the column. The catch below
                // then logs it and the method returns null.
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (Exception e) {
            LorreRelLog.e("getRealPath error - " + uri, e);
        }
        return null;
    }
}
