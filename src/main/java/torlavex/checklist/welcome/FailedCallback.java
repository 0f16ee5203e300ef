package torlavex.checklist.welcome;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;

import torlavex.checklist.utility.HelperFunctions;

/**
 * A Drive request that failed: the progress dialog goes and the user is asked to retry.
 */
class FailedCallback implements ResultCallback<Result> {

    private final SignInAndRestore activity;

    FailedCallback(SignInAndRestore activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(Result result) {
        if (result.getStatus().isSuccess())
            return;
        activity.hideProgress();
        HelperFunctions.showToast(activity, "Connection Failed! Please Retry.");
    }
}
