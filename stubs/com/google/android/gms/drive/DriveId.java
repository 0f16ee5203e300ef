/*
 * Stand-in for a Drive file id (stubs/, see README): the account's folder and the file's name in
 * it.
 */
package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class DriveId implements Parcelable {

    final File file;

    DriveId(File file) {
        this.file = file;
    }

    /**
     * Gives the folder and file name after "DriveId:", unlike Play services, whose string encodes
     * an opaque id.
     */
    public String encodeToString() {
        return "DriveId:" + file.getParentFile().getName() + "/" + file.getName();
    }

    public DriveFile asDriveFile() {
        return new DriveFile(this);
    }

    @Override
    public String toString() {
        return encodeToString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(file.getPath());
    }

    public static final Creator<DriveId> CREATOR = new Creator<DriveId>() {
        public DriveId createFromParcel(Parcel source) {
            return new DriveId(new File(source.readString()));
        }

        public DriveId[] newArray(int size) {
            return new DriveId[size];
        }
    };
}
