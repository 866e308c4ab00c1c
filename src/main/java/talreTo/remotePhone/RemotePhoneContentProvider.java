/*
 * Serves two read-only files to other apps through content URIs. One is a bundled zip raw resource
 * at a fixed path; the other is the private log.txt written by SendLog, reachable only under a
 * path whose first segment is a key registered with allowLogKey. openFile streams the chosen
 * source through a pipe, with writeDataToPipe copying the bytes on the pipe helper's worker
 * thread. query reports the file's name and size, and getType maps paths to MIME types. Insert,
 * delete and update do nothing.
 */
package talreTo.remotePhone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import talreTo.callLog.Resources;

public class RemotePhoneContentProvider extends ContentProvider implements
		ContentProvider.PipeDataWriter<InputStream> {

	/**
	 * Static, so keys added by SendLog are seen by any provider instance in the same process; it
	 * is a plain HashSet with no synchronization.
	 */
	private static final Set<String> allowedLogKeys = new HashSet<String>();
	/**
	 * Default columns reported by query when the caller passes no projection.
	 */
	private static final String[] projectionColumns = new String[] {
			OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };

	@Override
	public boolean onCreate() {
		return false;
	}

	public static void allowLogKey(String key) {
		allowedLogKeys.add(key);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String type)
			throws FileNotFoundException {

		ParcelFileDescriptor pfd = null;
		String path = uri.getPath();
		// A path that matches neither branch makes the method return null rather than throw.
		if ("/CallCenter.msi.zip".equals(path)) {
			Log.d("RemotePhone",
					"ContentProvider.openFile: written: " + path);
			if (getContext().getResources() != null) {
				// openPipeHelper returns the read end at once and runs writeDataToPipe with the
				// resource stream on a background thread, so the data is produced as the reader
				// consumes it.
				pfd = new ParcelFileDescriptor(openPipeHelper(uri,
						"application/zip", null,
						getContext().getResources().openRawResource(Resources.Raw.callcenter_msi),
						this));
			}
		} else if (path.endsWith("/log.txt") && path.length() > "log.txt".length() + 1) {
			Log.d("RemotePhone",
					"ContentProvider.openFile: written: " + path);
			// The path segment before "/log.txt" must be a key registered by allowLogKey
			String key = path.substring(1, path.length() - "log.txt".length() - 1);
			// For "/3f2a/log.txt" (length 13) the key is substring(1, 13 - 7 - 1), which is
			// "3f2a". The length check rejects a bare "/log.txt", where the end index 0 would fall
			// before the start index 1.
			if (allowedLogKeys.contains(key)) {
				pfd = new ParcelFileDescriptor(openPipeHelper(uri,
						"text/plain", null, getContext().openFileInput("log.txt"), this));
			}
		}

		return pfd;
	}

	@Override
	public void writeDataToPipe(ParcelFileDescriptor output, Uri uri,
			String mimeType, Bundle opts, InputStream args) {
		copyStreamToPipe(output, uri, mimeType, opts, args);
	}

	public void copyStreamToPipe(ParcelFileDescriptor output, Uri uri,
			String mimeType, Bundle opts, InputStream input) {
		// Copies in 8 KB chunks until read returns -1. Closing fos in finally ends the pipe, so
		// the reader sees end of stream even after an IOException, which is only printed.
		byte[] buffer = new byte[8192];
		long written = 0;
		FileOutputStream fos = new FileOutputStream(output.getFileDescriptor());
		try {
			int n;
			while ((n = input.read(buffer)) >= 0) {
				fos.write(buffer, 0, n);
				written += n;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Log.d("RemotePhone", "ContentProvider.writeDataToPipe: written: "
				+ written);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		String file = null;
		long length = 0;
		String path = uri.getPath();
		if ("/CallCenter.msi.zip".equals(path)) {
			// The size comes from the raw resource's descriptor length. The descriptor is closed
			// straight away because only the length is needed.
			AssetFileDescriptor afd = getContext().getResources()
					.openRawResourceFd(Resources.Raw.callcenter_msi);
			length = afd.getLength();
			try {
				afd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			file = "CallCenter.msi.zip";
		} else if (path.endsWith("/log.txt") && path.length() > "log.txt".length() + 1) {
			String key = path.substring(1, path.length() - "log.txt".length() - 1);
			if (allowedLogKeys.contains(key)) {
				// File.length() gives 0 when log.txt does not exist, so the cursor then reports
				// size 0 rather than failing.
				length = (new File(getContext().getFilesDir(), "log.txt")).length();
				file = "log.txt";
			}
		}

		if (file != null) {
			Log.d("RemotePhone", "ContentProvider.query: file: " + file
					+ ", size: " + length);
			if (projection == null) {
				projection = projectionColumns;
			}
			String[] cols = new String[projection.length];
			Object[] values = new Object[projection.length];
			int i = 0;
			// Requested columns other than name and size are skipped, and i counts only the kept
			// ones. For a projection of {SIZE, "_id"}, i ends at 1 and the copies below trim both
			// arrays to that one column.
			for (String col : projection) {
				if (OpenableColumns.DISPLAY_NAME.equals(col)) {
					cols[i] = OpenableColumns.DISPLAY_NAME;
					values[i++] = file;
				} else if (OpenableColumns.SIZE.equals(col)) {
					cols[i] = OpenableColumns.SIZE;
					values[i++] = length;
				}
			}

			cols = Arrays.copyOf(cols, i);
			values = Arrays.copyOf(values, i);

			// A single row, since each URI names one file.
			final MatrixCursor cursor = new MatrixCursor(cols, 1);
			cursor.addRow(values);
			return cursor;
		}

		// Unknown paths, and log paths with an unregistered key, yield null instead of a cursor.
		return null;
	}

	@Override
	public String getType(Uri uri) {
		String type = null;
		String path = uri.getPath();
		if ("/CallCenter.msi.zip".equals(path)) {
			type = "application/zip";
		} else {
			// Only the suffix is matched, so a log URI gets text/plain whatever its key segment;
			// every other path gets null.
			if (path.endsWith("/log.txt")) {
				type = "text/plain";
			}
			Log.d("RemotePhone", "ContentProvider.getType: " + type);
		}
		return type;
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
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

}
