package torlavex.checklist.welcome;

import android.view.View;

/**
 * RESTORE on the restore prompt: opens the backup found on Drive.
 */
class RestoreClickListener implements View.OnClickListener {

    private final SignInAndRestore activity;

    RestoreClickListener(SignInAndRestore activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.showProgress("Restoring your data...");
        activity.restoreData();
    }
}
