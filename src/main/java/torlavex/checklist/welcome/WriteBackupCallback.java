/*
 * Last step of a backup. Progress is hidden in both outcomes. Only success records the time
 * through HelperFunctions.setLastBackupTime and shows the done screen; a failure just shows a
 * toast.
 */
package torlavex.checklist.welcome;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.DriveFolder;

import torlavex.checklist.utility.HelperFunctions;

/**
 * The backup file is on Drive: the backup time is kept and the done screen shown.
 */
class WriteBackupCallback implements ResultCallback<DriveFolder.DriveFileResult> {

    private final SignInAndRestore activity;

    WriteBackupCallback(SignInAndRestore activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(DriveFolder.DriveFileResult result) {
        activity.hideProgress();
        if (!result.getStatus().isSuccess()) {
            HelperFunctions.showToast(activity, "Backup Failed");
            return;
        }
        // The time stored is epoch milliseconds at the moment the callback runs.
        HelperFunctions.setLastBackupTime(activity, System.currentTimeMillis());
        HelperFunctions.showToast(activity, "Backup Successful");
        activity.showBackupDone();
    }
}
