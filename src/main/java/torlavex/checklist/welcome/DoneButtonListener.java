package torlavex.checklist.welcome;

import android.view.View;

/**
 * GOT IT on the linked screen closes the welcome screen.
 */
class DoneButtonListener implements View.OnClickListener {

    private final SignInAndRestore activity;

    DoneButtonListener(SignInAndRestore activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
