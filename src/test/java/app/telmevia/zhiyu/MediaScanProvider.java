package app.telmevia.zhiyu;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import org.robolectric.Robolectric;

import java.io.File;

/**
 * The device's media provider as far as a camera intent needs it: Android hands a file:// output
 * of an app targeting an old SDK to MediaStore.scanFile, which asks this provider for its uri.
 */
public class MediaScanProvider extends ContentProvider {

    public static void install() {
        // Registers under the authority "media" that MediaStore uses, within this test process.
        Robolectric.setupContentProvider(MediaScanProvider.class, "media");
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
        return out;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Nothing else is served: queries, types and inserts return null, and updates and deletes
     * change 0 rows.
     */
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
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
