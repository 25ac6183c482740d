/*
 * Plain stand-in for the phone's media store, which Robolectric lacks: the "media" provider's
 * Downloads table, rows in memory with their files in a temporary folder. Insert, delete and query
 * by "_display_name = ?" or all, and files opened for reading or writing.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.Robolectric;

public final class MediaDownloads extends ContentProvider {
    private final Map<Long, ContentValues> rows = new ConcurrentSkipListMap<>();
    private final AtomicLong nextId = new AtomicLong(1);
    private File folder;

    /** Registers a new, empty one as the "media" provider. */
    public static void install() {
        Robolectric.setupContentProvider(MediaDownloads.class, "media");
    }

    @Override
    public boolean onCreate() {
        try {
            folder = Files.createTempDirectory("Download").toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    private boolean matches(ContentValues row, String selection, String[] args) {
        // Any non-null selection is taken as "_display_name = ?" with args[0], whatever its text
        // says.
        return selection == null || Objects.equals(row.getAsString("_display_name"), args[0]);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = nextId.getAndIncrement();
        rows.put(id, new ContentValues(values));
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int deleted = 0;
        for (Map.Entry<Long, ContentValues> row : rows.entrySet()) {
            if (matches(row.getValue(), selection, args) && rows.remove(row.getKey()) != null) {
                new File(folder, row.getKey().toString()).delete();
                deleted++;
            }
        }
        return deleted;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // Projection, sort order and URI are ignored: each query gives these four columns in id
        // order.
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "_display_name", "mime_type", "relative_path"});
        rows.forEach((id, row) -> {
            if (matches(row, selection, args)) {
                cursor.addRow(new Object[] {id, row.get("_display_name"), row.get("mime_type"), row.get("relative_path")});
            }
        });
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        long id = ContentUris.parseId(uri);
        if (!rows.containsKey(id)) throw new java.io.FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(folder, Long.toString(id)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Changes nothing and returns 0, whereas the phone's media store updates the matching
        // rows.
        return 0;
    }
}
