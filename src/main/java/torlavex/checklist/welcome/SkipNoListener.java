package torlavex.checklist.welcome;

import android.content.DialogInterface;

/**
 * Skipping declined: the screen stays as it is.
 */
class SkipNoListener implements DialogInterface.OnClickListener {

    SkipNoListener(SignInAndRestore activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
