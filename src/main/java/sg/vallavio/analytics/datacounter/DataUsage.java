/*
 * Immutable byte totals for one traffic type, which DataCounter.getDataUsage returns. It is
 * Parcelable, so it can be passed through Android parcels; writeToParcel and CREATOR have to agree
 * on the field order.
 */
package sg.vallavio.analytics.datacounter;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Bytes counted for one traffic type in the current day, week and month.
 */
public class DataUsage implements Parcelable
{
	public final String type;
	public final long bytesToday;
	public final long bytesThisWeek;
	public final long bytesThisMonth;

	public DataUsage(String _type, long _bytesToday, long _bytesThisWeek, long _bytesThisMonth)
	{
		type = _type;
		bytesToday = _bytesToday;
		bytesThisWeek = _bytesThisWeek;
		bytesThisMonth = _bytesThisMonth;
	}

	@Override
	public int describeContents()
	{
		// No file descriptors are written, hence no content flags.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// The fields are written in the order type, today, week, month. createFromParcel reads
		// them back in that order straight into the constructor, so reordering either side mixes
		// the totals up.
		out.writeString(type);
		out.writeLong(bytesToday);
		out.writeLong(bytesThisWeek);
		out.writeLong(bytesThisMonth);
	}

	public static final Parcelable.Creator<DataUsage> CREATOR = new Parcelable.Creator<DataUsage>()
	{
		@Override
		public DataUsage createFromParcel(Parcel in)
		{
			return new DataUsage(in.readString(), in.readLong(), in.readLong(), in.readLong());
		}

		@Override
		public DataUsage[] newArray(int size)
		{
			return new DataUsage[size];
		}
	};
}
