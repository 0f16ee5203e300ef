/*
 * Shows one checklist, found by the title passed in the launching intent, as a drag-sortable list
 * of items. It also offers dialogs to add, rename, copy, move, share and delete items and to set a
 * reminder. Items live in the database behind DBLogger and are mirrored in cListItems, the list
 * object handed to the adapter. Nearly every change writes to the database first, then refills
 * that list with populateCListItemsFromDB and reorders it with sortChecklistItems, which also
 * notifies the adapter. The checklist row (cListData) and the reminder row (reminderFields) are
 * cached in fields and fetched again before most writes. The reminder dialog fills reminderFields,
 * schedules it through ScheduleClient and flags the checklist. That service is bound in onCreate
 * and unbound in onStop.
 */
package torlavex.checklist;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.material.snackbar.Snackbar;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import torlavex.checklist.database.DBLogger;
import torlavex.checklist.recordfields.ChecklistItem;
import torlavex.checklist.recordfields.ClistFields;
import torlavex.checklist.recordfields.ReminderFields;
import torlavex.checklist.reminder.NotifyService;
import torlavex.checklist.reminder.ScheduleClient;
import torlavex.checklist.sync.CloudSyncManager;
import torlavex.checklist.utility.HelperFunctions;
import torlavex.checklist.utility.TorlavexConstants;
import torlavex.checklist.utility.TorlavexConstants.ReminderPrefType;
import torlavex.checklist.utility.TorlavexConstants.RepeatReminderType;
import torlavex.checklist.utility.TorlavexConstants.SettingsKey;
import torlavex.checklist.utility.TorlavexConstants.ShareOption;

/**
 * Needs the launching intent to carry extras holding the checklist title under CHECKLIST_NAME.
 * Without any extras, onCreate shows a toast, backs out and returns before the database, list or
 * reminder state is set up.
 */
public class ChecklistActivity extends AppCompatActivity {

    /**
     * Static, so its value outlives this activity instance. It mirrors the checklist's hasPrice
     * column and decides whether the price footer, the price menu entries, the price sort choice
     * and the "include price" share prompt are offered.
     */
    public static boolean showBudget = false;
    private String cListTitle;
    private Menu menu;
    private MenuItem reminderMenuItem;
    private AlertDialog reminderDialog = null;
    private Dialog dateTimeDialog = null;

    private Dialog sortDialog;
    private ChecklistAdapter cListAdapter;
    private Dialog cListItemDialog;
    private DBLogger dbLogger;
    private ScheduleClient scheduleClient;
    private CloudSyncManager cloudSyncManager;

    /**
     * Result code for the sign-in flow; onActivityResult only checks it on devices below API 23.
     */
    private final int RC_SIGN_IN = 201;
    private final int APP_OVERLAY_PERMISSION_REQUEST_CODE = 202;

    private DragSortListView lv;
    LinearLayout emptyListView;
    View footerView;

    private List<ChecklistItem> cListItems = new ArrayList<ChecklistItem>();
    /**
     * Stays -1 until onCreate loads the checklist record; onAddItemToChecklist refuses to insert
     * while it is still -1.
     */
    private Integer clistId = -1;
    /**
     * Read from the intent with a default of true, so any launch without the FROM_ALARM extra is
     * treated as coming from an alarm and back navigation restarts MainActivity.
     */
    private boolean isFromAlarm = false;
    /**
     * calendar holds the single reminder time or the start of a repeat; calendarEnd holds the end
     * time used by the Daily repeat type. Both are reset by initReminderDialogFields and replaced
     * by the date-time picker.
     */
    private Calendar calendar = null, calendarEnd = null;
    /**
     * Last validation message of the reminder dialog; cleared before each check and after a
     * reminder is saved.
     */
    String alarmInputError = "";
    /**
     * Cached reminder row for this checklist, or null when none exists. It is loaded in onCreate,
     * reloaded each time the reminder dialog opens, and edited in place by the dialog's controls.
     */
    private ReminderFields reminderFields = null;

    private EditText reminderNoteView = null;
    private Switch repeatCheckBox = null;
    private Spinner reminderPrefSpinner = null;
    private LinearLayout repeatReminderView = null;
    private LinearLayout weekdaysSelector = null;
    private LinearLayout reminderDailyView = null;
    /**
     * Index i stands for the digit i + 1 in the weekdays string that ReminderFields stores; for
     * example, boxes 0 and 2 checked give "13".
     */
    private CheckBox[] weekdaysCheckBox = new CheckBox[7];
    private Spinner reminderToneSpinner = null;
    private Spinner repeatTypeSpinner = null;
    private TextView reminderTimeView = null, reminderTimeEndView = null;
    private TextView reminderTimeToView = null;
    private TextView dailyTypeText = null, dailyFreqText = null;

    private AdView mAdView;
    /**
     * Cached checklist row. Methods that write it usually fetch it again by title first, so the
     * write starts from the stored columns rather than an older copy.
     */
    private ClistFields cListData = null;
    private Snackbar snack = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Picks the layout from the purchase status: the ad layout unless the remove-ads product
        // was bought. displayAdView later returns early when no ad view is found.
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        if (!HelperFunctions.getPurchaseStatus(getApplicationContext(), IAPActivity.PRODUCT_REMOVE_ADS_PERMANENT))
            setContentView(R.layout.activity_checklist);
        else
            setContentView(R.layout.activity_checklist_noads);

        // Stops here when there are no extras at all; the title lookup below would have nothing to
        // read.
        if (getIntent().getExtras() == null) {
            Toast.makeText(getApplicationContext(), "Checklist title empty", Toast.LENGTH_LONG).show();
            onBackPressed();
            return;
        }

        // Created before anything that reads the checklist, because every later step goes through
        // this database helper.
        dbLogger = new DBLogger(getApplicationContext());

        cListTitle = getIntent().getExtras().getString(TorlavexConstants.CHECKLIST_NAME);
        setTitle(cListTitle);
        isFromAlarm = getIntent().getBooleanExtra(TorlavexConstants.FROM_ALARM, true);
        // Loads the checklist row by title; its id becomes clistId, which is the key for all item
        // and reminder queries in this activity.
        cListData = dbLogger.fetchClistRecordByTitle(cListTitle);
        clistId = cListData.getId();
        // Any nonzero hasPrice counts as showing prices, so for example both 1 and 2 turn prices
        // on.
        showBudget = cListData.getHasPrice() != 0;

        // May be null when the checklist never had a reminder; the reminder code tests for null
        // before use.
        reminderFields = dbLogger.fetchReminderRecord(cListData.getId());

        // The service connection is opened here once and closed in onStop.
        scheduleClient = new ScheduleClient(getApplicationContext());
        scheduleClient.doBindService();

        // Shows the up arrow; the android.R.id.home click is routed to onBackPressed in
        // onOptionsItemSelected.
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Loads list view with items
        createListView();

