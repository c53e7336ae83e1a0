/*
 * Maps a content URI to one of two fixed files and opens it read-only. openFile looks only at the
 * URI's last path segment: one name gives the installed APK at sourceDir, the other gives
 * update.apk in the cache directory, and any other name throws FileNotFoundException.
 */
package media.path.games;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

// Serves content://media.path.games.apk/PATH-WORLD.apk (the installed APK) and update.apk (the
// verified download in the cache), read-only, to the apps that MainActivity grants them to.
public class ApkProvider extends ContentProvider {
  @Override public boolean onCreate() { return true; }

  @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    String name = uri.getLastPathSegment();
    File file = "PATH-WORLD.apk".equals(name) ? new File(getContext().getApplicationInfo().sourceDir) : "update.apk".equals(name) ? new File(getContext().getCacheDir(), "update.apk") : null;
    if (file == null) throw new FileNotFoundException(uri.toString());
    // The mode argument is ignored, so a caller asking for "w" still gets a read-only descriptor.
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
  }

  /**
   * The table operations do nothing because files are only reached through openFile.
   */
  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
  @Override public Uri insert(Uri uri, ContentValues values) { return null; }
  @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
