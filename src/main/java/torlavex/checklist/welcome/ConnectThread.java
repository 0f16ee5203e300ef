package torlavex.checklist.welcome;

/**
 * Connects the screen's Drive client off the UI thread; the result comes to the screen's
 * connection callbacks.
 */
class ConnectThread extends Thread {

    final SignInAndRestore activity;

    ConnectThread(SignInAndRestore activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.apiClient.connect();
    }
}
