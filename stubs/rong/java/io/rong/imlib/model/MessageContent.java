// Stand-in for the RongCloud IM SDK's MessageContent: base of every message type (the in-process service
// keeps content objects as they are, so encode and the Parcel form are only the types' own business).
package io.rong.imlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public abstract class MessageContent implements Parcelable {
    private boolean destruct;
    private long destructTime;

    public byte[] encode() { return new byte[0]; }
    public boolean isDestruct() { return destruct; }
    public void setDestruct(boolean destruct) { this.destruct = destruct; }
    public long getDestructTime() { return destructTime; }
    public void setDestructTime(long destructTime) { this.destructTime = destructTime; }

    /** The words a keyword search looks in; null for types that are not searchable. */
    public List<String> getSearchableWord() { return null; }
    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
