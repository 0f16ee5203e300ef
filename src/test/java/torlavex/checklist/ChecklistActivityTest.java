/*
 * Robolectric tests of the checklist screen. Each test seeds a checklist through AppTestBase,
 * opens ChecklistActivity on it by title, and acts through menu clicks, row taps, dialogs and the
 * list's multi-choice action mode. It then compares what DBLogger stores with what the list
 * adapter shows. Dialog helpers always act on the newest dialog, so each step opens its dialog
 * before confirming. showBudget is static and is set back to false after every test, so price mode
 * would otherwise carry into the next test.
 */
package torlavex.checklist;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import torlavex.checklist.recordfields.ChecklistItem;
import torlavex.checklist.utility.HelperFunctions;
import torlavex.checklist.utility.TorlavexConstants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChecklistActivityTest extends AppTestBase {

    private int clistId;

    @After
    public void pricesOff() {
        ChecklistActivity.showBudget = false;
    }

    private ChecklistActivity open(String title) {
        // FROM_ALARM is false, so the screen opens as from the checklist list rather than from a
        // reminder.
        Intent intent = new Intent(app, ChecklistActivity.class)
                .putExtra(TorlavexConstants.CHECKLIST_NAME, title)
                .putExtra(TorlavexConstants.FROM_ALARM, false);
        // setup runs create, start and resume; idle then runs any work they posted to the main
        // looper.
        ChecklistActivity activity = Robolectric.buildActivity(ChecklistActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    // Groceries: milk 1.50 (checked), eggs 2.25, bread 3.00
    private ChecklistActivity openGroceries() {
        // Items are stored in this order, so unsorted rows 0, 1 and 2 are milk, eggs and bread.
        clistId = storeChecklist("Groceries");
        storeItem(clistId, "milk", 1.5f, true);
        storeItem(clistId, "eggs", 2.25f, false);
        storeItem(clistId, "bread", 3f, false);
        return open("Groceries");
    }

    private static DragSortListView list(ChecklistActivity activity) {
        return activity.findViewById(R.id.clistItemsView);
    }

    private static List<String> shownItems(ChecklistActivity activity) {
        List<String> names = new ArrayList<>();
        // getInputAdapter gives the adapter the list wraps, and its rows are ChecklistItem
        // objects.
        for (int i = 0; i < list(activity).getInputAdapter().getCount(); i++)
            names.add(((ChecklistItem) list(activity).getInputAdapter().getItem(i)).getItemName());
        return names;
    }

    private List<String> storedItems(int id) {
        List<String> names = new ArrayList<>();
        db.fetchAllItemsName(id, names);
        return names;
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void confirm() {
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void addItem(ChecklistActivity activity, String name) {
        ((EditText) activity.findViewById(R.id.autoCompleteTextView)).setText(name);
        // The click handler is called directly, with null in place of the clicked view.
        activity.onAddItemToChecklist(null);
        idle();
    }

    /**
     * Marks the given rows as checked, which puts the list into its multi-choice action mode.
     * Then, through reflection on two private AbsListView fields, it calls the mode's callback as
     * if the menu item with actionId had been tapped.
     */
    private static void actOnSelection(ChecklistActivity activity, int actionId, int... rows) throws Exception {
        DragSortListView list = list(activity);
        for (int row : rows)
            list.setItemChecked(row, true);
        Field modeField = AbsListView.class.getDeclaredField("mChoiceActionMode");
        modeField.setAccessible(true);
        Field callbackField = AbsListView.class.getDeclaredField("mMultiChoiceModeCallback");
        callbackField.setAccessible(true);
        ((ActionMode.Callback) callbackField.get(list)).onActionItemClicked((ActionMode) modeField.get(list), new RoboMenuItem(actionId));
        idle();
    }

    // The text handed to the share chooser
    private static String sharedText(ChecklistActivity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual share intent under EXTRA_INTENT, and the shared text is
        // read from that inner intent.
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void addsItemsRefusingEmptyAndRepeatedNames() {
        ChecklistActivity activity = openGroceries();

        // A name of spaces only is refused. "eggs " with a trailing space is reported as a
        // duplicate of eggs, so names are trimmed before the duplicate check.
        addItem(activity, "  ");
        assertEquals("Please enter item name", ShadowToast.getTextOfLatestToast());
        addItem(activity, "eggs ");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("This item already exists"));
        addItem(activity, "butter");

        // The new item is stored after the existing ones, and the refused names add nothing.
        assertEquals(List.of("milk", "eggs", "bread", "butter"), storedItems(clistId));
        assertTrue(shownItems(activity).contains("butter"));
    }

    @Test
    public void tapChecksAndUnchecksAnItem() {
        ChecklistActivity activity = openGroceries();

        // Row 1 is eggs. Each tap flips its stored status, and the second tap is checked without
        // idle, so the store happens within the click itself.
        shadowOf(list(activity)).performItemClick(1);
        idle();
        assertTrue(db.fetchItemRecord(clistId, "eggs").getStatus());
        shadowOf(list(activity)).performItemClick(1);
        assertFalse(db.fetchItemRecord(clistId, "eggs").getStatus());
    }

    @Test
    public void unchecksAllAndDeletesChecked() {
        ChecklistActivity activity = openGroceries();
        // eggs is now checked along with milk, which was seeded checked, so deleting checked items
        // leaves only bread.
        shadowOf(list(activity)).performItemClick(1);

        shadowOf(activity).clickMenuItem(R.id.action_delete_checked);
        confirm();
        assertEquals(List.of("bread"), storedItems(clistId));
        assertEquals(List.of("bread"), shownItems(activity));

        // bread is checked first so that unchecking all has something to clear.
        shadowOf(list(activity)).performItemClick(0);
        shadowOf(activity).clickMenuItem(R.id.action_uncheck_all);
        confirm();
        assertFalse(db.fetchItemRecord(clistId, "bread").getStatus());
    }

    @Test
    public void deletesSelectedItems() throws Exception {
        ChecklistActivity activity = openGroceries();

        // Rows 0 and 2 are milk and bread, and only eggs is left both in storage and on screen.
        actOnSelection(activity, R.id.action_delete_selected, 0, 2);
        confirm();

        assertEquals(List.of("eggs"), storedItems(clistId));
        assertEquals(List.of("eggs"), shownItems(activity));
    }

    @Test
    public void renamesOneSelectedItemRefusingEmptyAndRepeatedNames() throws Exception {
        ChecklistActivity activity = openGroceries();

        actOnSelection(activity, R.id.action_rename_selected, 1);
        // The rename dialog starts with the selected item's current name.
        EditText name = latestDialog().findViewById(R.id.cLisItemText);
        assertEquals("eggs", name.getText().toString());
        // After a refused name a new dialog is shown, so each step looks up the latest dialog
        // again.
        name.setText(" ");
        confirm();
        assertEquals("Please enter item name", ShadowToast.getTextOfLatestToast());
        ((EditText) latestDialog().findViewById(R.id.cLisItemText)).setText("milk");
        confirm();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("This item already exists"));
        ((EditText) latestDialog().findViewById(R.id.cLisItemText)).setText("free-range eggs");
        confirm();

        // The renamed item keeps its place and its 2.25 price.
        assertEquals(List.of("milk", "free-range eggs", "bread"), storedItems(clistId));
        assertEquals(2.25f, db.fetchItemRecord(clistId, "free-range eggs").getItemPrice(), 0.001);
    }

    @Test
    public void copiesAndMovesSelectedItemsSkippingNamesTheTargetHas() throws Exception {
        int trip = storeChecklist("Trip");
        // Trip already holds "Bread" with a capital B.
        storeItem(trip, "Bread", 0, false);
        ChecklistActivity activity = openGroceries();

        actOnSelection(activity, R.id.action_copy, 0);
        // Trip is the first target in the dialog. A copy adds milk to Trip and leaves all three
        // items in Groceries.
        shadowOf(latestDialog()).clickOnItem(0);
        idle();
        assertEquals(List.of("Bread", "milk"), storedItems(trip));
        assertEquals(3, storedItems(clistId).size());

        // Moving eggs and bread takes both out of Groceries, but only eggs reaches Trip. bread is
        // skipped because Trip has Bread, so the name match ignores case.
        actOnSelection(activity, R.id.action_move, 1, 2);
        shadowOf(latestDialog()).clickOnItem(0);
        idle();
        assertEquals(List.of("Bread", "milk", "eggs"), storedItems(trip));
        assertEquals(List.of("milk"), storedItems(clistId));
        assertEquals(List.of("milk"), shownItems(activity));
    }

    @Test
    public void sharesSelectedItems() throws Exception {
        ChecklistActivity activity = openGroceries();

        actOnSelection(activity, R.id.action_share, 0, 2);

        String text = sharedText(activity);
        // Each line is "[X]  " for a checked item or "[  ]  " for an unchecked one, followed by
        // the name, in list order. Only the selected rows are included.
        assertTrue(text.startsWith("Groceries Checklist:\n\n[X]  milk\n[  ]  bread\n"));
        assertFalse(text.contains("eggs"));
    }

    @Test
    public void sharesTheWholeChecklistWithOrWithoutPrices() {
        ChecklistActivity activity = openGroceries();
        shadowOf(activity).clickMenuItem(R.id.action_share_checklist);
        assertTrue(sharedText(activity).startsWith("Groceries Checklist:\n\n[X]  milk\n[  ]  eggs\n[  ]  bread\n\n"));

        // With prices shown, sharing first asks whether to include them. The positive button adds
        // each price with two decimals in brackets, and the negative button leaves them out.
        shadowOf(activity).clickMenuItem(R.id.action_price_tag);
        shadowOf(activity).clickMenuItem(R.id.action_share_checklist);
        confirm();
        assertTrue(sharedText(activity).startsWith(
                "Groceries Checklist:\n\n[X]  milk  [1.50]\n[  ]  eggs  [2.25]\n[  ]  bread  [3.00]\n\n"));
        shadowOf(activity).clickMenuItem(R.id.action_share_checklist);
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(sharedText(activity).startsWith("Groceries Checklist:\n\n[X]  milk\n"));
    }

    @Test
    public void sortDialogStoresTheChosenOrder() throws Exception {
        ChecklistActivity activity = openGroceries();

        // Dialog positions 0, 1, 2 and 3 store sort codes 0, 1, -1 and 10 while prices are hidden.
        // Positions 0 and 1 both show bread, eggs, milk here.
        shadowOf(activity).clickMenuItem(R.id.action_sort_by);
        shadowOf(latestDialog()).clickOnItem(0);
        idle();
        assertEquals(List.of("bread", "eggs", "milk"), shownItems(activity));
        assertEquals(0, db.fetchClistSortById(clistId));

        shadowOf(activity).clickMenuItem(R.id.action_sort_by);
        shadowOf(latestDialog()).clickOnItem(1);
        idle();
        assertEquals(List.of("bread", "eggs", "milk"), shownItems(activity));
        assertEquals(1, db.fetchClistSortById(clistId));

        // Manual keeps what is shown as the stored order, and dragging changes it
        shadowOf(activity).clickMenuItem(R.id.action_sort_by);
        shadowOf(latestDialog()).clickOnItem(2);
        idle();
        assertEquals(-1, db.fetchClistSortById(clistId));
        // With manual order, the shown bread, eggs, milk becomes the stored order. Dropping row 2
        // onto row 0 gives milk, bread, eggs, and reopening the screen shows the order was saved.
        dropListener(list(activity)).drop(2, 0);
        assertEquals(List.of("milk", "bread", "eggs"), shownItems(open("Groceries")));

        shadowOf(activity).clickMenuItem(R.id.action_sort_by);
        shadowOf(latestDialog()).clickOnItem(3);
        idle();
        assertEquals(10, db.fetchClistSortById(clistId));
    }

    /**
     * DragSortListView keeps its drop listener in a private field, so it is read by reflection.
     */
    private static DragSortListView.DropListener dropListener(DragSortListView list) throws Exception {
        Field field = DragSortListView.class.getDeclaredField("mDropListener");
        field.setAccessible(true);
        return (DragSortListView.DropListener) field.get(list);
    }

    @Test
    public void pricesShowTotalsTakeTypedPricesAndReset() {
        ChecklistActivity activity = openGroceries();
        shadowOf(activity).clickMenuItem(R.id.action_price_tag);
        idle();
        // Showing prices stores hasPrice 1 on the checklist and swaps which price menu items are
        // visible.
        assertEquals(1, db.fetchClistRecordByTitle("Groceries").getHasPrice().intValue());
        Menu menu = field(activity, "menu");
        assertFalse(menu.findItem(R.id.action_price_tag).isVisible());
        assertTrue(menu.findItem(R.id.action_hide_price_tag).isVisible());
        TextView total = activity.findViewById(R.id.totalPriceView);
        // The total is 1.50 + 2.25 + 3.00 = 6.75 over 3 items.
        assertEquals("6.75", total.getText().toString());
        assertEquals("3", ((TextView) activity.findViewById(R.id.totalItemsView)).getText().toString());

        // Typing 1500 into the first item's price field
        EditText price = list(activity).getChildAt(0).findViewById(R.id.checklistElementPriceView);
        price.setText("1500");
        // A typed price is saved after a short delay, so the looper is run 400 ms ahead. The total
        // then becomes 1500 + 2.25 + 3.00 = 1505.25.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(1500f, db.fetchItemRecord(clistId, "milk").getItemPrice(), 0.001);
        assertEquals("1505.25", total.getText().toString());
        ((ChecklistAdapter) list(activity).getInputAdapter()).notifyDataSetChanged();
        idle();
        // Once the rows are rebound, the stored 1500 is shown in its short form, "1.50k".
        assertEquals("1.50k", ((EditText) list(activity).getChildAt(0).findViewById(R.id.checklistElementPriceView)).getText().toString());

        // Tapping the total opens a breakdown: checked milk at 1500.00, and unchecked 2.25 + 3.00
        // = 5.25 after the currency symbol.
        total.performClick();
        String details = shadowOf(latestDialog()).getMessage().toString();
        assertTrue(details, details.contains("Checked: "));
        assertTrue(details, details.contains("1500.00"));
        assertTrue(details, details.contains("Unchecked: " + HelperFunctions.getCurrencySymbol(app) + "5.25"));

        shadowOf(activity).clickMenuItem(R.id.action_reset_price_tag);
        confirm();
        assertEquals(0f, db.fetchItemsTotalPrice(clistId), 0.001);

        // Hiding prices stores hasPrice 0, hides the totals row and restores the original menu
        // items.
        shadowOf(activity).clickMenuItem(R.id.action_hide_price_tag);
        assertEquals(0, db.fetchClistRecordByTitle("Groceries").getHasPrice().intValue());
        assertEquals(View.GONE, ((View) total.getParent()).getVisibility());
        assertTrue(menu.findItem(R.id.action_price_tag).isVisible());
        assertFalse(menu.findItem(R.id.action_reset_price_tag).isVisible());
    }

    @Test
    public void showsTheAdWhileRemoveAdsIsUnpaid() {
        assertNotNull(openGroceries().findViewById(R.id.adView));

        // The ad view is looked up again on a newly opened screen after the purchase flag is set.
        HelperFunctions.setPurchaseStatus(app, IAPActivity.PRODUCT_REMOVE_ADS_PERMANENT, true);
        assertNull(open("Groceries").findViewById(R.id.adView));
    }

    @Test
    public void sortCodesFollowTheSettingsUnderDefault() {
        clistId = storeChecklist("Groceries");
        // b (3, checked), a (2) and c (1) are stored in this order.
        storeItem(clistId, "b", 3f, true);
        storeItem(clistId, "a", 2f, false);
        storeItem(clistId, "c", 1f, false);
        // Code 10 (new checklists) follows the no-price setting while prices are hidden
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(TorlavexConstants.SettingsKey.SORT_ITEMS_NO_PRICE_KEY, TorlavexConstants.SortItemsBy.STATUS)
                .putString(TorlavexConstants.SettingsKey.SORT_ITEMS_OPTION_KEY, TorlavexConstants.SortItemsBy.PRICE).commit();
        ChecklistActivity activity = open("Groceries");
        // With prices hidden, code 10 follows the no-price STATUS setting: the unchecked a and c
        // come first in stored order, then the checked b.
        assertEquals(List.of("a", "c", "b"), shownItems(activity));

        // ... and the price setting while they are shown
        shadowOf(activity).clickMenuItem(R.id.action_price_tag);
        idle();
        // With prices shown, code 10 follows the PRICE setting instead: c (1), a (2), b (3).
        assertEquals(List.of("c", "a", "b"), shownItems(activity));
        shadowOf(activity).clickMenuItem(R.id.action_sort_by);
        shadowOf(latestDialog()).clickOnItem(0);
        idle();
        assertEquals(List.of("a", "b", "c"), shownItems(activity));
        shadowOf(activity).clickMenuItem(R.id.action_sort_by);
        shadowOf(latestDialog()).clickOnItem(2);
        idle();
        // In price mode, position 2 stores code 2 rather than -1, and its order matches the price
        // order c, a, b.
        assertEquals(2, db.fetchClistSortById(clistId));
        assertEquals(List.of("c", "a", "b"), shownItems(activity));
    }
}
