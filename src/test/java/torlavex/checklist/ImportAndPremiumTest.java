/*
 * Drives the import screen, the checklist share action and the premium screen through real
 * activities under Robolectric, using the database and helpers inherited from AppTestBase. Sharing
 * builds text from a stored checklist, and importing that text must recreate the same items,
 * states and price flag under a title that does not exist yet. Malformed import text is checked
 * against the toast it raises and an empty database. The premium tests either seed the owned
 * product set in IabHelper or leave it empty, then look for the ad view on a checklist screen.
 * Static state touched here is reset after each test.
 */
package torlavex.checklist;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import torlavex.checklist.recordfields.ChecklistItem;
import torlavex.checklist.utility.HelperFunctions;
import torlavex.checklist.utility.ImportChecklistActivity;
import torlavex.checklist.utility.TorlavexConstants;
import torlavex.checklist.utility.iap_helper.IabHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImportAndPremiumTest extends AppTestBase {

    /**
     * OWNED_SKUS and showBudget are static, so they outlive a single test. Clearing them stops one
     * test's purchase or price display from carrying into the next.
     */
    @After
    public void unpaid() {
        IabHelper.OWNED_SKUS.clear();
        ChecklistActivity.showBudget = false;
    }

    // Opens the screen from the main screen's menu
    private <T extends android.app.Activity> T openFromMenu(int menuId, Class<T> screen) {
        // The menu click only records the start intent. The target screen is then built from that
        // same intent, so it receives whatever extras the main screen put on it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(menuId);
        Intent intent = shadowOf(main).getNextStartedActivity();
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    private ImportChecklistActivity importText(String text) {
        // Fills the text box, calls the import handler directly with no view, then runs queued
        // work so that toasts and dialogs exist.
        ImportChecklistActivity activity = openFromMenu(R.id.action_import, ImportChecklistActivity.class);
        ((EditText) activity.findViewById(R.id.importedText)).setText(text);
        activity.onImportClick(null);
        idle();
        return activity;
    }

    private List<String> items(String title) {
        // Each item becomes "[X] name price" or "[ ] name price", so two checklists compare as
        // plain string lists in their stored order.
        List<ChecklistItem> items = new ArrayList<>();
        db.fetchAllItemsRecords(db.fetchClistIdFromTitle(title), items);
        List<String> described = new ArrayList<>();
        for (ChecklistItem item : items)
            described.add((item.getStatus() ? "[X] " : "[ ] ") + item.getItemName() + " " + item.getItemPrice());
        return described;
    }

    // Shares Groceries from the checklist screen, with or without prices
    private String shareGroceries(boolean withPrices) {
        // milk at 1500 is checked and eggs at 2.25 is not, so both item states and a price large
        // enough for a k suffix go through the share text.
        int id = storeChecklist("Groceries");
        storeItem(id, "milk", 1500f, true);
        storeItem(id, "eggs", 2.25f, false);
        ChecklistActivity checklist = Robolectric.buildActivity(ChecklistActivity.class, new Intent(app, ChecklistActivity.class)
                .putExtra(TorlavexConstants.CHECKLIST_NAME, "Groceries").putExtra(TorlavexConstants.FROM_ALARM, false)).setup().get();
        idle();
        // The price-tag menu item is clicked before sharing. In the share dialog, the positive
        // button shares with prices and the negative one shares without.
        shadowOf(checklist).clickMenuItem(R.id.action_price_tag);
        shadowOf(checklist).clickMenuItem(R.id.action_share_checklist);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(
                withPrices ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // The started activity is a chooser, and the shared text sits in the EXTRA_TEXT of the
        // intent it wraps.
        Intent chooser = shadowOf(checklist).getNextStartedActivity();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    // An existing title asks for another one
    private void answerTitle(String title) {
        // The title prompt is an AlertDialog with an importTitleText field, and each answer goes
        // to the latest dialog shown.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.importTitleText)).setText(title);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void sharedChecklistWithPricesComesBackEqual() {
        String shared = shareGroceries(true);
        ImportChecklistActivity activity = importText(shared);
        // Groceries still exists, so the import first asks for a new title. Giving that same title
        // again is refused too.
        assertEquals("This checklist already exists \nPlease provide another title", ShadowToast.getTextOfLatestToast());
        answerTitle("Groceries");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("This checklist title already exists"));
        answerTitle("Groceries 2");

        // Item names, states and prices must match, the imported list must carry the price flag,
        // and the import screen must then open the new checklist.
        assertEquals(items("Groceries"), items("Groceries 2"));
        assertEquals(1, db.fetchClistRecordByTitle("Groceries 2").getHasPrice().intValue());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChecklistActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Groceries 2", opened.getStringExtra(TorlavexConstants.CHECKLIST_NAME));
    }

    @Test
    public void sharedChecklistWithoutPricesComesBackWithItsItemsAndStates() {
        String shared = shareGroceries(false);
        // Deleting the source first leaves its title free, so no title prompt appears.
        db.deleteChecklistRecord("Groceries");

        importText(shared);

        // Shared without prices, every price comes back as 0 while each checked state is kept.
        assertEquals(List.of("[X] milk 0.0", "[ ] eggs 0.0"), items("Groceries"));
        assertEquals(0, db.fetchClistRecordByTitle("Groceries").getHasPrice().intValue());
    }

    @Test
    public void refusesTextThatIsNoChecklistHasNoTitleOrNoItems() {
        // Three inputs each stop the import with their own toast: no "Checklist:" header, a header
        // with a blank title, and lines without a state marker. None of them stores anything.
        importText("milk\neggs");
        assertEquals("Invalid E-Checklist", ShadowToast.getTextOfLatestToast());
        importText(" Checklist:\n\n[  ]  milk");
        assertEquals("Checklist has no title", ShadowToast.getTextOfLatestToast());
        importText("Groceries Checklist:\n\nmilk\neggs");
        assertEquals("Empty checklist", ShadowToast.getTextOfLatestToast());
        assertEquals(0, db.fetchClistsCount());
    }

    @Test
    public void readsPricesOnlyWhileEveryItemHasOne() {
        // Only tea carries a readable price. jam's [x] is not read as one, and rice's [3] comes
        // after that point.
        importText("Shop Checklist:\n\n[X]  tea  [2.50k]\n[  ]  jam [x]\n[  ]  oats\n[  ]  rice  [3]\n");

        // From the first item without a price on, names are kept whole and prices dropped
        assertEquals(List.of("[X] tea 2500.0", "[ ] jam 0.0", "[ ] oats 0.0", "[ ] rice  [3] 0.0"), items("Shop"));
        assertEquals(0, db.fetchClistRecordByTitle("Shop").getHasPrice().intValue());
    }

    @Test
    public void premiumListsTheProductAndAPurchaseStaysUnpaid() {
        // The product list holds a single entry. Clicking it shows its details with the price, and
        // confirming the purchase here ends in an error toast.
        IAPActivity activity = openFromMenu(R.id.action_premium, IAPActivity.class);
        ListView products = activity.findViewById(R.id.premiumFeatures);
        assertEquals(1, products.getAdapter().getCount());
        assertEquals("Remove ads", products.getAdapter().getItem(0));

        shadowOf(products).performItemClick(0);
        AlertDialog details = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(details).getMessage().toString().contains("Price: $0.99"));
        details.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error purchasing"));
        // After the failed purchase the product is not owned, so a checklist screen still has its
        // ad view.
        assertFalse(HelperFunctions.getPurchaseStatus(app, IAPActivity.PRODUCT_REMOVE_ADS_PERMANENT));
        storeChecklist("Groceries");
        assertNotNull(Robolectric.buildActivity(ChecklistActivity.class, new Intent(app, ChecklistActivity.class)
                .putExtra(TorlavexConstants.CHECKLIST_NAME, "Groceries")).setup().get().findViewById(R.id.adView));
    }

    @Test
    public void anOwnedProductRemovesTheAds() {
        // Marks the product as owned before the premium screen opens. The purchase status is read
        // only after that screen has started.
        IabHelper.OWNED_SKUS.add(IAPActivity.PRODUCT_REMOVE_ADS_PERMANENT);
        openFromMenu(R.id.action_premium, IAPActivity.class);

        assertTrue(HelperFunctions.getPurchaseStatus(app, IAPActivity.PRODUCT_REMOVE_ADS_PERMANENT));
        storeChecklist("Groceries");
        // With the product owned, the checklist screen has no ad view.
        assertNull(Robolectric.buildActivity(ChecklistActivity.class, new Intent(app, ChecklistActivity.class)
                .putExtra(TorlavexConstants.CHECKLIST_NAME, "Groceries")).setup().get().findViewById(R.id.adView));
    }
}
