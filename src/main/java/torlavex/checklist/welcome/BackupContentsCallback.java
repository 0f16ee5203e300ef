package torlavex.checklist.welcome;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.DriveApi;

/**
 * New Drive contents for the backup are ready: the database is written into them. A failure goes
 * to the screen's FailedCallback.
 */
class BackupContentsCallback implements ResultCallback<DriveApi.DriveContentsResult> {

    private final SignInAndRestore activity;

    BackupContentsCallback(SignInAndRestore activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(DriveApi.DriveContentsResult result) {
        if (!result.getStatus().isSuccess()) {
            activity.failedCallback.onResult(result);
            return;
        }
        activity.writeBackup(result);
    }
}
