package torlavex.checklist.welcome;

import android.view.View;

import com.google.android.gms.drive.Drive;

/**
 * NOW on the backup prompt: asks Drive for new contents, which BackupContentsCallback fills with
 * the database.
 */
class BackupClickListener implements View.OnClickListener {

    private final SignInAndRestore activity;

    BackupClickListener(SignInAndRestore activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.showProgress("Backing up your data...");
        Drive.DriveApi.newDriveContents(activity.apiClient).setResultCallback(activity.backupContentsCallback);
    }
}
