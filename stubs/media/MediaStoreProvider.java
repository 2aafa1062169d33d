/*
 * Stand-in for the device's MediaStore, which does not exist under Robolectric. The tests and the
 * start register it for MediaStore's authority; it answers an images query with the columns asked
 * for, DATA holding the path of each picture file under external storage and DATE_TAKEN its
 * modification time, ordered by that time as the sortOrder asks (DESC or ascending).
 */
package media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<File> pictures = new ArrayList<>();
		collect(Environment.getExternalStorageDirectory(), pictures);
		pictures.sort(Comparator.comparingLong(File::lastModified));
		if (sortOrder != null && sortOrder.trim().toUpperCase().endsWith("DESC")) {
			Collections.reverse(pictures);
		}
		MatrixCursor cursor = new MatrixCursor(projection);
		for (File picture : pictures) {
			MatrixCursor.RowBuilder row = cursor.newRow();
			for (String column : projection) {
				row.add(column.equals(MediaStore.Images.Media.DATA) ? picture.getAbsolutePath()
						: column.equals(MediaStore.Images.Media.DATE_TAKEN) ? (Object) picture.lastModified() : null);
			}
		}
		return cursor;
	}

	private static void collect(File folder, List<File> pictures) {
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				collect(file, pictures);
			} else {
				String type = URLConnection.guessContentTypeFromName(file.getName());
				if (type != null && type.startsWith("image/")) {
					pictures.add(file);
				}
			}
		}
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
