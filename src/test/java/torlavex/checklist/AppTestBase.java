/*
 * Base for Robolectric tests. Before each test it clears DBLogger's static dbManager by
 * reflection, opens a DBLogger on the test application and registers ScheduleService's binder for
 * bindService. Subclasses seed data with storeChecklist and storeItem, drive the main looper with
 * idle and await, read private fields with field, and reach a connected Drive backup screen
 * through openBackup.
 */
package torlavex.checklist;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceFragment;

import com.google.android.gms.common.api.GoogleApiClient;
import android.os.Looper;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import torlavex.checklist.database.DBLogger;
import torlavex.checklist.recordfields.ChecklistItem;
import torlavex.checklist.recordfields.ClistFields;
import torlavex.checklist.reminder.ScheduleService;
import torlavex.checklist.settings.SettingsActivity;
import torlavex.checklist.settings.backup.BackupRestorePreferenceFragment;
import torlavex.checklist.utility.HelperFunctions;
import torlavex.checklist.utility.TorlavexConstants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: a fresh database for each test and records stored through DBLogger.
 */
public abstract class AppTestBase {

    protected Application app;
    protected DBLogger db;

    @Before
    public void freshDatabase() throws Exception {
        // DBLogger keeps one database helper per process; each test has a new application
        Field manager = DBLogger.class.getDeclaredField("dbManager");
        manager.setAccessible(true);
        // A static field is set with null as the owner. After this, the next DBLogger builds its
        // helper against the new application.
        manager.set(null, null);
        app = RuntimeEnvironment.getApplication();
        db = new DBLogger(app);
        bindScheduleService(app);
    }

    /**
     * Does the host's part for ScheduleClient: binding to ScheduleService hands its binder.
     */
    static void bindScheduleService(Application app) {
        // Robolectric does no real service binding. This tells the shadow application which
        // component and binder to hand back for an intent naming ScheduleService, so a bind made
        // by the code under test reaches a real ScheduleService binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, ScheduleService.class), new ComponentName(app, ScheduleService.class),
                Robolectric.buildService(ScheduleService.class).create().get().onBind(null));
    }

    protected int storeChecklist(String title) {
        // Checklists stored without a category go into TorlavexConstants.CATEGORY_DEFAULT_ID.
        return storeChecklist(title, TorlavexConstants.CATEGORY_DEFAULT_ID);
    }

    protected int storeChecklist(String title, int categoryId) {
        ClistFields clist = new ClistFields();
        clist.setcListTitle(title);
        clist.setDate(new Date().getTime());
        clist.setCategoryId(categoryId);
        db.insertChecklistRecord(clist);
        // The new id is read back by title, so this relies on titles being distinct within a test.
        return db.fetchClistIdFromTitle(title);
    }

    protected void storeItem(int clistId, String name, float price, boolean checked) {
        ChecklistItem item = new ChecklistItem();
        // The item's id field is given the checklist id, which ties the item to that checklist.
        item.setId(clistId);
        item.setItemName(name);
        item.setItemPrice(price);
        item.setStatus(checked);
        db.insertItemRecord(item);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Runs the main looper until the condition holds; Drive copies run on worker threads
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // 600 rounds of 50 ms give up after about 30 seconds. The condition is then asserted, so a
        // timeout fails the test instead of hanging.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        // One more idle runs callbacks posted during the last sleep before the final check.
        idle();
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Opens the backup screen from settings; without a saved account the account picker opens and
     * answers with the given one. Returns once the Drive client is connected.
     */
    protected BackupRestorePreferenceFragment openBackup(String account) throws InterruptedException {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        PreferenceFragment general = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        general.onPreferenceTreeClick(general.getPreferenceScreen(), general.findPreference("backupRestore"));
        settings.getFragmentManager().executePendingTransactions();
        idle();
        BackupRestorePreferenceFragment backup = (BackupRestorePreferenceFragment)
                settings.getFragmentManager().findFragmentById(android.R.id.content);
        // With no saved account email the fragment starts the account picker. The test checks that
        // intent's action, then answers it by hand with request code 3 and the account under
        // authAccount.
        if (HelperFunctions.getAccountEmailId(app) == null) {
            Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
            assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", picker.getAction());
            backup.onActivityResult(3, Activity.RESULT_OK, new Intent().putExtra("authAccount", account));
        }
        // Waits until the fragment's private client exists and reports connected, because
        // connecting happens off the main thread.
        await(() -> {
            GoogleApiClient client = field(backup, "mGoogleApiClient");
            return client != null && client.isConnected();
        });
        assertEquals("Current Account: " + account, backup.findPreference("googleAccountPreference").getSummary());
        return backup;
    }

    @SuppressWarnings("unchecked")
    protected static <T> T field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the owner's own class, so fields declared in a
            // superclass are not found.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException ex) {
            // Wraps reflection errors in AssertionError so they fail the calling test.
            throw new AssertionError(ex);
        }
    }

    protected List<String> storedTitles() {
        List<String> titles = new ArrayList<>();
        // The database is opened before the fetch, and the titles come back in the order
        // fetchAllClistTitles adds them.
        db.open();
        db.fetchAllClistTitles(titles);
        return titles;
    }
}
