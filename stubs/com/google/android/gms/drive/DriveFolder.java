/*
 * Stand-in for a Drive folder (stubs/, see README): the account's folder. queryChildren finds
 * its files by title; createFile adds one.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class DriveFolder {

    public static class DriveFileResult implements Result {
        private final Status status;

        DriveFileResult(Status status) {
            this.status = status;
        }

        public Status getStatus() {
            return status;
        }
    }

    public PendingResult<DriveApi.MetadataBufferResult> queryChildren(GoogleApiClient client, Query query) {
        Status status = DriveApi.statusOf(client);
        List<Metadata> found = new ArrayList<>();
        if (status.isSuccess()) {
            File[] files = Drive.accountFolder(client).listFiles();
            Arrays.sort(files);
            for (File file : files) {
                String title = readTitle(file);
                if (title != null && query.matches(title))
                    found.add(new Metadata(new DriveId(file)));
            }
        }
        return new PendingResult<>(new DriveApi.MetadataBufferResult(status, new MetadataBuffer(found)));
    }

    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet, DriveContents contents) {
        Status status = DriveApi.statusOf(client);
        if (status.isSuccess()) {
            DriveId driveId = new DriveId(new File(Drive.accountFolder(client), UUID.randomUUID().toString()));
            try {
                // Null contents throw NullPointerException here; the library creates an empty file
                // for null contents.
                contents.write(driveId);
                writeTitle(driveId, changeSet.title);
            } catch (IOException ex) {
                status = Status.FAILED;
            }
        }
        return new PendingResult<>(new DriveFileResult(status));
    }

    static void writeTitle(DriveId driveId, String title) throws IOException {
        Files.write(new File(driveId.file.getPath() + ".title").toPath(), title.getBytes(StandardCharsets.UTF_8));
    }

    // The title of a content file, or null for a title file
    private static String readTitle(File file) {
        File titleFile = new File(file.getPath() + ".title");
        try {
            return titleFile.isFile() ? new String(Files.readAllBytes(titleFile.toPath()), StandardCharsets.UTF_8) : null;
        } catch (IOException ex) {
            return null;
        }
    }
}
