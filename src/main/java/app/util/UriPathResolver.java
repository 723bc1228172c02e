/*
 * getPath first tries routes that yield a real path, through provider-specific document ids or the
 * "_data" column, and only copies the content into the cache directory when no readable path
 * results. queryData and copyToCache both go through the context's ContentResolver and log
 * failures rather than throw.
 */
package app.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a Uri from a file chooser into a file path. A file Uri gives its path; a document or
 * content Uri gives the path behind it when the provider tells one (external storage, downloads,
 * media), and otherwise the content is copied to a file in the cache directory, whose path is
 * returned. "" when nothing can be read.
 */
public class UriPathResolver {

    private UriPathResolver() {
    }

    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            String authority = uri.getAuthority();
            if ("com.android.externalstorage.documents".equals(authority)) {
                // Splitting with limit 2 keeps colons in the path: "primary:Download/a:b.txt"
                // gives the external directory plus "/Download/a:b.txt". Other volumes leave path
                // null and end in a copy.
                String[] split = docId.split(":", 2);
                if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                    path = Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if ("com.android.providers.downloads.documents".equals(authority)) {
                // A "raw:" id carries the file path itself after the four-character prefix.
                if (docId.startsWith("raw:")) {
                    path = docId.substring(4);
                } else if (docId.matches("\\d+")) {
                    path = queryData(context, ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId)), null, null);
                }
            } else if ("com.android.providers.media.documents".equals(authority)) {
                String[] split = docId.split(":", 2);
                Uri contentUri = "image".equals(split[0]) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        : "video".equals(split[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : "audio".equals(split[0]) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Files.getContentUri("external");
                // "image:42" selects row _id 42 of the external images table; an id with no colon
                // is used whole.
                path = queryData(context, contentUri, "_id=?", new String[]{split.length > 1 ? split[1] : split[0]});
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            path = queryData(context, uri, null, null);
        }
        // A path the app cannot read is not returned; the content is copied instead.
        if (path != null && new File(path).canRead()) {
            return path;
        }
        return copyToCache(context, uri);
    }

    /** The provider's "_data" column, or null when it has none. */
    private static String queryData(Context context, Uri uri, String selection, String[] args) {
        // try-with-resources closes the cursor; a provider that throws or has no "_data" column
        // yields null.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, selection, args, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("_data");
                return index >= 0 ? cursor.getString(index) : null;
            }
        } catch (Exception e) {
            LogHelper.logWarn("UriPathResolver", e.getMessage());
        }
        return null;
    }

    private static String copyToCache(Context context, Uri uri) {
        // The timestamp name is used only when the provider gives no display name.
        String name = "picked_" + System.currentTimeMillis();
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                // getName strips any directory part from the display name, so the copy lands
                // directly in the cache directory.
                name = new File(cursor.getString(0)).getName();
            }
        } catch (Exception ignored) {
            // the provider tells no name; the generated one is used
        }
        // A file of the same name already in the cache directory is overwritten.
        File target = new File(context.getCacheDir(), name);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(target)) {
            if (in == null) {
                return "";
            }
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // The returned path points to the copy, not to the provider's content.
            return target.getAbsolutePath();
        } catch (Exception e) {
            LogHelper.logWarn("UriPathResolver", e.getMessage());
            return "";
        }
    }
}
