/*
 * Parcelable value holding the bytes transferred, the total length and a done flag for one
 * progress update, with a helper for the whole-number percentage.
 */
package com.dratevio.school.retrofit.listener;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * @Description 当前文件上传/下载的进度
 */
public final class ProgressInfo implements Parcelable {
    //当前下载到的位置
    public long progress;
    //全部总长度
    public long total;
    public boolean done;

    public ProgressInfo() {

    }

    public ProgressInfo(long progress, long total, boolean done) {
        this.progress = progress;
        this.total = total;
        this.done = done;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor: progress, then total, then done as
        // one byte.
        dest.writeLong(this.progress);
        dest.writeLong(this.total);
        dest.writeByte(this.done ? (byte) 1 : (byte) 0);
    }

    protected ProgressInfo(Parcel in) {
        this.progress = in.readLong();
        this.total = in.readLong();
        this.done = in.readByte() != 0;
    }

    public int getProgressPercent(){
        // Float math truncated toward zero: 512 of 2048 gives 0.25 × 100 = 25. A total of 0 makes
        // the result NaN or infinity, which the cast turns into 0 or Integer.MAX_VALUE.
        return (int)(this.progress * 1.0F / this.total * 100.0F);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by Parcelable to rebuild instances from a Parcel and to create typed arrays.
     */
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

    @Override
    public String toString() {
        return "ProgressInfo{" +
                "progress=" + progress +
                ", total=" + total +
                ", done=" + done +
                '}';
    }
}
