package torlavex.checklist.welcome;

import android.content.Intent;

/**
 * Takes the account picked in the account picker and connects the screen's Drive client for it.
 */
class AccountResultThread extends Thread {

    private final SignInAndRestore activity;
    private final Intent data;

    AccountResultThread(SignInAndRestore activity, Intent data) {
        this.activity = activity;
        this.data = data;
    }

    @Override
    public void run() {
        final String account = data.getStringExtra("authAccount");
        activity.handler.post(new Runnable() {
            public void run() {
                // A new client is built for the picked account
                activity.accountName = account;
                activity.apiClient = null;
                activity.hideProgress();
                activity.connectDrive();
            }
        });
    }
}
