// Stand-in for the RongCloud IM SDK's ParcelUtils: int and long values written to and read from a Parcel.
package io.rong.common;

import android.os.Parcel;

public class ParcelUtils {
    public static void writeToParcel(Parcel dest, int value) { dest.writeInt(value); }
    public static void writeToParcel(Parcel dest, long value) { dest.writeLong(value); }
    public static int readIntFromParcel(Parcel in) { return in.readInt(); }
    public static long readLongFromParcel(Parcel in) { return in.readLong(); }
}
