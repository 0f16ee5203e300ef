/*
 * Stand-in for the Drive API calls (stubs/, see README). Calls on a client that is not connected
 * fail.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/**
 * Unlike Play services, whose calls go to the Drive service, each call here builds its result
 * before it returns, and getRootFolder and getFile ignore the client they are given.
 */
public class DriveApi {

    public static class DriveContentsResult implements Result {
        private final Status status;
        private final DriveContents contents;

        DriveContentsResult(Status status, DriveContents contents) {
            this.status = status;
            this.contents = contents;
        }

        public Status getStatus() {
            return status;
        }

        public DriveContents getDriveContents() {
            return contents;
        }
    }

    public static class MetadataBufferResult implements Result {
        private final Status status;
        private final MetadataBuffer buffer;

        MetadataBufferResult(Status status, MetadataBuffer buffer) {
            this.status = status;
            this.buffer = buffer;
        }

        public Status getStatus() {
            return status;
        }

        public MetadataBuffer getMetadataBuffer() {
            return buffer;
        }
    }

    static Status statusOf(GoogleApiClient client) {
        return client.isConnected() ? Status.SUCCESS : Status.FAILED;
    }

    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        return new PendingResult<>(new DriveContentsResult(statusOf(client), new DriveContents(null, DriveFile.MODE_WRITE_ONLY)));
    }

    public DriveFolder getRootFolder(GoogleApiClient client) {
        return new DriveFolder();
    }

    // The files are on this machine, so there is nothing to fetch
    public PendingResult<Status> requestSync(GoogleApiClient client) {
        return new PendingResult<>(statusOf(client));
    }

    public DriveFile getFile(GoogleApiClient client, DriveId driveId) {
        return new DriveFile(driveId);
    }
}
