/*
 * Second step of a restore. On success the opened contents go to the screen's readRestoreContents.
 * On failure the progress dialog is hidden and a toast is shown, so nothing is read and the
 * database is untouched.
 */
package torlavex.checklist.welcome;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.DriveApi;

import torlavex.checklist.utility.HelperFunctions;

/**
 * The backup is open for reading: its contents are copied into the database.
 */
class RestoreCallback implements ResultCallback<DriveApi.DriveContentsResult> {

    private final SignInAndRestore activity;

    RestoreCallback(SignInAndRestore activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(DriveApi.DriveContentsResult result) {
        if (!result.getStatus().isSuccess()) {
            activity.hideProgress();
            HelperFunctions.showToast(activity, "Failed to restore data");
            return;
        }
        activity.readRestoreContents(result);
    }
}
