/*
 * Stand-in for a Drive file's metadata (stubs/, see README).
 */
package com.google.android.gms.drive;

public class Metadata {

    private final DriveId driveId;
    Metadata(DriveId driveId) {
        this.driveId = driveId;
    }

    public DriveId getDriveId() {
        return driveId;
    }
}
