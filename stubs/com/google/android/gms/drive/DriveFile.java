/*
 * Stand-in for a Drive file (stubs/, see README).
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class DriveFile {

    public static final int MODE_READ_ONLY = 268435456;
    public static final int MODE_WRITE_ONLY = 536870912;

    public interface DownloadProgressListener {
        void onProgress(long bytesDownloaded, long bytesExpected);
    }

    private final DriveId driveId;

    DriveFile(DriveId driveId) {
        this.driveId = driveId;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    /**
     * The progress listener is never called here; the library reports download progress to it.
     */
    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode, DownloadProgressListener listener) {
        Status status = DriveApi.statusOf(client);
        if (!driveId.file.isFile())
            status = Status.FAILED;
        return new PendingResult<>(new DriveApi.DriveContentsResult(status, new DriveContents(driveId, mode)));
    }
}
