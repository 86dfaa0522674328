/*
 * Describes an entry whose content is scattered over device blocks. extents.runs holds one device
 * block number per file block, and the entry itself is the BlockMapper that BlockDeviceStream uses
 * to read getSize() bytes from offset 0. Parceling writes the storage type value, then the run
 * count, then the run array. A count of 0 reads back as null extents.
 */
package fennevio.apps.undelete.storage;

import android.os.Parcel;
import android.os.Parcelable;

import fennevio.apps.undelete.storage.base.OperationResult;
import fennevio.apps.undelete.storage.io.BlockDeviceStream;
import fennevio.apps.undelete.storage.io.BlockDeviceStream.BlockMapper;
import fennevio.apps.undelete.storage.io.SeekableInputStream;

import tiny.lib.misc.text.StringUtils;

public class FragmentedFile extends StorageEntry implements BlockMapper {
	/**
	 * writeSubclassData calls storageType.getValue(), so this must be set before the entry is
	 * parceled.
	 */
	public OperationResult storageType;
	public int flags2 = 0;
	public ExtentList extents;

	public FragmentedFile() {
		super(1);
	}

	@Override
	protected void writeSubclassData(final Parcel out, final int flags) {
		out.writeInt(storageType.getValue());

		if (extents != null) {
			// The count goes first so that readSubclassData can allocate the array before
			// readLongArray fills it.
			out.writeInt(extents.runs.length);
			out.writeLongArray(extents.runs);
		} else out.writeInt(0);
	}

	@Override
	public SeekableInputStream openStream(final FileSystem fs) {
		return new BlockDeviceStream(fs, this, getSize(), 0);
	}

	@Override
	public String resolveFilePath(final String prefix, final String suffix_type, final long file_size) {
		// The index slot is always 0. Example: prefix "/x", date-deleted value 7, size 2048 and
		// suffix "pdf" give "/x/1:7:0:2048.pdf".
		return StringUtils.isEmpty(suffix_type) ? String.format("%s/1:%s:%s:%s", prefix, getDateDeleted(), 0,
				file_size)
				: String.format("%s/1:%s:%s:%s.%s", prefix, getDateDeleted(), 0, file_size, suffix_type);
	}

	//******************************************************************************************************************
	// Implementation
	//******************************************************************************************************************

	@Override
	public long mapBlock(final long curBlock) {
		// Without extents, every block maps to -1.
		return extents == null ? -1 : extents.mapBlock(curBlock);
	}

	@Override
	public BlockMapper getMapper() {
		return this;
	}

	public static class ExtentList implements BlockMapper {
		public final long[] runs;

		public ExtentList(final int numRuns) {
			runs = new long[numRuns];
		}

		@Override
		public long mapBlock(final long curBlock) {
			// curBlock must be below runs.length. Example: runs {50, 51, 90} map block 2 to device
			// block 90.
			return runs[(int) curBlock];
		}
	}

	public static final Parcelable.Creator<FragmentedFile> CREATOR = new Parcelable.Creator<FragmentedFile>() {
		@Override
		public FragmentedFile[] newArray(int size) {
			return new FragmentedFile[size];
		}

		@Override
		public FragmentedFile createFromParcel(final Parcel source) {
			// The whole entry, type code first, as writeToParcel wrote it.
			return (FragmentedFile) StorageEntry.CREATOR.createFromParcel(source);
		}
	};

	/** Reads what writeSubclassData wrote; StorageEntry.CREATOR reads the rest. */
	static FragmentedFile readSubclassData(final Parcel source) {
		FragmentedFile file = new FragmentedFile();

		file.storageType = OperationResult.fromInt(source.readInt());

		final int numRuns = source.readInt();

		// A count of 0 leaves extents null, so null extents and an empty run array both read back
		// as null.
		if (numRuns != 0) {
			file.extents = new ExtentList(numRuns);
			source.readLongArray(file.extents.runs);
		}

		return file;
	}
}
