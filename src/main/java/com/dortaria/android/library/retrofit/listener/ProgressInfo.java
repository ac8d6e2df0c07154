/*
 * Progress snapshot holding bytes so far, the total and a finished flag, which can be passed
 * through a Parcel.
 */
package com.dortaria.android.library.retrofit.listener;

import android.os.Parcel;
import android.os.Parcelable;

public final class ProgressInfo implements android.os.Parcelable {
    public long progress;
    public long total;
    public boolean done;

    public int getPercent() {
        // Divides in float, then truncates: progress 512 of a total of 2048 gives 25. With a total
        // of 0 the result is infinite or NaN, so the cast gives Integer.MAX_VALUE or 0. A total of
        // -1 gives a negative percent.
        return (int) ((1.00f * progress / total) * 100);
    }

    @Override
    public String toString() {
        return "ProgressInfo{" +
                "progress=" + progress +
                ", total=" + total +
                ", done=" + done +
                '}';
    }

    public ProgressInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor below. done travels as a single
        // byte, 1 or 0.
        dest.writeLong(this.progress);
        dest.writeLong(this.total);
        dest.writeByte((byte) (this.done ? 1 : 0));
    }

    public ProgressInfo(long progress, long total, boolean done) {
        this.progress = progress;
        this.total = total;
        this.done = done;
    }

    protected ProgressInfo(Parcel in) {
        this.progress = in.readLong();
        this.total = in.readLong();
        this.done = in.readByte() != 0;
    }

    public static final Creator<ProgressInfo> CREATOR = new Creator<ProgressInfo>() {
        @Override
        public ProgressInfo createFromParcel(Parcel source) {
            return new ProgressInfo(source);
        }

        @Override
        public ProgressInfo[] newArray(int size) {
            return new ProgressInfo[size];
        }
    };
}
