/*
 * MediaStoreStandIn: a stand-in for Android's media provider (authority "media"), which Robolectric
 * lacks. It is NOT part of the app: the host registers it so that what the app writes through
 * MediaStore is kept. It does only what the app's FileUtil asks of it: insert gives
 * content://media/external/file/N for the file target/<RELATIVE_PATH>/<DISPLAY_NAME> (relative to
 * the working directory, the project root under Maven), e.g. target/Download/az/21060001_1.csv;
 * the content resolver then writes and reads that file (one that can't be opened for writing fails
 * with FileNotFoundException, as on a phone); delete drops the entry and its file.
 * The streams are handed to Robolectric's content resolver rather than served by openFile: closing
 * a ParcelFileDescriptor fails under Java 17 unless java.io is opened to Robolectric.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class MediaStoreStandIn extends ContentProvider {
    private final Map<Long, File> files = new HashMap<>();
    private long lastId;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        File file = new File(new File("target", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)),
                values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        files.put(++lastId, file);
        Uri entry = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), lastId);
        ShadowContentResolver resolver = shadowOf(getContext().getContentResolver());
        resolver.registerOutputStreamSupplier(entry, () -> {
            file.getParentFile().mkdirs();
            try {
                return new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                return null; // the resolver then asks this provider for the file, which throws FileNotFoundException
            }
        });
        resolver.registerInputStreamSupplier(entry, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        return entry;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        File file = files.remove(ContentUris.parseId(uri));
        if (file == null) return 0;
        file.delete();
        return 1;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
