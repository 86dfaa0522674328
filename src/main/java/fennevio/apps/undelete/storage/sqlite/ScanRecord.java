/*
 * A Parcelable scan record with no fields. writeToParcel writes nothing and createFromParcel reads
 * nothing, so any field that is added must be written and read in the same order.
 */
package fennevio.apps.undelete.storage.sqlite;

import android.os.Parcel;
import android.os.Parcelable;

/** A record found by a database scan, as ISQLiteScanListener.onRecord carries it. */
public class ScanRecord implements Parcelable
{
    public static final Creator<ScanRecord> CREATOR = new Creator<ScanRecord>()
    {
        @Override
        public ScanRecord createFromParcel(Parcel in)
        {
            return new ScanRecord();
        }

        @Override
        public ScanRecord[] newArray(int size)
        {
            return new ScanRecord[size];
        }
    };

    @Override
    public int describeContents()
    {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
    }
}
