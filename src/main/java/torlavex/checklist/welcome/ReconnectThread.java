package torlavex.checklist.welcome;

/**
 * Connects an existing Drive client again, off the UI thread.
 */
class ReconnectThread extends ConnectThread {

    ReconnectThread(SignInAndRestore activity) {
        super(activity);
    }
}
