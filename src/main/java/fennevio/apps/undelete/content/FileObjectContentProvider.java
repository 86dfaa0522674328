package fennevio.apps.undelete.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import fennevio.apps.undelete.storage.StorageEntry;
import fennevio.apps.undelete.util.FileRecoveryManager;

import java.util.List;

import tiny.lib.log.Log2;
import tiny.lib.misc.AppContext;
import tiny.lib.support.LogUtils;

public final class FileObjectContentProvider extends ContentProvider {
	public final static class Companion {

		public final Uri buildUri(final StorageEntry file) {
			return Uri.parse(
					"content://fennevio.apps.undelete.fs.content/" + file.getFlags() + "/" + file.getFileName());
		}

		public final StorageEntry findFile(final Uri uri) {
			List<String> pathSegments = uri.getPathSegments();
			StorageEntry file = null;
			if (pathSegments != null && pathSegments.size() > 1) {
				// parseInt runs outside the try, so a non-numeric segment throws
				// NumberFormatException to the caller instead of yielding null.
				int index = Integer.parseInt(pathSegments.get(pathSegments.size() - 2));
				if (Log2.enabled) {
					LogUtils.logInfo(this, "Trying to get file with index " + index, null);
				}
				// The index is checked only against the list size. Any exception from getFileAt is
				// caught and falls through to the not-found path below.
				if (FileRecoveryManager.getInstance().getScanResultList().size() > index) {
					try {
						StorageEntry found = FileRecoveryManager.getInstance().getFileAt(index);
						if (Log2.enabled) {
							LogUtils.logInfo(this, "Found file " + (found != null
									? found.getFileName() : null) + " for uri " + uri, null);
						}
						return found;
					} catch (Exception e) {
					}
				}
			}
			// Reached when there are fewer than two segments, the index is not below the list
			// size, or the lookup threw; file is still null here.
			LogUtils.logInfo(this, "File not found for uri '" + uri + "'!", null);
			return file;
		}

		/**
		 * openFile calls this only after findFile returned a non-null entry.
		 */
		public final ParcelFileDescriptor openDescriptor(final StorageEntry file) {
			try {
				return file.openFile();
			} catch (Throwable e) {
				// Any throwable from openFile, checked or not, leaves this method without being
				// wrapped.
				throw rethrowUnchecked(e);
			}
		}

		// Rethrows checked exceptions without declaring them
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable thrown) throws T {
			// T is inferred as RuntimeException at the call site and the cast is erased, so the
			// original throwable propagates unchanged and the method never returns normally.
			throw (T) thrown;
		}

		private Companion() {
		}
	}

	private static final String LOG_TAG = "FileObjectContentProvider";
	private static final Uri CONTENT_URI = Uri.parse("content://fennevio.apps.undelete.fs.content/");
    /**
     * One shared, stateless instance used by all the provider methods.
     */
    public static final FileObjectContentProvider.Companion Companion = new FileObjectContentProvider.Companion();

	@Override
	public boolean onCreate() {
		Context context = this.getContext();
		if (context == null) {
			// AppContext needs a real context, so creation fails fast without one.
			throw new NullPointerException();
		}

		AppContext.init(context);
		if (Log2.enabled) {
			LogUtils.logInfo(this, "created", null);
		}

		return true;
	}

	@Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
		// The cursor is sized for one row. A null projection falls back to the two columns filled
		// below.
		MatrixCursor cursor = new MatrixCursor(
				projection != null ? projection : new String[] { "_display_name", "_size" }, 1);
		MatrixCursor.RowBuilder rowBuilder = cursor.newRow();
		if (Log2.enabled) {
			LogUtils.logInfo(this, "query: uri = " + uri + ", projection = " + projection + ", selection = " + selection, null);
		}

        StorageEntry file = Companion.findFile(uri);
		// The row fills the cursor's columns, the default ones too; a column it does not know stays null.
		for (String column : cursor.getColumnNames()) {
			switch (column) {
				case "_display_name":
					// The display name comes from the URI's last segment, not from the entry, so
					// it is filled even when the lookup fails.
					rowBuilder.add(uri.getLastPathSegment());
					break;
				case "_size":
					// A found entry reports its size as a Long; a missing one reports Integer 0.
					rowBuilder.add(file != null ? (Object) Long.valueOf(file.getSize()) : Integer.valueOf(0));
					break;
				default:
					rowBuilder.add(null);
					break;
			}
		}
		return cursor;
	}

    @Override
    public String getType(final Uri uri) {
		StorageEntry file = Companion.findFile(uri);
		// Callers get an empty string, never null, when the entry is not found or has no MIME
		// type.
		String mimeType = "";
		if (file != null) {
			String fileMime = file.getMimeType();
			if (fileMime != null) {
				mimeType = fileMime;
			}
		}
		return mimeType;
	}

	@Override
    public ParcelFileDescriptor openFile(final Uri uri, final String mode) {
		if (Log2.enabled) {
			LogUtils.logInfo(this, "open file request: " + uri + ". mode: " + mode, null);
		}

        StorageEntry file = Companion.findFile(uri);
        // Returns null when the URI does not resolve; mode is only logged.
        return file != null ? Companion.openDescriptor(file) : null;
	}

	@Override
    public Uri insert(final Uri uri, final ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
