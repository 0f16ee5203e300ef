/*
 * Tests SignInAndRestore under Robolectric, with the Play services stubs handling sign-in and
 * Drive. The account picker is answered by calling onActivityResult with the account in the
 * "authAccount" extra. Drive files go to a fresh temporary folder for each test, named through the
 * "drive.standin.dir" property. The tests tell the screen's states apart by header text and button
 * label. They wait with the inherited await helper before checking the database, the saved account
 * or the last toast.
 */
package torlavex.checklist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import torlavex.checklist.settings.backup.BackupRestorePreferenceFragment;
import torlavex.checklist.utility.HelperFunctions;
import torlavex.checklist.welcome.SignInAndRestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest extends AppTestBase {

    /**
     * This is the picker's answer; the Drive stub keeps one folder per account name, so all of a
     * test's backups land together.
     */
    private static final String ACCOUNT = "ann@example.com";

    /**
     * A new folder is made for each test and deleted afterwards, so each test starts with no Drive
     * files.
     */
    @Rule
    public TemporaryFolder drive = new TemporaryFolder();

    @Before
    public void driveOnThisMachine() {
        // System properties are JVM-wide, so each test's setup points this one at that test's own
        // folder.
        System.setProperty("drive.standin.dir", drive.getRoot().getPath());
    }

    private static String header(Activity activity) {
        return ((TextView) activity.findViewById(R.id.signInHdr)).getText().toString();
    }

    private static Button button(Activity activity) {
        return activity.findViewById(R.id.signInButton);
    }

    private SignInAndRestore start() {
        SignInAndRestore activity = Robolectric.buildActivity(SignInAndRestore.class).setup().get();
        // Runs the work posted to the main looper during setup, such as the stub client's connect
        // callbacks.
        idle();
        return activity;
    }

    // Signs in the first time: Sign in opens the account picker, which answers with the account
    private SignInAndRestore signIn() throws InterruptedException {
        SignInAndRestore activity = start();
        button(activity).performClick();
        // This is null when nothing was started, so a click that opens no picker fails here with a
        // NullPointerException.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", picker.getAction());
        // The stub Auth reads the account from this extra; without it the sign-in result would be
        // a failure.
        activity.onActivityResult(3, Activity.RESULT_OK, new Intent().putExtra("authAccount", ACCOUNT));
        return activity;
    }

    @Test
    public void withNoBackupOffersOneAndNowMakesItForSettingsToRestore() throws Exception {
        storeChecklist("Groceries");
        SignInAndRestore activity = signIn();
        await(() -> "Backup Data".equals(header(activity)));
        assertEquals(ACCOUNT, HelperFunctions.getAccountEmailId(app));

        button(activity).performClick();
        await(() -> "Done".equals(header(activity)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.doneImg).getVisibility());
        await(activity::isFinishing);

        // The settings' restore finds the backup made here
        db.deleteChecklistRecord("Groceries");
        BackupRestorePreferenceFragment backup = openBackup(ACCOUNT);
        // Groceries was deleted locally just before, so finding it among the titles again shows
        // the restore read the backup from Drive.
        backup.onPreferenceTreeClick(backup.getPreferenceScreen(), backup.findPreference("restoreGDPreference"));
        await(() -> "Restore Successful".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(List.of("Groceries"), storedTitles());
    }

    @Test
    public void withABackupOffersRestoreAndRestoresIt() throws Exception {
        // A backup made here from another install
        storeChecklist("Groceries");
        storeChecklist("Trip");
        // This sign-in saves the account, which lets the second screen below connect without the
        // picker.
        SignInAndRestore first = signIn();
        await(() -> "Backup Data".equals(header(first)));
        button(first).performClick();
        await(() -> "Done".equals(header(first)));

        db.deleteChecklistRecord("Trip");
        // With the account saved, the screen connects by itself
        SignInAndRestore activity = start();
        await(() -> "Restore Data".equals(header(activity)));
        assertEquals("RESTORE", button(activity).getText().toString());

        button(activity).performClick();
        await(() -> "Done".equals(header(activity)));
        assertEquals(List.of("Groceries", "Trip"), storedTitles());
    }

    @Test
    public void aResolutionAnsweredWithoutDataChecksAgain() throws Exception {
        SignInAndRestore activity = signIn();
        await(() -> "Backup Data".equals(header(activity)));
        // This is an OK answer with no data intent; the screen is expected to check again rather
        // than fail, and to keep the saved account.
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        await(() -> "Backup Data".equals(header(activity)));
        assertEquals(ACCOUNT, HelperFunctions.getAccountEmailId(app));
    }

    @Test
    public void laterShowsTheLinkedScreenWhoseGotItCloses() throws Exception {
        SignInAndRestore activity = signIn();
        await(() -> "Backup Data".equals(header(activity)));

        // After sign-in the cancel button opens a dialog; accepting it shows the Done screen after
        // one idle, with no waiting.
        activity.findViewById(R.id.signInCancelButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Done", header(activity));
        assertEquals("GOT IT", button(activity).getText().toString());

        button(activity).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void skipAsksThenYesLeavesAndNoStays() {
        SignInAndRestore activity = start();

        // Each click opens a new dialog, so getLatestDialog returns the one just opened; declining
        // keeps the activity, and accepting the second dialog finishes it.
        activity.findViewById(R.id.signInCancelButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.signInCancelButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }
}
