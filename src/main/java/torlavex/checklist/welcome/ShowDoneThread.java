package torlavex.checklist.welcome;

/**
 * Leaves the done screen up for a moment, then closes the welcome screen.
 */
class ShowDoneThread extends Thread {

    private final SignInAndRestore activity;

    ShowDoneThread(SignInAndRestore activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            sleep(1500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        activity.handler.post(new Runnable() {
            public void run() {
                activity.finish();
            }
        });
    }
}