        //Show alarm with notification on locked screen
        showAlarmOnLockedScreen();
    }

    // Show alarm with notification on locked screen
    @TargetApi(Build.VERSION_CODES.O_MR1)
    private void showAlarmOnLockedScreen() {
        try {
            // On API 27 and newer these window calls let the activity appear over the lock screen
            // and wake the display when an alarm opens it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(true);
                setTurnScreenOn(true);
            }
            // On API 26 and newer this asks the system to dismiss the keyguard; any exception is
            // only printed so the activity keeps opening.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                km.requestDismissKeyguard(this, null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Stops alarm sound and vibration
    public void stopVibration() {
        try {
            // Releases the media player held statically by NotifyService and cancels vibration;
            // onResume calls this so that opening the checklist silences a ringing alarm.
            MediaPlayer mp = NotifyService.alarmPlayer;
            if (mp != null)
                mp.release();
            // The vibrator service can be absent on some devices, hence the null check before
            // cancel.
            Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(
                    Context.VIBRATOR_SERVICE);
            if (vibrator != null)
                vibrator.cancel();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the order follows the current sort setting each time the
        // activity becomes visible; the add-item listeners are reattached here as well.
        sortChecklistItems();
        addKeyListenerToAddItemBox();

        //Check IAP status
        if (!HelperFunctions.getPurchaseStatus(getApplicationContext(), IAPActivity.PRODUCT_REMOVE_ADS_PERMANENT))
            displayAdView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_checklist, menu);
        // Exactly one of "show prices" and "hide prices" is visible, and reset is offered only
        // while prices are shown.
        menu.findItem(R.id.action_price_tag).setVisible(!showBudget);
        menu.findItem(R.id.action_hide_price_tag).setVisible(showBudget);
        menu.findItem(R.id.action_reset_price_tag).setVisible(showBudget);
        // Kept so setReminderIcon can switch the icon later; until the menu is built that method
        // does nothing.
        reminderMenuItem = menu.findItem(R.id.action_reminder);
        setReminderIcon();
        // Stored so the price branches of onOptionsItemSelected can update visibility without
        // rebuilding the menu.
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        try {
            // Each handled action returns true, except showing and hiding prices, which fall
            // through to refresh the menu and then call the superclass.
            if (id == android.R.id.home) {
                this.onBackPressed();
                return true;
            } else if (id == R.id.action_reminder) {
                onActionSetReminder();
                return true;
            } else if (id == R.id.action_sort_by) {
                onActionSortBy();
                return true;
            } else if (id == R.id.action_delete_checked) {
                onActionDeleteChecked();
                return true;
            } else if (id == R.id.action_uncheck_all) {
                onUpdateAllCheckBoxes(false);
                return true;
            } else if (id == R.id.action_price_tag) {
                // Turning prices on writes hasPrice = 1 to a freshly fetched row, shows the
                // footer, then reloads and re-sorts so price sorting can take effect.
                showBudget = true;
                cListData = dbLogger.fetchClistRecordByTitle(cListTitle);
                cListData.setHasPrice(1);
                dbLogger.updateChecklistRecord(cListData);
                footerView.setVisibility(View.VISIBLE);
                populateCListItemsFromDB();
                sortChecklistItems();
            } else if (id == R.id.action_hide_price_tag) {
                showBudget = false;
                cListData = dbLogger.fetchClistRecordByTitle(cListTitle);
                cListData.setHasPrice(0);
                dbLogger.updateChecklistRecord(cListData);
                footerView.setVisibility(View.GONE);
                populateCListItemsFromDB();
                sortChecklistItems();
            } else if (id == R.id.action_reset_price_tag) {
                onActionResetPriceTags();
                return true;
            } else if (id == R.id.action_share_checklist) {
                // An empty list only gets a toast; with prices on, the user is first asked whether
                // to include them in the shared text.
                if (cListItems.size() == 0)
                    HelperFunctions.showToast(getApplicationContext(), "Checklist in empty");
                else {
                    // Opening the share dialog
                    if (showBudget)
                        onShareChecklistWithBudget(null, ShareOption.ALL);
                    else
                        onShareChecklist(null, false, ShareOption.ALL);
                }
                return true;
            }

            // Reached after showing or hiding prices, and for ids not handled above.
            menu.findItem(R.id.action_price_tag).setVisible(!showBudget);
            menu.findItem(R.id.action_hide_price_tag).setVisible(showBudget);
            menu.findItem(R.id.action_reset_price_tag).setVisible(showBudget);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Any exception in the branches above is printed and the click still goes to the
        // superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Silences any alarm sound or vibration as soon as the checklist is in front.
        stopVibration();

        //Reload reminder icon state
        setReminderIcon();
        // Paired with the false call in onPause, so the helper can count whether the app is in the
        // foreground.
        HelperFunctions.setAppForegroundCountKey(getApplicationContext(), true);

        // The database is reopened before reloading, because items may have changed while the
        // activity was paused, for example from another screen.
        dbLogger.open();
        populateCListItemsFromDB();
        cListAdapter.notifyDataSetChanged();
        sortChecklistItems();

        // Resume AdView
        if (mAdView != null)
            mAdView.resume();

        //Update reminder whose time has passed
        showSnackBar();
    }

    @Override
    public void onPause() {
        super.onPause();
        HelperFunctions.setAppForegroundCountKey(getApplicationContext(), false);
        // Pause AdView
        if (mAdView != null)
            mAdView.pause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (scheduleClient != null)
            scheduleClient.doUnbindService();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroy AdView
        if (mAdView != null)
            mAdView.destroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed already finishes this activity; when it came from an alarm,
        // MainActivity is then started in a fresh task with the old task cleared, so the user
        // lands on the main screen instead of leaving the app.
        if (isFromAlarm) {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    // Display AdMob ad view
    private void displayAdView() {
        // Returns early when the current layout has no ad view, which is the case for the no-ads
        // layout.
        mAdView = (AdView) findViewById(R.id.adView);
        if (mAdView == null) return;

        AdRequest adRequest = null;
        // Release builds send a plain request; other builds register test devices so those devices
        // receive test ads.
        if (MainActivity.isRelease()) {
            adRequest = new AdRequest.Builder().build();
        } else {
            adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB") // Nexus 6
                    .addTestDevice("ECE8A9A505AFA8B5") // Moto G4
                    .build();
        }
        mAdView.loadAd(adRequest);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On API 23 and newer only the overlay-permission result is handled; the sign-in result is
        // checked only on older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (requestCode == APP_OVERLAY_PERMISSION_REQUEST_CODE) {
                // The settings editor is opened before the permission check so the result can be
                // saved either way.
                SharedPreferences.Editor editor = PreferenceManager
                        .getDefaultSharedPreferences(getBaseContext()).edit();

                // The overlay permission decides whether alarms are allowed. When it is missing,
                // the reminder type spinner falls back to notification only.
                boolean canDraw = Settings.canDrawOverlays(this);
                if (!canDraw) {
                    if (reminderPrefSpinner != null) {
                        reminderPrefSpinner.setSelection(ReminderPrefType.Notification, true);
                        HelperFunctions.showToast(getApplicationContext(), "Insufficient permission to play alarm");
                    }
                }

                // Keeps the in-memory settings and the stored preference in step; commit writes
                // synchronously before returning.
                MainActivity.getSettingsData(getApplicationContext()).setAlarmEnabled(canDraw);
                editor.putBoolean(SettingsKey.ALARM_PREFERENCE_KEY, canDraw);
                editor.commit();

            }
        } else {
            // A failed sign-in shows its status in a toast; a successful one stores the account
            // statically on MainActivity.
            if (requestCode == RC_SIGN_IN) {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                if (result.isSuccess()) {
                    HelperFunctions.showToast(this, "Login success");
                    MainActivity.account = result.getSignInAccount();
                } else {
                    HelperFunctions.showToast(this, "Login failed: " + result.getStatus());
                }
            }
        }
    }

    // Dismisses the reminder once its time has passed
    private void showSnackBar() {
        // Runs from onResume. Only a checklist flagged with an alarm whose reminder time has
        // passed is affected; disableReminder(true) then either clears the flag or moves a
        // repeating reminder on to its next time.
        if (reminderFields != null && cListData.getHasAlarm() == 1
                && System.currentTimeMillis() > reminderFields.getDateTime()) {
            disableReminder(true);
        }
    }

    /**
     * isDismiss true means the reminder time was reached and is being acknowledged; false means
     * the user is turning it off or replacing it. Nothing happens unless the cached row still has
     * hasAlarm == 1. The row is fetched again, changed as below, stamped with the current time and
     * written back, and the menu icon is refreshed.
     */
    private void disableReminder(boolean isDismiss) {
        if (cListData.getHasAlarm() == 1) {
            if (snack != null)
                snack.dismiss();

            cListData = dbLogger.fetchClistRecordByTitle(cListTitle);

            // Without a reminder row, a temporary one is built from the checklist's stored alarm
            // time so the time checks below still work.
            if (reminderFields == null) {
                reminderFields = new ReminderFields();
                reminderFields.setClistId(clistId);
                reminderFields.setDateTime(cListData.getAlarmTime());
            }

            // The notification and badge count is lowered only for a reminder whose time has
            // passed, since only that one has fired.
            if (System.currentTimeMillis() > reminderFields.getDateTime())
                HelperFunctions.decrementNotifyAndBadgeCount(getApplicationContext(), reminderFields.getReminderId());

            // A non-repeating dismiss or any disable clears the alarm flag, and the stored alarm
            // time becomes -1 only when already past. The scheduled alarm is cancelled only on
            // disable, because a dismissed one has already fired.
            if (!isDismiss || (isDismiss && !reminderFields.isRepeat())) {
                cListData.setHasAlarm(0);
                if (System.currentTimeMillis() > reminderFields.getDateTime())
                    cListData.setAlarmTime(-1L);
                if (!isDismiss)
                    scheduleClient.cancelAlarmForNotification(reminderFields, cListTitle);
            } else if (isDismiss && reminderFields.isRepeat()) {
                // Set next notification alarm for repetitive reminder
                if (System.currentTimeMillis() > reminderFields.getDateTime()) {
                    // For a repeating reminder past its time, the next occurrence is written to
                    // both the reminder row and the checklist row, keeping the alarm flag set. For
                    // example, a weekly reminder due yesterday moves to its next selected weekday.
                    long nextDateTime = HelperFunctions.getNextRepeatDateTime(reminderFields);
                    if (nextDateTime > -1) {
                        reminderFields.setDateTime(nextDateTime);
                        dbLogger.updateReminderRecord(reminderFields);
                        cListData.setAlarmTime(nextDateTime);
                    } else {
                        // When no next occurrence can be found, the method calls itself in disable
                        // mode, which clears the flag and cancels the alarm, and then returns so
                        // the row is not written twice.
                        disableReminder(false);
                        return;
                    }
                }
            }

            // Also reached after a dismiss whose repeating reminder is not yet past, which only
            // refreshes the update time.
            cListData.setUpdateTime(System.currentTimeMillis());
            dbLogger.updateChecklistRecord(cListData);
            setReminderIcon();
        }
    }

    /**
     * Needs both the menu item and the checklist row; before onCreateOptionsMenu runs this does
     * nothing. The icon shows alarm-off when hasAlarm is 0, otherwise the alarm icon.
     */
    private void setReminderIcon() {
        if (reminderMenuItem != null && cListData != null) {
            if (cListData.getHasAlarm() == 0)
                reminderMenuItem.setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_alarm_off_white_24dp));
            else
                reminderMenuItem.setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_alarm));
        }
    }

    // Drag and sort fields
    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // A drop at its starting position changes nothing and skips all database writes.
            if (from != to) {
                // The item is taken out of the backing list directly and inserted at the target
                // through the adapter, so the order of cListItems is the new on-screen order.
                ChecklistItem item = cListAdapter.getItem(from);
                cListItems.remove(item);
                cListAdapter.insert(item, to);

                // Every item's stored position is rewritten to its new index. For example,
                // dragging the first of A, B, C to the end gives B=0, C=1, A=2. indexOf makes this
                // quadratic in the item count.
                for (ChecklistItem rec : cListItems) {
                    dbLogger.updateItemPos(rec, cListItems.indexOf(rec));
                }

                cListAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Called only when the list view performs a remove gesture; the controller below turns removal
     * off.
     */
    private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
        @Override
        public void remove(int which) {
            // refers the item at the 'which' position and removes it from adapter
            cListAdapter.remove(cListAdapter.getItem(which));
        }
    };

    /**
     * Builds the list view once from onCreate: loads items, creates the adapter over cListItems,
     * adds the price footer, wires drag sorting, and installs click and multi-select handling.
     */
    public void createListView() {
        lv = (DragSortListView) findViewById(R.id.clistItemsView);
        populateCListItemsFromDB();

        // The adapter gets the same list object that populateCListItemsFromDB clears and refills,
        // together with the database helper and the list view.
        cListAdapter = new ChecklistAdapter(getApplicationContext(), R.layout.checklist_element, cListItems, dbLogger, lv, cloudSyncManager);
        // Screen density is handed to the adapter for its own pixel calculations.
        cListAdapter.density = getResources().getDisplayMetrics().density;

        // Setting footer
        footerView = getLayoutInflater().inflate(R.layout.item_lv_footer, null);
        // The footer is added only if none exists, so calling this method again does not stack
        // footers. It also goes in before setAdapter, which older ListView versions require.
        if (lv.getFooterViewsCount() == 0)
            lv.addFooterView(footerView, null, false);
        lv.setAdapter(cListAdapter);

        lv.setRemoveListener(onRemove);
        lv.setDropListener(onDrop);

        // Drags start on touch-down on the handle view in each row; sorting is on and removal by
        // gesture is off.
        DragSortController controller = new DragSortController(lv);
        controller.setDragHandleId(R.id.imageView2);
        controller.setRemoveEnabled(false);
        controller.setSortEnabled(true);
        controller.setDragInitMode(DragSortController.ON_DOWN);

        controller.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.itemActivatedColor));

        // The controller serves both as the floating-view provider during a drag and as the touch
        // listener that starts the drag.
        lv.setFloatViewManager(controller);
        lv.setOnTouchListener(controller);

        // Found after the footer is set up so setEmptyViewVisibility can toggle both the empty
        // view and the footer.
        emptyListView = (LinearLayout) findViewById(R.id.empty_list_view);
        setEmptyViewVisibility();

        // Read once when the list is built, so a later change of currency in settings shows only
        // after the activity is recreated.
        final String currencySymbol = HelperFunctions.getCurrencySymbol(getApplicationContext());

        // Display Total Price and Total Number of Items
        cListAdapter.totalPriceCurrencyView = (TextView) footerView.findViewById(R.id.totalPriceSymbol);
        // The adapter keeps these footer views, so it can update the totals itself.
        cListAdapter.totalPriceCurrencyView.setText(currencySymbol);
        cListAdapter.totalPriceTextView = (TextView) footerView.findViewById(R.id.totalPriceView);
        cListAdapter.totalItemsTextView = (TextView) footerView.findViewById(R.id.totalItemsView);
        // Tapping the total opens a summary built from database totals rather than from the
        // visible rows.
        cListAdapter.totalPriceTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Displays price details
                    final AlertDialog.Builder builder = new AlertDialog.Builder(ChecklistActivity.this);
                    builder.setTitle("Price details:");

                    // The unchecked figure is the difference of the two totals. For example, total
                    // 12.50 and checked 5.00 give unchecked 7.50.
                    Float totalPrice = dbLogger.fetchItemsTotalPrice(clistId);
                    Float totalCheckedPrice = dbLogger.fetchCheckedItemsTotalPrice(clistId);
                    String details = "Total: " + currencySymbol
                            + String.format("%.2f", totalPrice)
                            + " (" + cListItems.size() + " items)\n\n";

                    // Amounts are formatted with two decimals after the currency symbol; the item
                    // count comes from the in-memory list.
                    details += "Checked: " + currencySymbol
                            + String.format("%.2f", totalCheckedPrice) + "\n";
                    details += "Unchecked: " + currencySymbol
                            + String.format("%.2f", totalPrice - totalCheckedPrice);

                    builder.setMessage(details);
                    builder.setPositiveButton("Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int id) {
                                }
                            });
                    cListItemDialog = builder.create();
                    cListItemDialog.show();

                    sortChecklistItems();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // A tap anywhere on a row toggles that item through onCheckBoxClick, which reads the row's
        // own views.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    final int position, long id) {
                onCheckBoxClick(view);
            }
        });
        // Modal multiple choice: a long press starts the contextual action bar, and further taps
        // select rows instead of toggling them.
        lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        lv.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position,
                                                  long id, boolean checked) {
                // Update the title in the CAB and toggle the item's selection
                mode.invalidate();
                // The title shows how many rows are selected; invalidate makes onPrepareActionMode
                // run again so rename can be shown or hidden.
                mode.setTitle(lv.getCheckedItemCount() + " Selected");
                // The adapter keeps its own selection map, which delete, copy, move, share and
                // rename read through getSelectedIds.
                cListAdapter.toggleSelection(position);
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Respond to clicks on the actions in the CAB
                if (item.getItemId() == R.id.action_delete_selected) {
                    // Deletion asks for confirmation first; the dialog's buttons finish the action
                    // mode.
                    deleteItem(mode, item);
                    updateChecklistTime();
                    return true;
                } else if (item.getItemId() == R.id.action_rename_selected) {
                    // keyAt(0) is the first selected position; rename is only offered while
                    // exactly one row is selected.
                    renameItem(cListAdapter.getSelectedIds().keyAt(0));
                    updateChecklistTime();
                    mode.finish();
                    return true;
                } else if (item.getItemId() == R.id.action_copy) {
                    copyItem(mode, item);
                    return true;
                } else if (item.getItemId() == R.id.action_move) {
                    moveItem(mode, item);
                    updateChecklistTime();
                    return true;
                } else if (item.getItemId() == R.id.action_share) {
                    // Sharing from the action bar includes only the selected rows.
                    shareItems(mode, ShareOption.SELECTED);
                    return true;
                }
                return false;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Inflate the menu for the CAB
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.menu_items_list_view, menu);
                return true;
            }

            // Ending the action mode, including through mode.finish in the actions, clears the
            // adapter's selection, so every action must read the selection before finishing.
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Clear the selection when the CAB is removed
                cListAdapter.removeSelection();
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Rename is offered only for a single selected item
                if (lv.getCheckedItemCount() == 1) {
                    // With one row selected, rename is shown; with several it is hidden; with
                    // none, returning false leaves the menu unchanged.
                    menu.findItem(R.id.action_rename_selected).setVisible(true);
                    return true;
                } else if (lv.getCheckedItemCount() > 1) {
                    menu.findItem(R.id.action_rename_selected).setVisible(false);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Opens an edit dialog prefilled with the name at the given adapter position. On confirm it
     * validates the new name and reopens itself on a blank or taken name. Otherwise it updates the
     * database row found by the old name, then the in-memory item, then re-sorts.
     */
    public boolean renameItem(final int position) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Get the layout inflater
        LayoutInflater inflater = getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(inflater.inflate(R.layout.checklist_item_dialog, null))
                // Add action buttons
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // cListItemDialog holds this rename dialog at click time, because it was
                        // assigned just before show.
                        EditText editText = (EditText) cListItemDialog
                                .findViewById(R.id.cLisItemText);
                        // The old name is read before any change, because the database row is
                        // looked up and updated by it.
                        String oldTitle = cListItems.get(position).getItemName();

                        if (editText != null) {
                            String newTitle = editText.getText().toString();
                            String toastMsg = "";
                            // Only spaces are removed for the blank check; for example "   "
                            // counts as empty while a name made of tabs does not.
                            if (newTitle.replace(" ", "").length() == 0) {
                                toastMsg = "Please enter item name";
                                renameItem(position);
                            } else if (checkIfItemNameExists(newTitle)) {
                                // The dialog is opened again, keeping the position, so the user
                                // can retry.
                                toastMsg = "This item already exists \nTry another name";
                                renameItem(position);
                            } else {
                                // The database row is fetched by checklist id and old name,
                                // renamed, and saved with the old name as the key of the row to
                                // update.
                                ChecklistItem checklistItem = dbLogger.fetchItemRecord(clistId, oldTitle);
                                checklistItem.setItemName(newTitle);
                                dbLogger.updateItemRecord(checklistItem, oldTitle);
                                // The in-memory item is renamed too, so the re-sort sees the new
                                // name without a reload.
                                cListItems.get(position).setItemName(newTitle);
                                sortChecklistItems();
                                toastMsg = "Item renamed";
                                updateChecklistTime();
                            }

                            Toast toast = Toast.makeText(getApplicationContext(),
                                    toastMsg, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
                            toast.show();
                        }
                    }
                })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancel only asks for the keyboard to hide; the dialog closes by
                                // itself.
                                cListItemDialog
                                        .getWindow()
                                        .setSoftInputMode(
                                                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                            }
                        });
        // The soft input mode is set before show so the keyboard opens with the dialog.
        cListItemDialog = builder.create();
        cListItemDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        cListItemDialog.show();

        // Autofill the edit-text
        EditText titleEditView = (EditText) cListItemDialog
                .findViewById(R.id.cLisItemText);
        // Views of an AlertDialog exist only after show, hence the lookup here. The cursor is
        // placed at the end of the current name.
        if (titleEditView != null) {
            titleEditView.setText(cListItems.get(position).getItemName());
            titleEditView.setSelection(cListItems.get(position).getItemName()
                    .length());
        }

        return true;
    }

    /**
     * Asks whether to include prices; both answers lead to onShareChecklist with the same action
     * mode and share option.
     */
    private void onShareChecklistWithBudget(final ActionMode mode, final int shareOption) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Set the dialog title
        builder.setTitle("Include Price");
        builder.setMessage("This will include price tags in shared checklist");
        // Add the buttons
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                onShareChecklist(mode, true, shareOption);
            }
        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                onShareChecklist(mode, false, shareOption);
            }
        });

        // Create the AlertDialog
        cListItemDialog = builder.create();
        cListItemDialog.show();
    }

    /**
     * Builds a plain-text message: a title line, then one line per item with "[X]" for checked or
     * "[  ]" for unchecked, optionally followed by the price in brackets. It then opens the system
     * share chooser. Any failure only shows a toast.
     */
    private void onShareChecklist(ActionMode mode, boolean sharePrice, final int shareOption) {
        try {
            Intent i = new Intent(android.content.Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(android.content.Intent.EXTRA_SUBJECT, "'" + cListTitle + "' Checklist");
            // The subject extra quotes the title, while the body starts with the bare title
            // followed by " Checklist:" and a blank line.
            String sAux = cListTitle;
            sAux = sAux + " Checklist:" + "\n\n";
            // Only the selected items
            if (shareOption == ShareOption.SELECTED) {
                // Selected rows come from the adapter's selection map; keys are adapter positions
                // and only entries whose value is true are shared.
                SparseBooleanArray selected = cListAdapter.getSelectedIds();
                for (int I = 0; I < selected.size(); I++) {
                    if (selected.valueAt(I)) {
                        ChecklistItem item = cListAdapter.getItem(selected.keyAt(I));
                        // For example, a checked item "Milk" priced at 2 becomes a line "[X]
                        // Milk" plus the formatted price in brackets.
                        sAux = sAux + (item.getStatus() ? "[X]  " : "[  ]  ") + item.getItemName();

                        // Include price tag
                        if (sharePrice)
                            sAux += "  [" + HelperFunctions.formatPriceFToS(item.getItemPrice()) + "]";
                        sAux = sAux + "\n";
                    }
                }
            } else {
                for (ChecklistItem item : cListItems) {
                    if (shareOption == ShareOption.CHECKED && item.getStatus())
                        sAux += "[X]  " + item.getItemName();
                    else if (shareOption == ShareOption.UNCHECKED && item.getStatus())
                        sAux += "[  ]  " + item.getItemName();
                    else
                        sAux += (item.getStatus() ? "[X]  " : "[  ]  ") + item.getItemName();
                    if (sharePrice)
                        sAux += "  [" + HelperFunctions.formatPriceFToS(item.getItemPrice()) + "]";
                    sAux += "\n";
                }
            }

            // A fixed footer line is added after two blank lines.
            sAux += "\n\n" + "Sent using 'E-Checklist' \n";

            // The action mode is finished only after the text is built, because finishing clears
            // the selection read above.
            if (mode != null)
                mode.finish();

            i.putExtra(android.content.Intent.EXTRA_TEXT, sAux);
            startActivity(Intent.createChooser(i, "Share via"));

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(),
                    "Error in sending checklist", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Confirms, then removes each selected item through the adapter and reloads the list. Cancel
     * also ends the action mode.
     */
    public boolean deleteItem(final ActionMode mode, MenuItem item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Set the dialog title
        builder.setTitle("Delete items");
        builder.setMessage("Selected items will be deleted");
        // Add the buttons
        builder.setPositiveButton("Delete",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        SparseBooleanArray selected = cListAdapter.getSelectedIds();
                        // Walks the selection from the highest position down, so each removal
                        // cannot shift the positions still to be handled. For example, with A, B,
                        // C, D and positions 1 and 3 selected, D goes first and then B; in
                        // ascending order, position 3 would no longer exist after B was removed.
                        for (int I = (selected.size() - 1); I >= 0; I--) {
                            if (selected.valueAt(I)) {
                                ChecklistItem selectedItem = cListAdapter.getItem(selected.keyAt(I));
                                // The database id is looked up and set on the item before it is
                                // handed to the adapter's remove.
                                int itemId = dbLogger.fetchItemId(selectedItem);
                                selectedItem.setItemId(itemId);
                                cListAdapter.remove(selectedItem);
                            }
                        }
                        // The list is then reloaded from the database and re-sorted, so the
                        // display reflects the stored state.
                        setEmptyViewVisibility();
                        populateCListItemsFromDB();
                        sortChecklistItems();
                        mode.finish();
                    }
                }).setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User canceled the dialog
                        mode.finish();
                    }
                });

        // Create the AlertDialog
        cListItemDialog = builder.create();
        cListItemDialog.show();
        return true;
    }

    /**
     * Lists every other checklist; on a pick, inserts each selected item into the chosen one
     * unless an item with the same trimmed, case-insensitive name is already there. The current
     * list is left as it is.
     */
    public boolean copyItem(final ActionMode mode, MenuItem item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Set the dialog title
        builder.setTitle("Copy item(s) to:");
        final List<String> clistTitles = new ArrayList<String>();
        dbLogger.fetchAllClistTitles(clistTitles);
        // The current title is removed so an item cannot be copied into its own checklist.
        clistTitles.remove(cListTitle);

        final CharSequence[] cs = clistTitles
                .toArray(new CharSequence[clistTitles.size()]);

        builder.setItems(cs, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                // Both the id and the target's existing names are fetched before the -1 check; a
                // -1 id means the title was not found.
                int copy_to_id = dbLogger.fetchClistIdFromTitle(clistTitles.get(item));
                List<String> itemsList = new ArrayList<String>();
                dbLogger.fetchAllItemsName(copy_to_id, itemsList);

                if (-1 == copy_to_id) {
                    Toast.makeText(getApplicationContext(),
                            "Error in copy", Toast.LENGTH_LONG)
                            .show();

                } else {
                    SparseBooleanArray selected = cListAdapter.getSelectedIds();
                    boolean isPresent = false;
                    // isPresent is reset for every selected entry, so one duplicate does not block
                    // the items after it.
                    for (int I = 0; I < selected.size(); I++) {
                        isPresent = false;
                        if (selected.valueAt(I)) {
                            ChecklistItem selectedItem = cListAdapter.getItem(selected.keyAt(I));
                            // Points the item object at the target checklist before inserting; the
                            // list is reloaded afterwards, which replaces these in-memory objects.
                            selectedItem.setId(dbLogger.fetchClistIdFromTitle(clistTitles.get(item)));
                            // For example, "Milk " and "milk" count as the same name here, so that
                            // item is skipped.
                            for (String itemName : itemsList) {
                                if (itemName.trim().equalsIgnoreCase(
                                        selectedItem.getItemName().trim())) {
                                    isPresent = true;
                                    break;
                                }
                            }

                            if (!isPresent)
                                dbLogger.insertItemRecord(selectedItem);
                        }
                    }

                    Toast.makeText(getApplicationContext(),
                            "Items copied to " + clistTitles.get(item), Toast.LENGTH_LONG)
                            .show();
                    // Finishing the action mode clears the selection; the reload then restores the
                    // rows from the database.
                    mode.finish();
                    populateCListItemsFromDB();
                    sortChecklistItems();
                }
            }
        });

        // Create the AlertDialog
        cListItemDialog = builder.create();
        cListItemDialog.show();
        return true;
    }

    /**
     * Like copying, but each item is duplicated with the copy constructor, so the adapter's own
     * objects are untouched while being inserted. Afterwards every selected item is removed from
     * this checklist.
     */
    public boolean moveItem(final ActionMode mode, MenuItem item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Set the dialog title
        builder.setTitle("Move item(s) to:");
        final List<String> clistTitles = new ArrayList<String>();
        dbLogger.fetchAllClistTitles(clistTitles);
        clistTitles.remove(cListTitle);

        final CharSequence[] cs = clistTitles
                .toArray(new CharSequence[clistTitles.size()]);

        builder.setItems(cs, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                // A target title that cannot be resolved gives -1 and only an error toast.
                int copy_to_id = dbLogger.fetchClistIdFromTitle(clistTitles.get(item));
                List<String> itemsNameCopyToList = new ArrayList<String>();
                dbLogger.fetchAllItemsName(copy_to_id, itemsNameCopyToList);

                if (-1 == copy_to_id) {
                    Toast.makeText(getApplicationContext(),
                            "Error in move", Toast.LENGTH_LONG)
                            .show();

                } else {

                    // The selection is read once, and the same map drives both the insert loop and
                    // the removal loop below.
                    SparseBooleanArray selected = cListAdapter.getSelectedIds();
                    List<ChecklistItem> itemsCurrentList = new ArrayList<ChecklistItem>();
                    dbLogger.fetchAllItemsRecords(clistId, itemsCurrentList);

                    boolean isPresent = false;
                    for (int I = 0; I < selected.size(); I++) {
                        isPresent = false;
                        if (selected.valueAt(I)) {
                            int pos = selected.keyAt(I);

                            // The copy carries the target checklist id, so the insert lands in the
                            // other checklist.
                            ChecklistItem selectedItem = new ChecklistItem(cListAdapter.getItem(pos));
                            selectedItem.setId(copy_to_id);

                            // Same trimmed, case-insensitive name check as in copying; an item
                            // already present in the target is not inserted.
                            for (String itemName : itemsNameCopyToList) {
                                if (itemName.trim().equalsIgnoreCase(
                                        selectedItem.getItemName().trim())) {
                                    isPresent = true;
                                    break;
                                }
                            }

                            if (!isPresent)
                                dbLogger.insertItemRecord(selectedItem);
                        }
                    }

                    // Removal runs from the highest position down, as in deleting, and covers
                    // every selected item, including ones not inserted because the target already
                    // had that name.
                    for (int N = (selected.size() - 1); N >= 0; N--) {
                        if (selected.valueAt(N)) {
                            ChecklistItem selectedItem = cListAdapter.getItem(selected.keyAt(N));
                            cListAdapter.remove(selectedItem);
                        }
                    }
                    // The empty view is updated right after removal, before the reload below.
                    setEmptyViewVisibility();
                    Toast.makeText(getApplicationContext(),
                            "Items moved to " + clistTitles.get(item), Toast.LENGTH_LONG)
                            .show();
                    mode.finish();
                    populateCListItemsFromDB();
                    sortChecklistItems();
                }
            }
        });

        // Create the AlertDialog
        cListItemDialog = builder.create();
        cListItemDialog.show();
        return true;
    }

    /**
     * Sends selected-row sharing through the price prompt when prices are shown, otherwise
     * straight to the text builder without prices.
     */
    public void shareItems(final ActionMode mode, int shareOption) {
        // Opening the share dialog
        if (showBudget)
            onShareChecklistWithBudget(mode, shareOption);
        else
            onShareChecklist(mode, false, shareOption);
    }

    /**
     * Confirms, then clears every price of this checklist in the database and reloads. The extra
     * notify after sorting repeats the one inside sortChecklistItems.
     */
    public boolean onActionResetPriceTags() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Set the dialog title
        builder.setTitle("Reset price");
        builder.setMessage("This will clear all price tags");
        // Add the buttons
        builder.setPositiveButton("Reset",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dbLogger.resetItemsPrice(clistId);
                        populateCListItemsFromDB();
                        sortChecklistItems();
                        cListAdapter.notifyDataSetChanged();
                    }
                }).setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User canceled the dialog
                        // Do nothing
                        return;
                    }
                });

        // Create the AlertDialog
        cListItemDialog = builder.create();
        cListItemDialog.show();
        return true;
    }

    /**
     * Called from onStart on each start; setting the listeners again replaces the earlier ones
     * rather than adding more.
     */
    private void addKeyListenerToAddItemBox() {
        EditText editText = (EditText) findViewById(R.id.autoCompleteTextView);

        // On a tap in the add box, scrolling to the last row is posted 750 ms later; the list is
        // re-sorted right away.
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lv != null) {
                    lv.postDelayed(new Runnable() {
                        public void run() {
                            lv.setSelection(cListAdapter.getCount());
                        }
                    }, 750);
                    sortChecklistItems();
                }
            }
        });

        // Enter adds the item, and only on ACTION_DOWN, so one key press adds once. Returning true
        // consumes the key, so no newline reaches the box.
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Perform action on Enter key press
                    onAddItemToChecklist(v);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Scrolls to the last item.
     */
    public boolean onAddItemBoxClick(View view) {
        lv.smoothScrollToPosition(cListItems.size() - 1);
        return true;
    }

    // Adding item to the checklist
    public boolean onAddItemToChecklist(View view) {
        // loads the user's input from the EditText and stores it in name
        EditText editText = (EditText) findViewById(R.id.autoCompleteTextView);

        // Stays empty when the item is added; any message set below is shown as a centred toast.
        String toastMsg = "";
        if (editText != null) {
            String name = editText.getText().toString();

            // Verify if the item name is valid
            if (name.replace(" ", "").length() == 0) {
                // Only spaces are stripped for this check, the same rule as in renaming.
                toastMsg = "Please enter item name";
            } else if (checkIfItemNameExists(name)) {
                // checkIfItemNameExists looks the name up trimmed, while the item is stored as
                // typed. For example, "Milk " is rejected when "Milk" exists.
                toastMsg = "This item already exists" + "\n Try another name";
            } else {
                ChecklistItem checklistItem = new ChecklistItem();
                checklistItem.setItemName(name);

                // Verify if the clistId exists
                if (clistId == -1) {
                    // Reached only when the checklist record was never loaded.
                    toastMsg = "Error in adding item";
                } else {
                    checklistItem.setId(clistId);
                    // The insert uses only the name and the checklist id; the reload then brings
                    // back the stored row with its database values.
                    dbLogger.insertItemRecord(checklistItem);
                    populateCListItemsFromDB();

                    // The list is non-empty after a successful insert, so the empty placeholder is
                    // hidden right away.
                    if (cListItems.size() > 0)
                        emptyListView.setVisibility(View.GONE);

                    sortChecklistItems();
                    lv.smoothScrollToPosition(cListItems.size() - 1);
                    updateChecklistTime();
                }
            }

            if (toastMsg.length() > 0) {
                Toast toast = Toast.makeText(getApplicationContext(), toastMsg,
                        Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
                toast.show();
            }
            // The box is cleared in every case, including after a rejected name.
            editText.setText("");
        }
        return true;
    }

    // Check if the new item already exists
    private boolean checkIfItemNameExists(String name) {

        // A null name is reported as existing, so callers reject it just like a duplicate.
        if (name == null)
            return true;

        // An item counts as existing when the database returns a row for this checklist and the
        // trimmed name.
        ChecklistItem item = dbLogger.fetchItemRecord(clistId, name.trim());
        if (item == null)
            return false;
        return true;
    }

    /**
     * Receives the tapped row view, not the checkbox. The item is found again in the database by
     * the name shown in the row, which works because add and rename keep names unique within a
     * checklist.
     */
    public boolean onCheckBoxClick(View view) {
        // A missing text view gives a "failed" toast and false; a missing checkbox returns true
        // without changes.
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
        TextView editText = (TextView) view.findViewById(R.id.checklistElementTextView);

        if (editText == null) {
            Toast.makeText(getApplicationContext(), "Failed to store status", Toast.LENGTH_LONG)
                    .show();
            return false;
        } else {
            if (checkBox != null) {
                String name = editText.getText().toString();
                ChecklistItem item = dbLogger.fetchItemRecord(clistId, name);
                // The new status is the opposite of what the checkbox shows now; the box is not
                // flipped here but redrawn from the database after the reload below.
                item.setStatus(!checkBox.isChecked());
                dbLogger.updateItemRecord(item, item.getItemName());
                populateCListItemsFromDB();
                sortChecklistItems();
                updateChecklistTime();
            }
        }
        return true;
    }

    /**
     * Confirms, then deletes every checked item of this checklist in the database, reloads,
     * re-sorts and stamps the checklist's update time.
     */
    public boolean onActionDeleteChecked() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Set the dialog title
        builder.setTitle("Delete checked items");
        builder.setMessage("All checked items will be deleted");
        // Add the buttons
        builder.setPositiveButton("Delete",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dbLogger.deleteAllCheckedItemsRecord(clistId);
                        populateCListItemsFromDB();
                        sortChecklistItems();
                        updateChecklistTime();
                    }
                }).setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        // Create the AlertDialog
        cListItemDialog = builder.create();
        cListItemDialog.show();
        return true;
    }

    /**
     * Orders the adapter by the checklist's sortBy code: 10 defers to the app settings, -1 uses
     * the stored manual positions, 0 sorts by name, 1 by status and 2 by price. Any other code
     * leaves the order unchanged. It always ends by notifying the adapter.
     */
    public boolean sortChecklistItems() {

        // Sort option 10: default to the global settings
        if (cListData.getSortBy() == 10) {
            // Under code 10 the settings keep separate choices for lists with and without prices;
            // which one applies follows showBudget.
            String sortOption;
            if (showBudget)
                sortOption = MainActivity.getSettingsData(getApplicationContext()).getSortItemsBy();
            else
                sortOption = MainActivity.getSettingsData(getApplicationContext()).getSortItemsNoPriceBy();

            // The "do not sort" setting enables dragging and shows the manual order; the other
            // setting values do not change the drag state.
            if (sortOption.equals(TorlavexConstants.SortItemsBy.DO_NOT_SORT)) {
                lv.setDragEnabled(true);

                // getPos returns an object compared with compareTo, so items with equal positions
                // keep their relative order as the sort leaves them.
                cListAdapter.sort(new Comparator<ChecklistItem>() {
                    @Override
                    public int compare(ChecklistItem arg0, ChecklistItem arg1) {
                        return (arg0.getPos().compareTo(arg1.getPos()));
                    }
                });
            } else if (sortOption.equals(TorlavexConstants.SortItemsBy.NAME)) {
                // Sort items according to name
                cListAdapter.sort(new Comparator<ChecklistItem>() {
                    @Override
                    public int compare(ChecklistItem arg0, ChecklistItem arg1) {
                        return (arg0.getItemName().toLowerCase().compareTo(arg1
                                .getItemName().toLowerCase()));
                    }
                });
            } else if (sortOption.equals(TorlavexConstants.SortItemsBy.STATUS)) {
                // Sort items with status
                cListAdapter.sort(new Comparator<ChecklistItem>() {
                    @Override
                    public int compare(ChecklistItem arg0, ChecklistItem arg1) {
                        // Boolean ordering puts false before true, so unchecked items come first.
                        return Boolean.valueOf(arg0.getStatus()).compareTo(Boolean.valueOf(arg1.getStatus()));
                    }
                });
            } else if (sortOption.equals(TorlavexConstants.SortItemsBy.PRICE) && showBudget) {
                // Sort items according to price
                cListAdapter.sort(new Comparator<ChecklistItem>() {
                    @Override
                    public int compare(ChecklistItem arg0, ChecklistItem arg1) {
                        // The price choice from settings applies only while prices are shown;
                        // otherwise the current order is kept.
                        return (arg0.getItemPrice().compareTo(arg1.getItemPrice()));
                    }
                });
            }
        } else if (cListData.getSortBy() == -1) {

            // Sort items by their manual position
            cListAdapter.sort(new Comparator<ChecklistItem>() {
                @Override
                public int compare(ChecklistItem arg0, ChecklistItem arg1) {
                    // Uses each item's stored pos, the same values the drop listener and
                    // updateSortOption write.
                    return (arg0.getPos().compareTo(arg1.getPos()));
                }
            });
        } else if (cListData.getSortBy() == 0) {

            // Sort items according to name
            cListAdapter.sort(new Comparator<ChecklistItem>() {
                @Override
                public int compare(ChecklistItem arg0, ChecklistItem arg1) {
                    return (arg0.getItemName().toLowerCase().compareTo(arg1.getItemName().toLowerCase()));
                }
            });
        } else if (cListData.getSortBy() == 1) {

            // Sort items with status
            cListAdapter.sort(new Comparator<ChecklistItem>() {
                @Override
                public int compare(ChecklistItem arg0, ChecklistItem arg1) {
                    // Same status order as above: unchecked first, then checked.
                    return Boolean.valueOf(arg0.getStatus()).compareTo(Boolean.valueOf(arg1.getStatus()));
                }
            });
        } else if (cListData.getSortBy() == 2) {

            // Sort items according to price
            cListAdapter.sort(new Comparator<ChecklistItem>() {
                @Override
                public int compare(ChecklistItem arg0, ChecklistItem arg1) {
                    return (arg0.getItemPrice().compareTo(arg1.getItemPrice()));
                }
            });
        }

        // Runs for every code, so callers can rely on this method to refresh the list.
        cListAdapter.notifyDataSetChanged();
        return true;
    }

    /**
     * Fetches the checklist row again and saves it with the current time as its update time.
     */
    public void updateChecklistTime() {
        cListData = dbLogger.fetchClistRecordByTitle(cListTitle);
        Long updateTime = new Date().getTime();
        cListData.setUpdateTime(updateTime);
        dbLogger.updateChecklistRecord(cListData);
    }

    /**
     * Builds and shows the reminder dialog. Its positive button is given a new click handler after
     * show so the dialog stays open when validation fails. initReminderDialogFields then fills the
     * controls.
     */
    public boolean onActionSetReminder() {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Button labels depend on whether an alarm is active: Enable or Close for none, Update or
        // Disable for an active one.
        String setAlarmTag = "Enable", removeAlarmTag = "Close";
        if (cListData.getHasAlarm() == 1) {
            setAlarmTag = "Update";
            removeAlarmTag = "Disable";
        }

        // Get the layout inflater
        LayoutInflater inflater = getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(inflater.inflate(R.layout.checklist_reminder_dialog, null))
                // Add action buttons
                .setPositiveButton(setAlarmTag,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                .setNegativeButton(removeAlarmTag, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancels only when a reminder row is cached; the "disabled" toast appears
                        // only if an alarm was active.
                        if (reminderFields != null) {
                            if (cListData.getHasAlarm() == 1)
                                HelperFunctions.showToast(getApplicationContext(), "Reminder disabled");
                            alarmInputError = "";
                            disableReminder(false);
                        }
                    }
                });
        // The builder's own positive listener does nothing; the real one is attached below.
        reminderDialog = builder.create();
        reminderDialog.show();
        // A listener set on the button after show replaces the dialog's default handling, so the
        // dialog closes only through the explicit dismiss at the end of this handler.
        reminderDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The error view is hidden at the start of every attempt, so only the message of
                // the current attempt is shown.
                TextView errorView = (TextView) reminderDialog.findViewById(R.id.reminderErrorText);
                try {
                    errorView.setVisibility(View.GONE);
                    alarmInputError = "";

                    // A one-time reminder must lie in the future; a repeating one may start in the
                    // past because its next occurrence is computed below.
                    if (reminderFields != null && !reminderFields.isRepeat() && calendar.getTime().before(new Date())) {
                        alarmInputError = "Time is in past";
                        errorView.setVisibility(View.VISIBLE);
                        errorView.setText(alarmInputError);
                        return;
                    }

                    // A repeat of type 0 uses hours with a start and an end time, so the end must
                    // not come before the start.
                    if (reminderFields.isRepeat() && reminderFields.getRepeatType() == RepeatReminderType.Daily && calendarEnd.getTime().before(calendar.getTime())) {
                        // Example: start 18:00 and end 09:00 on the same day fails here and leaves
                        // the dialog open.
                        alarmInputError = "End time is before start time";
                        errorView.setVisibility(View.VISIBLE);
                        errorView.setText(alarmInputError);
                        return;
                    }

                    // Any existing alarm is turned off and its schedule cancelled first, so the
                    // new settings replace it.
                    disableReminder(false);
                    // The row may not exist yet; it is created from the checklist's alarm time and
                    // reloaded once to obtain its database id.
                    if (reminderFields == null)
                        reminderFields = new ReminderFields();

                    // The date set here is used only if the row has to be inserted just below;
                    // later it is replaced from the picked calendar.
                    reminderFields.setClistId(clistId);
                    reminderFields.setDateTime(cListData.getAlarmTime());
                    // Reading the row back after insert gives the reminder id that later updates
                    // and cancellations use.
                    if (dbLogger.fetchReminderRecord(clistId) == null) {
                        dbLogger.insertReminderRecord(reminderFields);
                        reminderFields.setReminderId(dbLogger.fetchReminderRecord(clistId).getReminderId());
                    }

                    // When alarms are turned off in the app settings, the reminder becomes
                    // notification only, whatever the spinner shows.
                    if (!MainActivity.getSettingsData(getApplicationContext()).isAlarmEnabled()) {
                        // If alarm is globally disabled on the device
                        reminderFields.setAlarm(false);
                        reminderFields.setNotification(true);
                    } else {
                        // The spinner's positions map to the reminder types: notification only,
                        // alarm only, and any other position meaning both.
                        if (reminderPrefSpinner.getSelectedItemPosition() == ReminderPrefType.Notification) {
                            reminderFields.setAlarm(false);
                            reminderFields.setNotification(true);
                        } else if (reminderPrefSpinner.getSelectedItemPosition() == ReminderPrefType.Alarm) {
                            reminderFields.setAlarm(true);
                            reminderFields.setNotification(false);
                        } else {
                            reminderFields.setAlarm(true);
                            reminderFields.setNotification(true);
                        }
                    }

                    // Tone and note are stored as selected, for every repeat type.
                    reminderFields.setReminderTone(reminderToneSpinner.getSelectedItemPosition());
                    reminderFields.setNote(reminderNoteView.getText().toString());

                    // Follows the switch. When repeat is off, the repeat type, weekdays and
                    // frequency keep their earlier values.
                    reminderFields.setRepeat(repeatCheckBox.isChecked());
                    if (repeatCheckBox.isChecked()) {
                        reminderFields.setRepeatType(repeatTypeSpinner.getSelectedItemPosition());
                        // Weekly reminders store the checked days as digits. For example, the
                        // first, third and fifth boxes give "135", and no box gives an empty
                        // string.
                        if (RepeatReminderType.Weekly == repeatTypeSpinner.getSelectedItemPosition()) {
                            String weekdays = "";
                            for (int i = 0; i < 7; i++)
                                if (weekdaysCheckBox[i].isChecked())
                                    weekdays += (i + 1);

                            reminderFields.setWeekdays(weekdays);
                        } else {
                            try {
                                // Other repeat types store a frequency; an empty field is filled
                                // with 1.
                                String dailyFrq = dailyFreqText.getText().toString();
                                if (dailyFrq == null || dailyFrq.isEmpty()) {
                                    dailyFreqText.setText("1");
                                    reminderFields.setDailyFreq(1);
                                } else
                                    reminderFields.setDailyFreq(Integer.parseInt(dailyFrq));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                // A value that is not a number, such as "abc", makes parseInt
                                // throw and the frequency falls back to 1.
                                reminderFields.setDailyFreq(1);
                            }
                        }
                    }

                    // Start and end come from the two calendars; the due time starts equal to the
                    // start and may be moved just below.
                    reminderFields.setDateTimeStart(calendar.getTimeInMillis());
                    reminderFields.setDateTimeEnd(calendarEnd.getTimeInMillis());
                    reminderFields.setDateTime(calendar.getTimeInMillis());

                    // Get next notification time for repetitive reminder
                    if (reminderFields != null && reminderFields.isRepeat() && System.currentTimeMillis() >= reminderFields.getDateTime()) {
                        // A repeating reminder whose start is now or earlier is moved to its next
                        // occurrence.
                        long nextDateTime = HelperFunctions.getNextRepeatDateTime(reminderFields);
                        if (nextDateTime > -1)
                            reminderFields.setDateTime(nextDateTime);
                        else {
                            // With no next occurrence found, the dialog stays open with this
                            // message and nothing is scheduled or saved.
                            alarmInputError = "No day selected";
                            errorView.setVisibility(View.VISIBLE);
                            errorView.setText(alarmInputError);
                            return;
                        }
                    }

                    // Scheduling happens before the row is saved; when the update reports zero
                    // rows, a toast appears and the dialog stays open.
                    scheduleClient.setAlarmForNotification(reminderFields, cListTitle);
                    if (dbLogger.updateReminderRecord(reminderFields) == 0) {
                        HelperFunctions.showToast(getApplicationContext(), "Error in updating reminder");
                        return;
                    }

                    // On success the checklist row is fetched again and marked with the alarm flag
                    // and the reminder's due time, which is what showSnackBar and disableReminder
                    // check later.
                    cListData = dbLogger.fetchClistRecordByTitle(cListTitle);
                    cListData.setHasAlarm(1);
                    cListData.setUpdateTime(System.currentTimeMillis());
                    cListData.setAlarmTime(reminderFields.getDateTime());
                    dbLogger.updateChecklistRecord(cListData);
                    setReminderIcon();

                    // Cleared before the success toast so no earlier message remains.
                    alarmInputError = "";
                    HelperFunctions.showToast(getApplicationContext(), "Reminder set");

                } catch (Exception ex) {
                    ex.printStackTrace();
                    HelperFunctions.showToast(getApplicationContext(), "Error in setting reminder");
                }

                // Reached on success and after an exception, but not after the validation returns
                // above.
                reminderDialog.dismiss();
            }
        });

        // Init reminder dialog fields
        initReminderDialogFields();

        return true;
    }

    /**
     * Must run after the dialog is shown, because its views exist only then. It reloads the
     * reminder row, discarding unsaved edits. It sets both calendars from that row or the current
     * time, then fills every control and wires its listeners.
     */
    private boolean initReminderDialogFields() {

        // The spinner ids are spelled as in the layout resource.
        reminderNoteView = (EditText) reminderDialog.findViewById(R.id.reminderNote);
        reminderPrefSpinner = (Spinner) reminderDialog.findViewById(R.id.reminderPrefSinner);
        reminderToneSpinner = (Spinner) reminderDialog.findViewById(R.id.reminderToneSinner);
        reminderTimeView = (TextView) reminderDialog.findViewById(R.id.reminderTime);
        reminderTimeEndView = (TextView) reminderDialog.findViewById(R.id.reminderTimeEnd);
        reminderTimeToView = (TextView) reminderDialog.findViewById(R.id.toField);

        repeatCheckBox = (Switch) reminderDialog.findViewById(R.id.repeatCheckBox);
        repeatReminderView = (LinearLayout) reminderDialog.findViewById(R.id.repeatReminderView);
        repeatTypeSpinner = (Spinner) reminderDialog.findViewById(R.id.repeatTypeSpinner);

        reminderDailyView = (LinearLayout) reminderDialog.findViewById(R.id.reminderDailyView);
        weekdaysSelector = (LinearLayout) reminderDialog.findViewById(R.id.weekdaysSelector);
        dailyTypeText = (TextView) reminderDialog.findViewById(R.id.dailyTypeText);
        dailyFreqText = (TextView) reminderDialog.findViewById(R.id.dailyFreqText);

        // The seven day boxes are looked up in order, so array index i matches digit i + 1 in the
        // stored weekdays string.
        weekdaysCheckBox[0] = (CheckBox) reminderDialog.findViewById(R.id.weekdays_1);
        weekdaysCheckBox[1] = (CheckBox) reminderDialog.findViewById(R.id.weekdays_2);
        weekdaysCheckBox[2] = (CheckBox) reminderDialog.findViewById(R.id.weekdays_3);
        weekdaysCheckBox[3] = (CheckBox) reminderDialog.findViewById(R.id.weekdays_4);
        weekdaysCheckBox[4] = (CheckBox) reminderDialog.findViewById(R.id.weekdays_5);
        weekdaysCheckBox[5] = (CheckBox) reminderDialog.findViewById(R.id.weekdays_6);
        weekdaysCheckBox[6] = (CheckBox) reminderDialog.findViewById(R.id.weekdays_7);

        // Reloaded here so the dialog always starts from what is saved in the database.
        reminderFields = dbLogger.fetchReminderRecord(clistId);
        // Both calendars start at the current time and are replaced below when a usable saved time
        // exists.
        calendar = Calendar.getInstance();
        calendarEnd = Calendar.getInstance();

        // Toggling repeat updates reminderFields right away, because the date-time picker decides
        // on date or time-only input from that field.
        if (repeatCheckBox != null) {
            repeatCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reminderFields.setRepeat(repeatCheckBox.isChecked());
                    // The end time and the "to" label are hidden first and shown again only for
                    // the Daily repeat type.
                    setDailyAlarmVisibility(View.GONE);
                    if (repeatCheckBox.isChecked()) {
                        repeatReminderView.setVisibility(View.VISIBLE);
                        // Weekly shows only the time of the start calendar, while the other repeat
                        // types show the frequency row labelled in hours, months or years.
                        if (RepeatReminderType.Weekly == repeatTypeSpinner.getSelectedItemPosition()) {
                            // Case weekly repeat
                            weekdaysSelector.setVisibility(View.VISIBLE);
                            reminderDailyView.setVisibility(View.GONE);
                            reminderTimeView.setText(HelperFunctions.getTimeFromCalendar(calendar));
                        } else {
                            reminderDailyView.setVisibility(View.VISIBLE);
                            weekdaysSelector.setVisibility(View.GONE);
                            if (repeatTypeSpinner.getSelectedItemPosition() == RepeatReminderType.Daily) {
                                dailyTypeText.setText("hour(s)");
                                setDailyAlarmVisibility(View.VISIBLE);
                                reminderTimeView.setText(HelperFunctions.getTimeFromCalendar(calendar));
                                reminderTimeEndView.setText(HelperFunctions.getTimeFromCalendar(calendarEnd));
                            } else if (repeatTypeSpinner.getSelectedItemPosition() == RepeatReminderType.Monthly)
                                dailyTypeText.setText("month(s)");
                            else if (repeatTypeSpinner.getSelectedItemPosition() == RepeatReminderType.Yearly)
                                dailyTypeText.setText("year(s)");
                        }
                    } else {
                        // Case no repeat
                        reminderTimeView.setText(HelperFunctions.convertTimeToDateStr(getApplicationContext(), calendar.getTimeInMillis()));
                        repeatReminderView.setVisibility(View.GONE);
                    }
                }
            });
        }

        // Choosing any type other than notification only, while alarms are disabled in settings,
        // asks for the overlay permission; the answer arrives in onActivityResult.
        reminderPrefSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // This listener is registered before the selection is set below, so that selection
                // can also trigger the permission request.
                if (position != ReminderPrefType.Notification
                        && !MainActivity.getSettingsData(getApplicationContext()).isAlarmEnabled()) {
                    // Request overlay permission needed to play the alarm
                    requestManageOverlayPermission();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Keeps reminderFields.repeatType in step with the spinner and rebuilds the visible parts,
        // hiding the weekday, frequency and end-time views first.
        repeatTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Written right away because showDateTimePicker and getDateTimeView branch on the
                // stored repeat type.
                reminderFields.setRepeatType(repeatTypeSpinner.getSelectedItemPosition());
                // All optional rows are hidden first; the branches below show only the ones the
                // chosen type needs.
                reminderDailyView.setVisibility(View.GONE);
                weekdaysSelector.setVisibility(View.GONE);
                setDailyAlarmVisibility(View.GONE);

                if (RepeatReminderType.Weekly == repeatTypeSpinner.getSelectedItemPosition()) {
                    weekdaysSelector.setVisibility(View.VISIBLE);
                    reminderTimeView.setText(HelperFunctions.getTimeFromCalendar(calendar));
                } else {
                    // Non-weekly types first show the full date and time; the Daily type then
                    // replaces that with the time only and also shows the end time.
                    reminderDailyView.setVisibility(View.VISIBLE);
                    reminderTimeView.setText(HelperFunctions.convertTimeToDateStr(getApplicationContext(), calendar.getTimeInMillis()));
                    if (repeatTypeSpinner.getSelectedItemPosition() == RepeatReminderType.Daily) {
                        dailyTypeText.setText("hour(s)");
                        setDailyAlarmVisibility(View.VISIBLE);
                        reminderTimeView.setText(HelperFunctions.getTimeFromCalendar(calendar));
                        reminderTimeEndView.setText(HelperFunctions.getTimeFromCalendar(calendarEnd));
                    } else if (repeatTypeSpinner.getSelectedItemPosition() == RepeatReminderType.Monthly)
                        dailyTypeText.setText("month(s)");
                    else if (repeatTypeSpinner.getSelectedItemPosition() == RepeatReminderType.Yearly)
                        dailyTypeText.setText("year(s)");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // With no saved reminder, an empty one is created and both calendars keep the current
        // time.
        if (reminderFields == null) {
            reminderFields = new ReminderFields();
            calendar.setTime(new Date());
            calendarEnd.setTime(new Date());
        } else if (reminderFields.getDateTime() == -1 || (!reminderFields.isRepeat() && System.currentTimeMillis() > reminderFields.getDateTime())) {
            // A reminder with no time (-1) or a one-time reminder already past is also shown
            // starting from now.
            calendar.setTime(new Date());
            calendarEnd.setTime(new Date());
        } else {

            // A Daily repeat shows its saved start, since its due time may already have moved on.
            // The other types show the saved due time.
            if (reminderFields.isRepeat() && reminderFields.getRepeatType() == RepeatReminderType.Daily) {
                calendar.setTimeInMillis(reminderFields.getDateTimeStart());
            } else {
                calendar.setTimeInMillis(reminderFields.getDateTime());
            }

            // The end time is taken from the row whenever a saved reminder is used.
            calendarEnd.setTimeInMillis(reminderFields.getDateTimeEnd());
        }

        // Repeating reminders show times only; one-time reminders show the full date and time.
        if (reminderFields.isRepeat()) {
            reminderTimeView.setText(HelperFunctions.getTimeFromCalendar(calendar));
            reminderTimeEndView.setText(HelperFunctions.getTimeFromCalendar(calendarEnd));
        } else
            reminderTimeView.setText(HelperFunctions.convertTimeToDateStr(getApplicationContext(), calendar.getTimeInMillis()));

        // Alarm only and notification only each map to their own position; any other combination,
        // including neither, shows both.
        if (!reminderFields.isAlarm() && reminderFields.isNotification()) {
            reminderPrefSpinner.setSelection(ReminderPrefType.Notification);
        } else if (reminderFields.isAlarm() && !reminderFields.isNotification()) {
            reminderPrefSpinner.setSelection(ReminderPrefType.Alarm);
        } else {
            reminderPrefSpinner.setSelection(ReminderPrefType.Both);
        }

        // The saved tone index is used directly as the spinner position.
        reminderToneSpinner.setSelection(reminderFields.getReminderTone());
        reminderNoteView.setText(reminderFields.getNote());

        // Setting the switch programmatically does not call its click listener, so the repeat
        // section's visibility is set explicitly on the next line.
        repeatCheckBox.setChecked(reminderFields.isRepeat());
        repeatReminderView.setVisibility(reminderFields.isRepeat() ? View.VISIBLE : View.GONE);
        // The repeat type position is restored from the saved row.
        repeatTypeSpinner.setSelection(reminderFields.getRepeatType());

        // The end time appears only for a repeating reminder of the Daily type.
        if (reminderFields.isRepeat() && reminderFields.getRepeatType() == RepeatReminderType.Daily)
            setDailyAlarmVisibility(View.VISIBLE);
        else
            setDailyAlarmVisibility(View.GONE);

        // A failure while showing the saved frequency falls back to showing 1.
        try {
            dailyFreqText.setText(Integer.toString(reminderFields.getDailyFreq()));
        } catch (Exception ex) {
            ex.printStackTrace();
            dailyFreqText.setText("1");
        }

        // Each box is checked when its digit appears in the saved weekdays string; a null string
        // ends in the catch and leaves the box unchecked.
        for (int i = 0; i < 7; i++) {
            try {
                weekdaysCheckBox[i].setChecked(
                        reminderFields.getWeekdays().contains(Integer.toString(i + 1))
                );
            } catch (Exception ex) {
                ex.printStackTrace();
                weekdaysCheckBox[i].setChecked(false);
            }
        }

        // The start view edits calendar and the end view edits calendarEnd, through the same
        // picker.
        reminderTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateTimePicker(false);
            }
        });

        reminderTimeEndView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateTimePicker(true);
            }
        });

        return true;
    }

    /**
     * Shows or hides the end time view together with its "to" label.
     */
    public void setDailyAlarmVisibility(int state) {
        reminderTimeEndView.setVisibility(state);
        reminderTimeToView.setVisibility(state);
    }

    /**
     * Opens a date-time picker for either the start or the end calendar. On Ok, a one-time
     * reminder in the past gets a toast and the picker reopens; otherwise the chosen calendar is
     * replaced and the matching text view updated.
     */
    public boolean showDateTimePicker(boolean isTimeEndView) {

        // The Ok handler reads the pickers through getDateTimeView, which uses the dateTimeDialog
        // field, assigned right after create.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        builder.setView(inflater.inflate(R.layout.date_time_dialog, null))
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Built from the picker values and the current repeat setting, as
                        // getDateTimeView describes.
                        Calendar tempCal = getDateTimeView();
                        // The past-time check applies only to one-time reminders; repeating ones
                        // accept any time of day.
                        if (reminderFields != null && !reminderFields.isRepeat() && tempCal.getTime().before(new Date())) {
                            Toast toast = Toast.makeText(
                                    getApplicationContext(),
                                    "Error: Time is in past",
                                    Toast.LENGTH_SHORT
                            );
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            // Reopens the same picker, keeping whether the start or the end is
                            // being edited.
                            showDateTimePicker(isTimeEndView);
                        } else {
                            // The calendar object itself is replaced, and the reminder dialog's
                            // save handler reads it from these fields.
                            if (isTimeEndView)
                                calendarEnd = tempCal;
                            else
                                calendar = tempCal;

                            // Weekly shows only the start time; Daily shows the start or end time
                            // depending on which was edited; Monthly and Yearly update neither
                            // view in this branch.
                            if (reminderFields != null && reminderFields.isRepeat()) {
                                if (RepeatReminderType.Weekly == reminderFields.getRepeatType()) {
                                    reminderTimeView.setText(HelperFunctions.getTimeFromCalendar(tempCal));
                                }
                                if (reminderFields.getRepeatType() == RepeatReminderType.Daily) {
                                    if (isTimeEndView)
                                        reminderTimeEndView.setText(HelperFunctions.getTimeFromCalendar(tempCal));
                                    else
                                        reminderTimeView.setText(HelperFunctions.getTimeFromCalendar(tempCal));
                                }
                            } else {
                                // One-time reminders show the full date and time of the chosen
                                // value.
                                reminderTimeView.setText(HelperFunctions.convertTimeToDateStr(getApplicationContext(), tempCal.getTimeInMillis()));
                            }
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        // Stored in a field so getDateTimeView and setDateTimeView can look up its pickers.
        dateTimeDialog = builder.create();
        dateTimeDialog.show();

        // The pickers can be preset only after show, because the dialog's views exist only then.
        if (isTimeEndView)
            setDateTimeView(calendarEnd);
        else
            setDateTimeView(calendar);

        return true;
    }

    /**
     * Turns the picker values into a Calendar. One-time reminders take year, month and day from
     * the date picker; Weekly and Daily repeats use today's date. The hour and minute always come
     * from the time picker, and seconds are set to 0.
     */
    public Calendar getDateTimeView() {
        TimePicker tp = (TimePicker) dateTimeDialog.findViewById(R.id.timePicker);
        DatePicker dp = (DatePicker) dateTimeDialog.findViewById(R.id.datePicker);
        // Starts at the current time, so any field not set below keeps its current value,
        // including the milliseconds.
        Calendar cal = Calendar.getInstance();

        // A missing reminder row is treated like a one-time reminder.
        if (reminderFields == null || !reminderFields.isRepeat()) {
            cal.set(Calendar.YEAR, dp.getYear());
            cal.set(Calendar.MONTH, dp.getMonth());
            cal.set(Calendar.DAY_OF_MONTH, dp.getDayOfMonth());
        } else if (reminderFields.getRepeatType() == RepeatReminderType.Weekly || reminderFields.getRepeatType() == RepeatReminderType.Daily) {
            // For the Weekly and Daily types the date picker is hidden, so the date part is the
            // current date. For example, 07:30 picked today gives today at 07:30:00.
            cal.setTimeInMillis(System.currentTimeMillis());
        }

        // getHour and getMinute exist from API 23; older versions use the deprecated
        // getCurrentHour and getCurrentMinute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cal.set(Calendar.HOUR_OF_DAY, tp.getHour());
            cal.set(Calendar.MINUTE, tp.getMinute());
        } else {
            cal.set(Calendar.HOUR_OF_DAY, tp.getCurrentHour());
            cal.set(Calendar.MINUTE, tp.getCurrentMinute());
        }

        // Seconds are cleared so a reminder fires at the start of the chosen minute.
        cal.set(Calendar.SECOND, 0);
        return cal;
    }

    /**
     * Presets the pickers from cal. For one-time reminders the date picker cannot go earlier than
     * 30 seconds before now; for Weekly and Daily repeats the date picker and its header are
     * hidden.
     */
    public void setDateTimeView(Calendar cal) {
        TimePicker tp = (TimePicker) dateTimeDialog.findViewById(R.id.timePicker);
        DatePicker dp = (DatePicker) dateTimeDialog.findViewById(R.id.datePicker);

        if (reminderFields == null || !reminderFields.isRepeat()) {
            // setMinDate takes milliseconds; any day before today cannot be picked.
            dp.setMinDate(new Date().getTime() - 30000);
            dp.updateDate(
                    cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH));
        } else if (reminderFields.getRepeatType() == RepeatReminderType.Weekly || reminderFields.getRepeatType() == RepeatReminderType.Daily) {
            // Hiding the header along with the date picker leaves only the time picker on screen.
            TextView hdr = (TextView) dateTimeDialog.findViewById(R.id.setDateHdr);
            dp.setVisibility(View.GONE);
            hdr.setVisibility(View.GONE);
        }

        // Same API 23 split as in getDateTimeView, for writing the hour and minute.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            tp.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
            tp.setCurrentMinute(cal.get(Calendar.MINUTE));
        } else {
            tp.setHour(cal.get(Calendar.HOUR_OF_DAY));
            tp.setMinute(cal.get(Calendar.MINUTE));
        }
    }

    /**
     * Opens the system screen that grants drawing over other apps, only on API 23 and newer and
     * only while the permission is missing. The result returns to onActivityResult with the
     * overlay request code.
     */
    public void requestManageOverlayPermission() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        android.net.Uri.parse("package:" + getPackageName()));
                // Launched for a result so onActivityResult can save the outcome into the alarm
                // setting.
                startActivityForResult(intent, APP_OVERLAY_PERMISSION_REQUEST_CODE);
            }
        } catch (Exception e) {
            Log.e("ERROR", e.getMessage().toString());
        }
    }

    /**
     * Shows a single-choice list of sort options with the current choice marked. Choosing one
     * saves it through updateSortOption and closes the dialog.
     */
    public boolean onActionSortBy() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Set the dialog title
        builder.setTitle("Sort by");
        // Set the buttons
        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        // sortBy codes are turned into list positions: codes 0, 1 and 2 map to themselves, -1
        // (manual) and 10 (settings default) map to the last two positions.
        int sortBy = cListData.getSortBy();
        int selectionAt = sortBy;

        if (showBudget) {
            // With prices: Name, Status, Price, Manual, Settings default at positions 0 to 4. For
            // example, code -1 selects position 3.
            CharSequence[] items = {" Name ", " Status ", " Price ", " Manual ", "Default to settings "};

            // Manual is position 3 and the settings default position 4 when prices are shown.
            if (sortBy == -1)
                selectionAt = 3;
            else if (sortBy == 10)
                selectionAt = 4;

            // The handler dismisses through the sortDialog field, which is assigned once the
            // dialog is created.
            builder.setSingleChoiceItems(items, selectionAt, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    updateSortOption(item);
                    sortDialog.dismiss();
                }

            });
        } else {
            // Without prices there is no Price entry, so Manual moves to position 2 and the
            // settings default to position 3.
            CharSequence[] items = {" Name ", " Status ", " Manual ", "Default to settings "};

            if (sortBy == -1)
                selectionAt = 2;
            else if (sortBy == 10)
                selectionAt = 3;

            builder.setSingleChoiceItems(items, selectionAt, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    updateSortOption(item);
                    sortDialog.dismiss();
                }

            });
        }

        // Create the AlertDialog
        sortDialog = builder.create();
        sortDialog.show();
        return true;
    }

    /**
     * Turns a position from the sort dialog into a sortBy code, taking into account whether the
     * price entry was shown. It saves the checklist row and re-sorts.
     */
    private void updateSortOption(int selectedOption) {

        // Dragging is turned off first and turned on again only when manual order is chosen.
        lv.setDragEnabled(false);

        // Example: position 2 gives code 2 (price) when prices are shown and -1 (manual) when they
        // are not.
        switch (selectedOption) {
            case 0:
                // Sort by name
                cListData.setSortBy(0);
                break;
            case 1:
                // Sort by status
                cListData.setSortBy(1);
                break;
            case 2:
                if (showBudget)
                    cListData.setSortBy(2);
                else {
                    // Sort by manual
                    cListData.setSortBy(-1);
                    lv.setDragEnabled(true);

                    // Switching to manual order stores the current display order as each item's
                    // position, so the manual order starts out as the list currently looks.
                    for (ChecklistItem item : cListItems) {
                        item.setPos(cListItems.indexOf(item));
                        dbLogger.updateItemPos(item, cListItems.indexOf(item));
                    }
                }
                break;
            case 3:
                if (showBudget) {
                    // Sort by manual
                    cListData.setSortBy(-1);
                    lv.setDragEnabled(true);

                    for (ChecklistItem item : cListItems) {
                        item.setPos(cListItems.indexOf(item));
                        dbLogger.updateItemPos(item, cListItems.indexOf(item));
                    }
                } else {
                    // Set as default
                    cListData.setSortBy(10);
                }
                break;
            case 4:
                // Set as default
                cListData.setSortBy(10);
                break;
        }

        // The row is saved before re-sorting; sortChecklistItems reads the code from the same
        // cached object.
        dbLogger.updateChecklistRecord(cListData);
        sortChecklistItems();
    }

    /**
     * Sets the checked state of every item in this checklist to selectStatus after a confirmation
     * whose wording always says uncheck. The menu handler passes false.
     */
    public boolean onUpdateAllCheckBoxes(final Boolean selectStatus) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Set the dialog title
        builder.setTitle("Uncheck All");
        // The message and buttons are fixed and do not depend on selectStatus.
        builder.setMessage("All items will be unchecked");
        // Add the buttons
        builder.setPositiveButton("Uncheck",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The database is updated first; the reload, sort and update-time stamp
                        // follow.
                        dbLogger.updateSelectStatusForAllItemRecord(
                                clistId, selectStatus);
                        populateCListItemsFromDB();
                        sortChecklistItems();
                        updateChecklistTime();
                    }
                }).setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        return;
                    }
                });

        // Create the AlertDialog
        cListItemDialog = builder.create();
        cListItemDialog.show();

        return true;
    }

    /**
     * Refills the list shared with the adapter from the database, then updates the empty view and
     * the footer. It does not notify the adapter, so callers follow it with sortChecklistItems or
     * notifyDataSetChanged.
     */
    private void populateCListItemsFromDB() {
        // The same list object is cleared and filled rather than replaced, so the adapter that
        // received it in createListView sees the new contents.
        cListItems.clear();
        dbLogger.fetchAllItemsRecords(clistId, cListItems);
        setEmptyViewVisibility();
    }

    /**
     * Either view may still be null early in createListView, so each one is checked first.
     */
    private void setEmptyViewVisibility() {
        if (footerView != null) {
            // The price footer shows only when prices are on and the list has at least one item.
            if (!showBudget) {
                footerView.setVisibility(View.GONE);
            } else if (cListItems.size() > 0) {
                footerView.setVisibility(View.VISIBLE);
            } else {
                footerView.setVisibility(View.GONE);
            }
        }
        if (emptyListView != null) {
            // The empty placeholder shows only when the list has no items.
            if (cListItems.size() > 0) {
                emptyListView.setVisibility(View.GONE);
            } else {
                emptyListView.setVisibility(View.VISIBLE);
            }
        }
    }
}
