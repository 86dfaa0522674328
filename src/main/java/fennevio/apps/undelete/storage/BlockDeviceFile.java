/*
 * Describes a run of consecutive device blocks that is read without a file system mapping. The
 * value kept through setDateDeleted serves as the first device block, and index serves as a byte
 * offset handed to BlockDeviceStream. getMapper shifts stream block numbers by that first block
 * and returns -1 past the device end. openStream sets the volume first, because getMapper reads
 * it. Parceling adds only index to the common fields.
 */
package fennevio.apps.undelete.storage;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import fennevio.apps.undelete.storage.io.BlockDeviceStream;
import fennevio.apps.undelete.storage.io.BlockDeviceStream.BlockMapper;
import fennevio.apps.undelete.storage.io.SeekableInputStream;

import tiny.lib.misc.text.StringUtils;

public class BlockDeviceFile extends StorageEntry {
	private int index;

	private BlockDeviceFile() {
		super(2);
	}

	public BlockDeviceFile(final long date_deleted, final int index) {
		super(2);
		setDateDeleted(date_deleted);
		this.index = index;
	}

	public BlockDeviceFile(final BlockDeviceFile copy) {
		super(copy);
		this.index = copy.index;
	}


	@Override
	protected void writeSubclassData(final Parcel out, final int flags) {
		out.writeInt(index);
	}


	/**
	 * Reuses the object for another position. It clears name, modified date, size, path and
	 * attributes so that values from the previous entry don't feed openStream's length.
	 */
	public void reset(final long date_deleted, final int index) {
		setDateDeleted(date_deleted);
		this.index = index;

		setName(null);
		setDateModified(0);
		setSize(0);
		setPath(null);

		clearAttributes();
	}


	@Override
	public SeekableInputStream openStream(final FileSystem fs) {
		setVolume(fs);

		// A positive size wins; otherwise the modified-date field is taken as the length. Example:
		// size 0 and date modified 8192 give 8192.
		long length = getSize() <= 0 ? getDateModified() : getSize();
		// Example: 1000 blocks, first block 990, block size 4096 and index 100 give min(length, 10
		// * 4096 - 100 = 40860).
		try {
			// The bound never reaches past the device's last block, which cannot be read.
			length = Math.min(length, (fs.getBlocksCount() - getDateDeleted()) * fs.getBlockSize() - index);
		} catch (RemoteException e) {
			// the bound stays
		}
		return new BlockDeviceStream(fs, getMapper(), length, index);
	}

	@Override
	public String resolveFilePath(final String prefix, final String suffix_type, final long file_size) {
		// Example: prefix "/x", first block 5, index 0, size 100 and suffix "jpg" give
		// "/x/0:5:0:100.jpg"; an empty suffix drops ".jpg".
		return StringUtils.isEmpty(suffix_type) ? String.format("%s/0:%s:%s:%s", prefix, getDateDeleted(), index,
				file_size)
				: String.format("%s/0:%s:%s:%s.%s", prefix, getDateDeleted(), index, file_size, suffix_type);
	}

	//******************************************************************************************************************
	// Implementation
	//******************************************************************************************************************

	@Override
	public BlockMapper getMapper() {
		// If getBlocksCount throws, total stays 0 and every block maps to -1.
		long total = 0;

		try {
			total = getVolume().getBlocksCount();
		} catch (final RemoteException e) {
		}

		final long totalBlocks = total;

		return new BlockMapper() {
			@Override
			public long mapBlock(final long curBlock) {
				final long block = curBlock + getDateDeleted();
				// Example: first block 990 and 1000 total blocks, so stream block 9 maps to 999
				// and block 10 maps to 1000, which gives -1.
				return block >= totalBlocks ? -1 : block;
			}
		};
	}

	public static final Parcelable.Creator<BlockDeviceFile> CREATOR = new Parcelable.Creator<BlockDeviceFile>() {
		@Override
		public BlockDeviceFile[] newArray(int size) {
			return new BlockDeviceFile[size];
		}

		@Override
		public BlockDeviceFile createFromParcel(Parcel source) {
			// The whole entry, type code first, as writeToParcel wrote it.
			return (BlockDeviceFile) StorageEntry.CREATOR.createFromParcel(source);
		}
	};

	/** Reads what writeSubclassData wrote; StorageEntry.CREATOR reads the rest. */
	static BlockDeviceFile readSubclassData(Parcel source) {
		BlockDeviceFile file = new BlockDeviceFile();

		file.index = source.readInt();

		return file;
	}

}
