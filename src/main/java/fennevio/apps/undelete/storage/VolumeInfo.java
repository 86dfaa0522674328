package fennevio.apps.undelete.storage;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

import tiny.lib.misc.text.StringUtils;

/**
 * This class is a representation of a storage volume,
 * e.g. SD card or NAND flash.
 */
public class VolumeInfo implements Parcelable {
	
	/**
	 * Default constructor.
	 */
	public VolumeInfo() {
	}
	
	/**
	 * Volume device label. May be null.
	 */
	protected String label;
	
	/**
	 * Path to device.
	 */
	protected String devicePath;
	
	/**
	 * Device file system type, e.g. {@code EXT4} or {@code YAFFS2}.
	 */
	protected String fsType;
	
	/**
	 * Volume flags.
	 */
	protected int flags = 0;
	
	/**
	 * Constructs instance of {@code VolumeInfo}.
	 * 
	 * @param label volume label.
	 * @param devicePath path to device file.
	 * @param fsType device file system.
	 */
	public VolumeInfo(String label, String devicePath, String fsType) {
		// The four-argument constructor sets flags afterwards; here they stay 0.
		this.label = label;
		this.devicePath = devicePath;
		this.fsType = fsType;
	}
	
	/**
	 * Constructs instance of {@code VolumeInfo}.
	 * 
	 * @param label volume label.
	 * @param devicePath path to device file.
	 * @param fsType device file system.
	 * @param flags volume flags.
	 */
	public VolumeInfo(String label, String devicePath, String fsType, int flags) {
		this(label, devicePath, fsType);
		setFlags(flags);
	}
	
	@Override
	public boolean equals(Object o) {
		// Equality looks only at the label. Two volumes with the same label but different device
		// paths are equal, and two null labels are equal. Any non-VolumeInfo object falls to the
		// identity check and is therefore never equal.
		boolean result = (o == null) ? false : true;
		if(result) {
			if(o instanceof VolumeInfo) {
				if(label != null)
					result = label.equals(((VolumeInfo)o).label);
				else
					result = (((VolumeInfo)o).label == null);				
			} else {
				result = super.equals(o);
			}
		}
		return result;
	}

	@Override
	public int hashCode() {
		return label != null ? label.hashCode() : 0;
	}
	/*
	 * (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Check whether volume uses FAT file system.
	 * 
	 * @return {@code true} if volume uses FAT file system,
	 * {@code false} otherwise.
	 */
	public boolean isFat() {
		// Case-insensitive suffix match, so "vfat", "EXFAT" and "fat" all count. An empty type is
		// never FAT.
		return StringUtils.isEmpty(fsType)? false : fsType.toLowerCase().endsWith("fat"); //$NON-NLS-1$
	}

	/**
	 * Check whether volume uses Ext* family file system.
	 * 
	 * @return {@code true} if volume uses Ext* file system,
	 * {@code false} otherwise.
	 */
	public boolean isExt() {
		// Case-insensitive prefix match: "ext2", "EXT4" and so on.
		return StringUtils.isEmpty(fsType)? false :  fsType.toLowerCase().startsWith("ext"); //$NON-NLS-1$
	}
	
	public boolean isF2fs() {
		return StringUtils.isEmpty(fsType)? false :  fsType.toLowerCase().startsWith("f2fs"); //$NON-NLS-1$
	}
	/*
	 * (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The field order here must be exactly the order read back in createFromParcel.
		dest.writeString(label);
		dest.writeString(devicePath);
		dest.writeString(fsType);
		// The flags parameter holds Parcelable write flags, so the volume flags need this.flags.
		dest.writeInt(this.flags);
	}
	
	/**
	 * Creator that restores a {@code VolumeInfo} from a {@link Parcel}.
	 */
	public static final Parcelable.Creator<VolumeInfo> CREATOR = new Parcelable.Creator<VolumeInfo>() {

		@Override
		public VolumeInfo createFromParcel(Parcel source) {
			VolumeInfo result = new VolumeInfo();
			result.label = source.readString();
			result.devicePath = source.readString();
			result.fsType = source.readString();
			result.flags = source.readInt();
			return result;
		}

		@Override
		public VolumeInfo[] newArray(int size) {
			return new VolumeInfo[size];
		}
	};

	/** 
	 * Gets value of {@code label} attribute.
	 * 
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}

	/** 
	 * Gets value of {@code devicePath} attribute.
	 * 
	 * @return the devicePath
	 */
	public String getDevicePath() {
		return devicePath;
	}

	/** 
	 * Gets value of {@code fsType} attribute.
	 * 
	 * @return the file system type
	 */
	public String getFsType() {
		return fsType;
	}
	
	/**
	 * Gets device flags.
	 * @return the flags
	 */
	public int getFlags() {
		return flags;
	}

	/**
	 * Sets device flags.
	 * @param flags the flags to set
	 */
	public void setFlags(int flags) {
		this.flags = flags;
	}

	public String getFileName() {
		// Only the last path segment is kept, e.g. "/dev/block/mmcblk0p1" gives "mmcblk0p1".
		return new File(getDevicePath()).getName();
	}
	
	public boolean isExtOrFat() {
		return isFat() || isExt();
	}

	/** Whether the file system's own records of deleted files can be scanned (the journal scan). */
	public boolean getHasJournal() {
		return isExtOrFat();
	}
}
