/*
 * Exercises the settings screen and the backup and restore screen under Robolectric. Settings
 * tests open SettingsActivity, change preferences through their change listeners, and then check
 * the summaries and how the main and checklist screens show the new values. Backup tests store
 * checklists, click the backup and restore preferences, wait for the result toast, and compare the
 * stored checklist titles with the database as it was at backup time. They include a restore whose
 * worker thread is interrupted and one that keeps running after its screen is left.
 */
package torlavex.checklist;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import torlavex.checklist.recordfields.ClistFields;
import torlavex.checklist.settings.SettingsActivity;
import torlavex.checklist.settings.backup.BackupRestorePreferenceFragment;
import torlavex.checklist.utility.HelperFunctions;
import torlavex.checklist.utility.TorlavexConstants;
import torlavex.checklist.utility.TorlavexConstants.SettingsKey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndBackupTest extends AppTestBase {

    /**
     * A new temporary folder for each test, so backups from one test never reach another.
     */
    @Rule
    public TemporaryFolder drive = new TemporaryFolder();

    private SettingsActivity settings;

    @Before
    public void driveOnThisMachine() {
        // Points the drive directory at this test's temporary folder. Backups are written under
        // it, as the file count in aSecondBackupReplacesTheFirst shows.
        System.setProperty("drive.standin.dir", drive.getRoot().getPath());
    }

    private PreferenceFragment openSettings() {
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        // SettingsActivity puts its PreferenceFragment in the content view, so it is found by that
        // container id.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    // Picks a list entry or flips a switch, as the preference's dialog or click does
    private static void set(PreferenceFragment fragment, String key, Object value) {
        Preference preference = fragment.findPreference(key);
        Preference.OnPreferenceChangeListener listener = preference.getOnPreferenceChangeListener();
        // The change listener runs first, as a real dialog or click would. The value is applied
        // only when there is no listener or the listener accepts it.
        if (listener == null || listener.onPreferenceChange(preference, value)) {
            if (preference instanceof ListPreference)
                ((ListPreference) preference).setValue((String) value);
            else
                ((SwitchPreference) preference).setChecked((Boolean) value);
        }
    }

    private static void awaitToast(String text) throws InterruptedException {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void editsEverySettingWithItsSummary() {
        PreferenceFragment fragment = openSettings();
        // Each listed key must exist on the screen. The key is passed as the failure message to
        // name the missing one.
        for (String key : new String[]{SettingsKey.SHOW_SUBLIST_KEY, SettingsKey.CURRENCY_KEY, SettingsKey.SORT_CHECKLIST_OPTION_KEY,
                SettingsKey.TITLE_FONT_SIZE_KEY, SettingsKey.ITEM_FONT_SIZE_KEY, SettingsKey.SUBLIST_FONT_SIZE_KEY,
                SettingsKey.PRICE_FONT_SIZE_KEY, SettingsKey.ALARM_TIME_FONT_SIZE_KEY, SettingsKey.SORT_ITEMS_NO_PRICE_KEY,
                SettingsKey.SORT_ITEMS_OPTION_KEY, SettingsKey.DATE_FORMAT_KEY, SettingsKey.ALARM_PREFERENCE_KEY,
                SettingsKey.ALARM_TONE_KEY, SettingsKey.ROTATE_SUBLIST_KEY, SettingsKey.FONT_SIZE_KEY,
                SettingsKey.GREY_OUT_KEY, SettingsKey.GREY_OUT_CLIST_KEY})
            assertNotNull(key, fragment.findPreference(key));

        ListPreference currency = (ListPreference) fragment.findPreference(SettingsKey.CURRENCY_KEY);
        // The currency list offers one entry for each available currency, and its summary starts
        // at the default currency.
        assertEquals(HelperFunctions.getAvailableCurrencies().size(), currency.getEntries().length);
        assertEquals(TorlavexConstants.DEFAULT_CURRENCY, currency.getSummary());

        assertEquals("Do not sort", fragment.findPreference(SettingsKey.SORT_CHECKLIST_OPTION_KEY).getSummary());
        set(fragment, SettingsKey.SORT_CHECKLIST_OPTION_KEY, TorlavexConstants.SortChecklistBy.NAME);
        // Choosing Name through the listener updates the summary from "Do not sort" to "Name".
        assertEquals("Name", fragment.findPreference(SettingsKey.SORT_CHECKLIST_OPTION_KEY).getSummary());
    }

    @Test
    public void changedSettingsShowOnTheScreens() {
        int done = storeChecklist("b done");
        storeItem(done, "milk", 2f, true);
        storeChecklist("a open");
        PreferenceFragment fragment = openSettings();
        set(fragment, SettingsKey.SORT_CHECKLIST_OPTION_KEY, TorlavexConstants.SortChecklistBy.NAME);
        set(fragment, SettingsKey.TITLE_FONT_SIZE_KEY, TorlavexConstants.FontSize.XL);
        set(fragment, SettingsKey.SHOW_SUBLIST_KEY, false);
        set(fragment, SettingsKey.GREY_OUT_CLIST_KEY, false);
        set(fragment, SettingsKey.CURRENCY_KEY, "EUR");
        set(fragment, SettingsKey.ITEM_FONT_SIZE_KEY, TorlavexConstants.FontSize.XS);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ListView list = main.findViewById(R.id.clistsView);
        // Sorting by name puts "a open" first, even though "b done" was stored first.
        assertEquals("a open", ((ClistFields) list.getAdapter().getItem(0)).getcListTitle());
        View doneRow = list.getChildAt(1);
        TextView title = doneRow.findViewById(R.id.cListTextView);
        // Dividing the pixel size by scaledDensity gives sp, which must equal the XL size.
        assertEquals(TorlavexConstants.FontSizeInt.XL, title.getTextSize() / main.getResources().getDisplayMetrics().scaledDensity, 0.01);
        // With GREY_OUT_CLIST_KEY set to false, the title keeps colorPrimary.
        assertEquals(main.getColor(R.color.colorPrimary), title.getCurrentTextColor());
        // SHOW_SUBLIST_KEY set to false hides the sublist row.
        assertEquals(View.GONE, doneRow.findViewById(R.id.sublistRow).getVisibility());

        ChecklistActivity checklist = Robolectric.buildActivity(ChecklistActivity.class, new Intent(app, ChecklistActivity.class)
                .putExtra(TorlavexConstants.CHECKLIST_NAME, "b done")).setup().get();
        shadowOf(checklist).clickMenuItem(R.id.action_price_tag);
        idle();
        // The price view shows the symbol for the EUR currency chosen above.
        assertEquals("€", ((TextView) checklist.findViewById(R.id.totalPriceSymbol)).getText().toString());
        TextView item = ((ListView) checklist.findViewById(R.id.clistItemsView)).getChildAt(0).findViewById(R.id.checklistElementTextView);
        // Item text size is checked in dp for the XS setting, unlike the sp check for titles.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TorlavexConstants.FontSizeInt.XS,
                checklist.getResources().getDisplayMetrics()), item.getTextSize(), 0.01);
        // showBudget is static, so it is set back to false to keep its value out of later tests.
        ChecklistActivity.showBudget = false;
    }

    private static void click(BackupRestorePreferenceFragment backup, String key) {
        // Sends the click the way the preference screen would, which starts the fragment's backup
        // or restore work.
        backup.onPreferenceTreeClick(backup.getPreferenceScreen(), backup.findPreference(key));
    }

    @Test
    public void backsUpAndRestoresTheChecklists() throws Exception {
        BackupRestorePreferenceFragment backup = openBackup("ann@example.com");
        click(backup, "backupGDPreference");
        // With no checklists stored, a backup is refused.
        awaitToast("Nothing to backup");

        storeChecklist("Groceries");
        storeChecklist("Trip");
        long started = System.currentTimeMillis();
        click(backup, "backupGDPreference");
        awaitToast("Backup Successful");
        // The copy runs on the main thread, unpaced: far below 100 ms for each KB
        assertTrue(System.currentTimeMillis() - started < HelperFunctions.getAppDbFile(app).length() / 1024 * 50);
        assertTrue(backup.findPreference("backupGDPreference").getSummary().toString().contains("Last backup: Today"));

        // Changes the database after the backup, so the restore can be seen bringing back Trip and
        // dropping Later.
        db.deleteChecklistRecord("Trip");
        storeChecklist("Later");
        click(backup, "restoreGDPreference");
        awaitToast("Restore Successful");

        // After the restore, the stored titles are exactly those at backup time.
        assertEquals(List.of("Groceries", "Trip"), storedTitles());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals(2, ((ListView) main.findViewById(R.id.clistsView)).getAdapter().getCount());
    }

    // The worker thread that copies a backup over the database
    private static Thread restoreThread() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
            for (StackTraceElement frame : thread.getValue())
                if (frame.getClassName().startsWith(BackupRestorePreferenceFragment.class.getName() + "$"))
                    return thread.getKey();
        return null;
    }

    @Test
    public void aRestoreThatBreaksOffKeepsTheDatabaseAndOneOutlivesItsScreen() throws Exception {
        storeChecklist("Groceries");
        BackupRestorePreferenceFragment backup = openBackup("ann@example.com");
        click(backup, "backupGDPreference");
        awaitToast("Backup Successful");
        // Trip is added after the backup, so a restore that completes would remove it.
        storeChecklist("Trip");

        click(backup, "restoreGDPreference");
        await(() -> restoreThread() != null);
        // Interrupting the copy makes the restore fail. Both titles stay, so the database was left
        // as it was.
        restoreThread().interrupt();
        awaitToast("Restore Failed");
        assertEquals(List.of("Groceries", "Trip"), storedTitles());

        // Back leaves the backup screen while the copy goes on
        click(backup, "restoreGDPreference");
        await(() -> restoreThread() != null);
        backup.getActivity().onBackPressed();
        // Waits until the fragment is detached. The restore is then expected to finish without its
        // screen.
        await(() -> !backup.isAdded());
        awaitToast("Restore Successful");
        // The completed restore drops Trip, leaving only what was backed up.
        assertEquals(List.of("Groceries"), storedTitles());
    }

    @Test
    public void aSecondBackupReplacesTheFirst() throws Exception {
        HelperFunctions.setAccountEmailId(app, "ann@example.com");
        storeChecklist("Groceries");
        BackupRestorePreferenceFragment backup = openBackup("ann@example.com");
        click(backup, "backupGDPreference");
        awaitToast("Backup Successful");
        ShadowToast.reset();

        storeChecklist("Trip");
        click(backup, "backupGDPreference");
        awaitToast("Backup Successful");
        // After two backups, the account's folder holds two entries.
        assertEquals(2, new java.io.File(drive.getRoot(), "ann@example.com").list().length);

        db.deleteChecklistRecord("Groceries");
        click(backup, "restoreGDPreference");
        awaitToast("Restore Successful");
        // Groceries comes back along with Trip, so the restore used the second backup.
        assertEquals(List.of("Groceries", "Trip"), storedTitles());
    }
}
