/*
 * Serves downloaded update APKs from the app cache "updates" directory to other apps as read-only
 * content URIs. The uri method issues a URI only for a file that passes checked. The resolve
 * method maps an incoming URI back to a file through the same checks, so getType, openFile and
 * query all refuse whatever checked refuses. Insert, update and delete always throw, and query
 * reports only a display name and a size.
 */
package icu.cicilc.codexpocket;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class UpdateApkProvider extends ContentProvider {
    static final String MIME = "application/vnd.android.package-archive";

    // Only plain update APK files directly inside the cache "updates" directory are served; links and traversal are rejected.
    private static File checked(Context context, String name) throws IOException {
        // The number must be positive with no leading zero: pocket-update-42.apk passes, while
        // pocket-update-042.apk and pocket-update-0.apk fail.
        if (name == null || !name.matches("pocket-update-[1-9][0-9]*\\.apk")) throw new FileNotFoundException();
        File root = new File(context.getCacheDir(), "updates").getCanonicalFile();
        File path = new File(root, name); File file = path.getCanonicalFile();
        // The canonical parent must be the root itself, which stops nesting. The absolute path
        // must also equal its canonical form, because a link would canonicalize to a different
        // path.
        if (!root.equals(file.getParentFile()) || !path.getAbsoluteFile().equals(file) || !file.isFile()) throw new FileNotFoundException();
        return file;
    }

    static Uri uri(Context context, File file) throws IOException {
        // The given file must be the same canonical file that its name resolves to in the updates
        // directory, so a same-named file anywhere else gets no URI.
        if (!checked(context, file.getName()).equals(file.getCanonicalFile())) throw new FileNotFoundException();
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".updates").appendPath("apk").appendPath(file.getName()).build();
    }

    // Accepts only content://<package>.updates/apk/<name> without query or fragment.
    static File resolve(Context context, Uri uri) throws IOException {
        if (!"content".equals(uri.getScheme()) || !(context.getPackageName() + ".updates").equals(uri.getAuthority()) || uri.getQuery() != null || uri.getFragment() != null || uri.getPathSegments().size() != 2 || !"apk".equals(uri.getPathSegments().get(0))) throw new FileNotFoundException();
        return checked(context, uri.getPathSegments().get(1));
    }

    @Override public boolean onCreate() { return true; }
    /**
     * An unresolvable URI yields a null type rather than an exception.
     */
    @Override public String getType(Uri uri) { try { resolve(getContext(), uri); return MIME; } catch (IOException e) { return null; } }
    /**
     * Only mode "r" is accepted, so "w" or "rw" fail. Any IOException from resolving is rethrown
     * as FileNotFoundException to fit this signature.
     */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException { if (!"r".equals(mode)) throw new FileNotFoundException(); try { return ParcelFileDescriptor.open(resolve(getContext(), uri), ParcelFileDescriptor.MODE_READ_ONLY); } catch (IOException e) { throw new FileNotFoundException(); } }
    /**
     * A null projection means name and size. Unrecognised columns get null, the cursor always has
     * one row, and an unresolvable URI returns null.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) { try { File file = resolve(getContext(), uri); String[] columns = projection == null ? new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : projection; MatrixCursor cursor = new MatrixCursor(columns); Object[] row = new Object[columns.length]; for (int i = 0; i < columns.length; i++) row[i] = OpenableColumns.DISPLAY_NAME.equals(columns[i]) ? file.getName() : OpenableColumns.SIZE.equals(columns[i]) ? file.length() : null; cursor.addRow(row); return cursor; } catch (IOException e) { return null; } }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
