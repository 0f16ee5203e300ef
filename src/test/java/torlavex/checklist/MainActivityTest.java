/*
 * Exercises the app's main screen under Robolectric: listing, sorting and reordering checklists,
 * creating, deleting and moving them, managing categories, its menu, and its reaction to reminder
 * intents and broadcasts. Each test seeds the database through AppTestBase, starts a fresh
 * MainActivity, then reads back both what the list shows and what the database holds. Sort order
 * is set in the default shared preferences before start, and the chosen category is read back from
 * the saved state key. Dialogs are answered through the latest AlertDialog. The list's selection
 * action mode and drop listener are reached by reflection into private fields of the list classes.
 */
package torlavex.checklist;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import torlavex.checklist.recordfields.CategoryFields;
import torlavex.checklist.recordfields.ClistFields;
import torlavex.checklist.recordfields.ReminderFields;
import torlavex.checklist.reminder.ScheduleClient;
import torlavex.checklist.settings.SettingsActivity;
import torlavex.checklist.utility.HelperFunctions;
import torlavex.checklist.utility.ImportChecklistActivity;
import torlavex.checklist.utility.TorlavexConstants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    /**
     * Each call builds a new activity, so a test can restart the screen to check that an order or
     * a choice was kept.
     */
    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Reads titles from the adapter rather than from row views, so rows need not be laid out.
     */
    private static List<String> shownTitles(MainActivity activity) {
        ListView list = activity.findViewById(R.id.clistsView);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(((ClistFields) list.getAdapter().getItem(i)).getcListTitle());
        return titles;
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    // Types into the dialog's text field and presses its positive button
    private static void answer(String text) {
        // The dialog's custom view is cast straight to an EditText. Each call answers whichever
        // dialog is latest, so after a refusal the next call answers the dialog shown then.
        AlertDialog dialog = latestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void pickCategory(MainActivity activity, String category) {
        Spinner spinner = activity.findViewById(R.id.categorySpinner);
        // Selects by matching the spinner's label, so a name not in the spinner leaves the
        // selection as it was.
        for (int i = 0; i < spinner.getCount(); i++)
            if (category.equals(spinner.getItemAtPosition(i)))
                spinner.setSelection(i);
        idle();
    }

    private static void setSetting(String key, String value) {
        // commit writes synchronously, so the next start already reads the new value.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .edit().putString(key, value).commit();
    }

    // Long-presses the rows, then chooses the selection's action
    private static void actOnSelection(MainActivity activity, int actionId, int... rows) throws Exception {
        // Checking the rows is expected to open the list's selection action mode. Its mode and
        // callback are private in AbsListView, so they are read by reflection, and the callback is
        // handed a menu item with the action's id, as a tap on the action bar would.
        ListView list = activity.findViewById(R.id.clistsView);
        for (int row : rows)
            list.setItemChecked(row, true);
        Field modeField = AbsListView.class.getDeclaredField("mChoiceActionMode");
        modeField.setAccessible(true);
        ActionMode mode = (ActionMode) modeField.get(list);
        Field callbackField = AbsListView.class.getDeclaredField("mMultiChoiceModeCallback");
        callbackField.setAccessible(true);
        ((ActionMode.Callback) callbackField.get(list)).onActionItemClicked(mode, new RoboMenuItem(actionId));
        idle();
    }

    @Test
    public void startsOnTheListOfStoredChecklists() {
        storeChecklist("Groceries");
        storeChecklist("Trip");

        MainActivity activity = start();

        // Titles appear in the order the checklists were stored.
        assertEquals(List.of("Groceries", "Trip"), shownTitles(activity));
        // At its start the app version is stored and the reminders are rescheduled
        assertEquals(ScheduleClient.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void ordersBySettingAndDragStoresManualOrder() {
        // Stored as b, C, a. Sorting by name places C after b, so the order ignores letter case.
        storeChecklist("b");
        storeChecklist("C");
        storeChecklist("a");

        setSetting(TorlavexConstants.SettingsKey.SORT_CHECKLIST_OPTION_KEY, TorlavexConstants.SortChecklistBy.NAME);
        MainActivity activity = start();
        assertEquals(List.of("a", "b", "C"), shownTitles(activity));
        // While a sort setting is active, dragging is turned off.
        assertFalse(((DragSortListView) activity.findViewById(R.id.clistsView)).isDragEnabled());

        setSetting(TorlavexConstants.SettingsKey.SORT_CHECKLIST_OPTION_KEY, TorlavexConstants.SortChecklistBy.DO_NOT_SORT);
        activity = start();
        DragSortListView list = activity.findViewById(R.id.clistsView);
        // Unsorted, the list keeps the stored order b, C, a and allows dragging.
        assertTrue(list.isDragEnabled());
        // Dragging "a" (third) to the top
        dropListener(list).drop(2, 0);
        assertEquals(List.of("a", "b", "C"), shownTitles(activity));
        // A fresh start shows the dragged order, so the drop stored it and did not only move the
        // row on screen.
        assertEquals(List.of("a", "b", "C"), shownTitles(start()));
    }

    /**
     * The drop listener is a private field of DragSortListView. A reflection failure becomes an
     * AssertionError, so callers need no checked exception.
     */
    private static DragSortListView.DropListener dropListener(DragSortListView list) {
        try {
            Field field = DragSortListView.class.getDeclaredField("mDropListener");
            field.setAccessible(true);
            return (DragSortListView.DropListener) field.get(list);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    @Test
    public void ordersByStatusLastModifiedAndReminder() {
        // done has one checked item and update time 2. open has one unchecked item, update time 1,
        // an alarm a minute ahead and a reminder record.
        int done = storeChecklist("done");
        storeItem(done, "x", 0, true);
        int open = storeChecklist("open");
        storeItem(open, "y", 0, false);
        ClistFields reminded = db.fetchClistRecordById(open);
        reminded.setHasAlarm(1);
        reminded.setAlarmTime(System.currentTimeMillis() + 60000);
        reminded.setUpdateTime(1);
        db.updateChecklistRecord(reminded);
        ReminderFields reminder = new ReminderFields();
        reminder.setClistId(open);
        db.insertReminderRecord(reminder);
        ClistFields recent = db.fetchClistRecordById(done);
        recent.setUpdateTime(2);
        db.updateChecklistRecord(recent);

        setSetting(TorlavexConstants.SettingsKey.SORT_CHECKLIST_OPTION_KEY, TorlavexConstants.SortChecklistBy.STATUS);
        // Status puts the unfinished list first, last-modified puts the higher update time first,
        // and alarm time puts the list with a pending alarm first.
        assertEquals(List.of("open", "done"), shownTitles(start()));
        setSetting(TorlavexConstants.SettingsKey.SORT_CHECKLIST_OPTION_KEY, TorlavexConstants.SortChecklistBy.LAST_MODIFIED);
        assertEquals(List.of("done", "open"), shownTitles(start()));
        setSetting(TorlavexConstants.SettingsKey.SORT_CHECKLIST_OPTION_KEY, TorlavexConstants.SortChecklistBy.ALARM_TIME);
        assertEquals(List.of("open", "done"), shownTitles(start()));
    }

    @Test
    public void createsChecklistRefusingEmptyAndExistingTitles() {
        storeChecklist("Groceries");
        MainActivity activity = start();

        // Blank input is refused. Surrounding spaces are trimmed, so " Groceries " clashes with
        // the stored title.
        activity.findViewById(R.id.newChecklistButton).performClick();
        answer("   ");
        assertEquals("Please enter checklist title", ShadowToast.getTextOfLatestToast());
        answer(" Groceries ");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("This checklist already exists"));
        answer("Trip");

        // The accepted title is shown and stored in the default category.
        assertEquals(List.of("Groceries", "Trip"), shownTitles(activity));
        assertEquals((int) TorlavexConstants.CATEGORY_DEFAULT_ID, (int) db.fetchClistRecordByTitle("Trip").getCategoryId());
    }

    @Test
    public void newChecklistGoesToTheShownCategory() {
        db.insertCategoryRecord(new CategoryFields(null, "Work", 1));
        MainActivity activity = start();
        // With Work showing, a new checklist goes into Work and is the only row the filtered list
        // shows.
        pickCategory(activity, "Work");

        activity.findViewById(R.id.newChecklistButton).performClick();
        answer("Report");

        assertEquals(db.fetchCategoryId("Work"), (int) db.fetchClistRecordByTitle("Report").getCategoryId());
        assertEquals(List.of("Report"), shownTitles(activity));
    }

    @Test
    public void tapOpensTheChecklist() {
        storeChecklist("Groceries");
        MainActivity activity = start();

        ListView list = activity.findViewById(R.id.clistsView);
        shadowOf(list).performItemClick(0);

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChecklistActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Groceries", opened.getStringExtra(TorlavexConstants.CHECKLIST_NAME));
        // The extra must be present and false, because a missing extra would read as the default
        // true.
        assertFalse(opened.getBooleanExtra(TorlavexConstants.FROM_ALARM, true));
    }

    @Test
    public void deletesSelectedChecklistsAfterConfirmation() throws Exception {
        // a gets an item and a reminder so the test can check that both are removed along with it.
        int a = storeChecklist("a");
        storeItem(a, "milk", 0f, false);
        ReminderFields reminder = new ReminderFields();
        reminder.setClistId(a);
        db.insertReminderRecord(reminder);
        storeChecklist("b");
        storeChecklist("c");
        MainActivity activity = start();

        // Rows 0 and 2 are a and c. Nothing is removed until the confirmation's positive button is
        // pressed.
        actOnSelection(activity, R.id.action_delete_clists, 0, 2);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(List.of("b"), shownTitles(activity));
        assertEquals(1, db.fetchClistsCount());
        // Its items and reminder go with it
        assertEquals(0, db.fetchItemsCount(a));
        assertEquals(null, db.fetchReminderRecord(a));
    }

    @Test
    public void movesSelectedChecklistsToACategory() throws Exception {
        storeChecklist("a");
        storeChecklist("b");
        db.insertCategoryRecord(new CategoryFields(null, "Home", 1));
        MainActivity activity = start();

        // Row 1 is b, and the first entry of the dialog that follows is expected to be Home.
        actOnSelection(activity, R.id.action_move_category, 1);
        shadowOf(latestDialog()).clickOnItem(0);
        idle();

        assertEquals(db.fetchCategoryId("Home"), (int) db.fetchClistRecordByTitle("b").getCategoryId());
        // Filtering on Home then shows only b.
        pickCategory(activity, "Home");
        assertEquals(List.of("b"), shownTitles(activity));
    }

    @Test
    public void filtersByCategoryAndKeepsTheChoice() {
        db.insertCategoryRecord(new CategoryFields(null, "Home", 1));
        // One checklist goes into Home and one stays in the default category.
        storeChecklist("at home", db.fetchCategoryId("Home"));
        storeChecklist("loose");
        MainActivity activity = start();
        assertEquals(List.of("at home", "loose"), shownTitles(activity));

        // The default category shows only checklists not placed in any other category.
        pickCategory(activity, TorlavexConstants.CATEGORY_DEFAULT);
        assertEquals(List.of("loose"), shownTitles(activity));
        // Opening "(Default)" the first time explains it
        assertTrue(latestDialog().isShowing());

        pickCategory(activity, "Home");
        assertEquals(List.of("at home"), shownTitles(activity));
        // The choice survives a restart and is saved under the selected-category state key.
        assertEquals(List.of("at home"), shownTitles(start()));
        assertEquals("Home", HelperFunctions.getStateKey(app, TorlavexConstants.StateInfoKey.STATE_SELECTED_CATEGORY));
    }

    @Test
    public void addsAndRenamesCategoriesRefusingEmptyAndExistingNames() {
        MainActivity activity = start();

        // Empty names and the default category's own name are refused before "Home" is accepted.
        shadowOf(activity).clickMenuItem(R.id.action_add_category);
        answer("");
        assertEquals("Please enter category name", ShadowToast.getTextOfLatestToast());
        answer(TorlavexConstants.CATEGORY_DEFAULT);
        assertEquals("This category already exists", ShadowToast.getTextOfLatestToast());
        answer("Home");
        // The first category comes with its usage info
        assertTrue(latestDialog().isShowing());
        // The new category is listed before the default one and becomes the selected category.
        assertEquals(List.of("Home", TorlavexConstants.CATEGORY_DEFAULT), db.fetchCategoriesName());
        assertEquals("Home", ((Spinner) activity.findViewById(R.id.categorySpinner)).getSelectedItem());

        // Renaming acts on the selected category and keeps it selected under its new name.
        shadowOf(activity).clickMenuItem(R.id.action_rename_category);
        answer("House");
        assertEquals(List.of("House", TorlavexConstants.CATEGORY_DEFAULT), db.fetchCategoriesName());
        assertEquals("House", ((Spinner) activity.findViewById(R.id.categorySpinner)).getSelectedItem());
    }

    @Test
    public void deletesACategoryWithItsChecklistsOrMovesThemToDefault() {
        db.insertCategoryRecord(new CategoryFields(null, "Home", 1));
        db.insertCategoryRecord(new CategoryFields(null, "Work", 1));
        storeChecklist("chores", db.fetchCategoryId("Home"));
        storeChecklist("report", db.fetchCategoryId("Work"));
        MainActivity activity = start();

        // The positive button deletes the category together with its checklists. The neutral
        // button deletes the category and moves its checklists to the default category.
        pickCategory(activity, "Home");
        shadowOf(activity).clickMenuItem(R.id.action_delete_category);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(-1, db.fetchClistIdFromTitle("chores"));

        pickCategory(activity, "Work");
        shadowOf(activity).clickMenuItem(R.id.action_delete_category);
        latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals((int) TorlavexConstants.CATEGORY_DEFAULT_ID, (int) db.fetchClistRecordByTitle("report").getCategoryId());
        // With both categories gone, the name list is empty and report is still listed on the main
        // screen.
        assertEquals(List.of(), db.fetchCategoriesName());
        assertEquals(List.of("report"), shownTitles(activity));
    }

    @Test
    public void addsOtherChecklistsToTheShownCategory() {
        db.insertCategoryRecord(new CategoryFields(null, "Home", 1));
        storeChecklist("a");
        storeChecklist("b");
        MainActivity activity = start();
        pickCategory(activity, "Home");

        // The dialog lists checklists to add to Home. Checking its second entry, expected to be b,
        // and confirming moves b into Home.
        shadowOf(activity).clickMenuItem(R.id.action_add_to_category);
        AlertDialog dialog = latestDialog();
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(List.of("b"), shownTitles(activity));
    }

    @Test
    public void menuOpensImportSettingsAndPremium() {
        // Each menu item only starts its screen, and the test reads the start intents in the order
        // they were made.
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_import);
        assertEquals(ImportChecklistActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_premium);
        assertEquals(IAPActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reminderIntentOpensItsChecklistAndBroadcastRefreshes() {
        int id = storeChecklist("Groceries");
        // A CLIST_ID extra makes the main screen open that checklist at once, passing its title.
        Intent intent = new Intent(app, MainActivity.class).putExtra("CLIST_ID", id);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("Groceries", opened.getStringExtra(TorlavexConstants.CHECKLIST_NAME));

        // Already on top, the reminder's intent comes as a new intent
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("CLIST_ID", id));
        // The second delivery starts the checklist screen again.
        assertNotNull(shadowOf(activity).getNextStartedActivity());

        // Trip is stored while the activity runs. Only the reminder broadcast makes the list
        // reload and show it.
        storeChecklist("Trip");
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(TorlavexConstants.REMINDER_NOTIFY_BROADCAST));
        idle();
        assertEquals(List.of("Groceries", "Trip"), shownTitles(activity));
    }
}
