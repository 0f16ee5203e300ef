package torlavex.checklist.welcome;

import android.content.DialogInterface;

/**
 * Skipping declined: the screen stays as it is.
 */
class SkipNoListener implements DialogInterface.OnClickListener {

    private final SignInAndRestore activity;

    SkipNoListener(SignInAndRestore activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
