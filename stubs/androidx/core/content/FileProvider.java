// Stand-in for androidx.core.content.FileProvider: hands out content://authority/name/relative-path
// URIs for files under the roots named in the provider's paths XML (meta-data
// android.support.FILE_PROVIDER_PATHS: cache-path and files-path entries), and opens them for reading.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class FileProvider extends ContentProvider {
    private static final String META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS";
    private static final Map<String, Map<String, File>> ROOTS = new HashMap<>();

    public static Uri getUriForFile(Context context, String authority, File file) {
        String path = canonical(file).getPath();
        for (Map.Entry<String, File> root : roots(context, authority).entrySet()) {
            String base = root.getValue().getPath();
            if (path.startsWith(base + File.separator)) {
                return new Uri.Builder().scheme("content").authority(authority)
                        .encodedPath(Uri.encode(root.getKey()) + "/" + Uri.encode(path.substring(base.length() + 1), "/"))
                        .build();
            }
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + path);
    }

    private static synchronized Map<String, File> roots(Context context, String authority) {
        Map<String, File> roots = ROOTS.get(authority);
        if (roots != null) return roots;
        roots = new LinkedHashMap<>();
        PackageManager manager = context.getPackageManager();
        ProviderInfo info = manager.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
        try (XmlResourceParser parser = info.loadXmlMetaData(manager, META_DATA_FILE_PROVIDER_PATHS)) {
            if (parser == null) throw new IllegalArgumentException("Missing " + META_DATA_FILE_PROVIDER_PATHS + " meta-data");
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type != XmlPullParser.START_TAG) continue;
                // Only cache-path and files-path entries give a root in this stub, and every other
                // tag is skipped; androidx also maps root-path, external-path,
                // external-files-path, external-cache-path and external-media-path.
                File dir = "cache-path".equals(parser.getName()) ? context.getCacheDir()
                        : "files-path".equals(parser.getName()) ? context.getFilesDir() : null;
                if (dir == null) continue;
                String path = parser.getAttributeValue(null, "path");
                roots.put(parser.getAttributeValue(null, "name"), canonical(path == null ? dir : new File(dir, path)));
            }
        } catch (IOException | org.xmlpull.v1.XmlPullParserException failure) {
            throw new IllegalArgumentException("Failed to parse " + META_DATA_FILE_PROVIDER_PATHS + " meta-data", failure);
        }
        ROOTS.put(authority, roots);
        return roots;
    }

    private static File canonical(File file) {
        try {
            return file.getCanonicalFile();
        } catch (IOException failure) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file, failure);
        }
    }

    /** The file a URI of this provider names; a path that leaves its root is refused. */
    private File fileFor(Uri uri) throws FileNotFoundException {
        String path = uri.getEncodedPath();
        int split = path.indexOf('/', 1);
        File root = split < 0 ? null : roots(getContext(), uri.getAuthority()).get(Uri.decode(path.substring(1, split)));
        if (root == null) throw new FileNotFoundException("Unable to find configured root for " + uri);
        File file = canonical(new File(root, Uri.decode(path.substring(split + 1))));
        if (!file.getPath().startsWith(root.getPath() + File.separator)) {
            throw new SecurityException("Resolved path jumped beyond configured root");
        }
        return file;
    }

    @Override public boolean onCreate() {
        return true;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode but "r" is refused here, while androidx opens the file in the write,
        // read-write, append and truncate modes it is asked for.
        if (!"r".equals(mode)) throw new FileNotFoundException("Only reading is offered: " + uri);
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        String type = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1));
        return type != null ? type : "application/octet-stream";
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        try {
            file = fileFor(uri);
        } catch (FileNotFoundException missing) {
            return null;
        }
        // The projection is ignored and both columns are always returned; androidx returns only
        // the name and size columns that were asked for.
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, 1);
        cursor.addRow(new Object[] {file.getName(), file.length()});
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    /**
     * Throws in this stub, whereas androidx deletes the named file and returns 1 if the file was
     * removed, otherwise 0.
     */
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external deletes");
    }
}
