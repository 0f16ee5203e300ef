package torlavex.checklist.welcome;

import android.content.DialogInterface;

/**
 * Skipping confirmed: a linked account gets the linked screen, else the welcome screen closes.
 */
class SkipYesListener implements DialogInterface.OnClickListener {

    private final SignInAndRestore activity;

    SkipYesListener(SignInAndRestore activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (activity.apiClient != null && activity.apiClient.isConnected())
            activity.showLinkedDone();
        else
            activity.finish();
    }
}
