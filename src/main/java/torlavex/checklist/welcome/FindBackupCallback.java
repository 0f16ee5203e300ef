/*
 * Ends the Drive search for a backup. Progress is hidden in every case. A failed query only shows
 * a toast, while a successful one may set the static restoreId and then opens either the restore
 * prompt or the backup prompt.
 */
package torlavex.checklist.welcome;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.MetadataBuffer;

import torlavex.checklist.utility.HelperFunctions;

/**
 * The search for a backup ended: a found backup leads to the restore prompt, none to the backup
 * prompt.
 */
class FindBackupCallback implements ResultCallback<DriveApi.MetadataBufferResult> {

    private final SignInAndRestore activity;

    FindBackupCallback(SignInAndRestore activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(DriveApi.MetadataBufferResult result) {
        activity.hideProgress();
        if (!result.getStatus().isSuccess()) {
            HelperFunctions.showToast(activity, "Connection Failed! Please Retry.");
            return;
        }
        MetadataBuffer buffer = result.getMetadataBuffer();
        // Only the first match is taken. Because restoreId is static, an id kept from an earlier
        // search still leads to the restore prompt when this search finds nothing.
        if (buffer.getCount() > 0)
            SignInAndRestore.restoreId = buffer.get(0).getDriveId();
        // The buffer is released only after the id has been read from it.
        buffer.release();
        if (SignInAndRestore.restoreId != null)
            activity.showRestorePrompt();
        else
            activity.showBackupPrompt();
    }
}
