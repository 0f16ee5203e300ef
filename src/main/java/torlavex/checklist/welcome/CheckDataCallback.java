package torlavex.checklist.welcome;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

/**
 * Drive is in sync: the screen looks for an earlier backup.
 */
class CheckDataCallback implements ResultCallback<Status> {

    private final SignInAndRestore activity;

    CheckDataCallback(SignInAndRestore activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(Status status) {
        activity.findBackup();
    }
}
