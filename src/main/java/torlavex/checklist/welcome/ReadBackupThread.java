/*
 * Does the restore copy on a worker thread and hands the result back to the UI thread through the
 * screen's handler, where the progress dialog is hidden and a toast is shown.
 */
package torlavex.checklist.welcome;

import com.google.android.gms.drive.DriveContents;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import torlavex.checklist.utility.HelperFunctions;

/**
 * Copies the backup's contents beside the app's database file, off the UI thread, moves the copy
 * over it once whole, then shows the done screen. The database is closed while its file is replaced.
 */
class ReadBackupThread extends Thread {

    private final SignInAndRestore activity;
    private final DriveContents content;

    ReadBackupThread(SignInAndRestore activity, DriveContents content) {
        this.activity = activity;
        this.content = content;
    }

    @Override
    public void run() {
        boolean restored = true;
        // If the copy fails, only this side file is affected and the existing database file stays
        // as it was.
        File restoreFile = new File(activity.getDatabaseFile().getPath() + ".restore");
        // The helper is reopened further down whether the copy succeeded or not.
        activity.dbHelper.close();
        try (InputStream in = content.getInputStream();
             OutputStream out = new FileOutputStream(restoreFile)) {
            byte[] buffer = new byte[1024];
            int read;
            // read gives -1 at the end of the stream, and the loop also stops on a 0 result.
            while ((read = in.read(buffer)) > 0)
                out.write(buffer, 0, read);
        } catch (IOException e) {
            e.printStackTrace();
            restored = false;
        }
        if (restored)
            restored = restoreFile.renameTo(activity.getDatabaseFile());
        activity.dbHelper.open();
        content.discard(activity.apiClient);

        // Copied into a final local so the anonymous Runnable can read it.
        final boolean success = restored;
        activity.handler.post(new Runnable() {
            public void run() {
                activity.hideProgress();
                if (success) {
                    HelperFunctions.showToast(activity, "Restore Successful");
                    activity.showBackupDone();
                } else {
                    HelperFunctions.showToast(activity, "Failed to restore data");
                }
            }
        });
    }
}
