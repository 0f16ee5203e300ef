/*
 * Stand-in for a Drive file's contents (stubs/, see README). What is written to the output stream
 * reaches the file on commit, or through DriveFolder.createFile for new contents.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveContents {

    // Null for new contents that no file holds yet
    final DriveId driveId;
    private final int mode;
    final ByteArrayOutputStream written = new ByteArrayOutputStream();

    DriveContents(DriveId driveId, int mode) {
        this.driveId = driveId;
        this.mode = mode;
    }

    public InputStream getInputStream() throws FileNotFoundException {
        if (mode != DriveFile.MODE_READ_ONLY)
            throw new IllegalStateException("Contents not opened for reading");
        return new FileInputStream(driveId.file);
    }

    public OutputStream getOutputStream() {
        if (mode == DriveFile.MODE_READ_ONLY)
            throw new IllegalStateException("Contents not opened for writing");
        return written;
    }

    public PendingResult<Status> commit(GoogleApiClient client, MetadataChangeSet changeSet) {
        Status status = DriveApi.statusOf(client);
        if (driveId == null || mode == DriveFile.MODE_READ_ONLY)
            status = Status.FAILED;
        if (status.isSuccess()) {
            try {
                write(driveId);
                if (changeSet != null && changeSet.title != null)
                    DriveFolder.writeTitle(driveId, changeSet.title);
            } catch (IOException ex) {
                status = Status.FAILED;
            }
        }
        return new PendingResult<>(status);
    }

    public void discard(GoogleApiClient client) {
        // Only empties the buffer, so the contents stay usable; the library's discard closes them.
        written.reset();
    }

    void write(DriveId target) throws IOException {
        try (OutputStream out = new FileOutputStream(target.file)) {
            written.writeTo(out);
        }
    }
}
