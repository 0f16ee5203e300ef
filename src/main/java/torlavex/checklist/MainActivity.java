/*
 * Shows the user's checklists filtered by a category picked in a spinner, and lets the user add,
 * rename and delete categories, create checklists, reorder them by dragging, and delete or move
 * several at once. The activity owns the category state: selectedCategory, restored from a stored
 * state key in loadCategories, decides which menu items are visible and which id
 * PlaceholderFragment.refresh fetches by. Every change to categories or checklists goes through
 * DBLogger and ends in refresh, which reloads the list from the database and sorts it by the sort
 * setting. onResume must run loadCategories before refresh. The fragment's static DBLogger also
 * serves its static name check, so that check works only after a fragment has been created.
 */
package torlavex.checklist;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import torlavex.checklist.database.DBLogger;
import torlavex.checklist.recordfields.CategoryFields;
import torlavex.checklist.recordfields.ClistFields;
import torlavex.checklist.recordfields.SettingsDataFields;
import torlavex.checklist.reminder.ScheduleClient;
import torlavex.checklist.settings.SettingsActivity;
import torlavex.checklist.utility.HelperFunctions;
import torlavex.checklist.utility.ImportChecklistActivity;
import torlavex.checklist.utility.TorlavexConstants;
import torlavex.checklist.utility.TorlavexConstants.SettingsKey;

/**
 * Launcher screen: the checklists of the chosen category, and the categories themselves.
 */
public class MainActivity extends AppCompatActivity {

    public static GoogleSignInAccount account = null;
    /**
     * A fresh instance used only as the source of fallback values, so a key removed from the
     * preferences goes back to the real default instead of keeping whatever settingsData held from
     * an earlier read.
     */
    private static final SettingsDataFields DEFAULT_SETTINGS = new SettingsDataFields();
    /**
     * The one instance every caller receives; each getSettingsData call overwrites its fields, so
     * a reference held elsewhere sees later reads.
     */
    private static final SettingsDataFields settingsData = new SettingsDataFields();

    /**
     * Reopened in every onResume.
     */
    private DBLogger dbLogger;
    private Spinner categorySpinner;
    /**
     * Backs categoryAdapter directly; loadCategories changes it in place and then notifies the
     * adapter.
     */
    private final List<String> categoryNames = new ArrayList<String>();
    private ArrayAdapter<String> categoryAdapter;
    /**
     * Name of the shown category; the spinner callback compares against it to skip repeat
     * selections.
     */
    private String selectedCategory = TorlavexConstants.CATEGORY_ALL;
    private PlaceholderFragment fragment;

    // Refreshes the list when a reminder fires
    private final BroadcastReceiver reminderReceiver = new BroadcastReceiver() {
        // Registered only between onResume and onPause, so a broadcast refreshes the list only
        // while this screen is in front.
        @Override
        public void onReceive(Context context, Intent intent) {
            fragment.refresh();
        }
    };

    public static boolean isRelease() {
        return false;
    }

    /**
     * Reads the settings from the default SharedPreferences into the one shared instance, so
     * every screen follows a change. Unset keys keep SettingsDataFields' defaults.
     */
    public static SettingsDataFields getSettingsData(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SettingsDataFields d = DEFAULT_SETTINGS;
        settingsData.setSortChecklistBy(prefs.getString(SettingsKey.SORT_CHECKLIST_OPTION_KEY, d.getSortChecklistBy()));
        settingsData.setSortItemsBy(prefs.getString(SettingsKey.SORT_ITEMS_OPTION_KEY, d.getSortItemsBy()));
        settingsData.setSortItemsNoPriceBy(prefs.getString(SettingsKey.SORT_ITEMS_NO_PRICE_KEY, d.getSortItemsNoPriceBy()));
        settingsData.setDateFormat(prefs.getString(SettingsKey.DATE_FORMAT_KEY, d.getDateFormat()));
        settingsData.setTitleFontSize(prefs.getString(SettingsKey.TITLE_FONT_SIZE_KEY, d.getTitleFontSize()));
        settingsData.setItemFontSize(prefs.getString(SettingsKey.ITEM_FONT_SIZE_KEY, d.getItemFontSize()));
        settingsData.setSublistFontSize(prefs.getString(SettingsKey.SUBLIST_FONT_SIZE_KEY, d.getSublistFontSize()));
        settingsData.setPriceFontSize(prefs.getString(SettingsKey.PRICE_FONT_SIZE_KEY, d.getPriceFontSize()));
        settingsData.setAlarmTimeFontSize(prefs.getString(SettingsKey.ALARM_TIME_FONT_SIZE_KEY, d.getAlarmTimeFontSize()));
        settingsData.setCurrency(prefs.getString(SettingsKey.CURRENCY_KEY, d.getCurrency()));
        settingsData.setShowSublist(prefs.getBoolean(SettingsKey.SHOW_SUBLIST_KEY, d.isShowSublist()));
        settingsData.setRotateSublist(prefs.getBoolean(SettingsKey.ROTATE_SUBLIST_KEY, d.isRotateSublist()));
        settingsData.setAlarmEnabled(prefs.getBoolean(SettingsKey.ALARM_PREFERENCE_KEY, d.isAlarmEnabled()));
        settingsData.setGreyOut(prefs.getBoolean(SettingsKey.GREY_OUT_KEY, d.isGreyOut()));
        settingsData.setGreyOutClist(prefs.getBoolean(SettingsKey.GREY_OUT_CLIST_KEY, d.isGreyOutClist()));
        return settingsData;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        dbLogger = new DBLogger(getApplicationContext());
        dbLogger.insertOrUpdateAppInfoTable();

        // Reschedules every active reminder
        startService(new Intent(getApplicationContext(), ScheduleClient.class));

        // After the activity is recreated, the fragment manager restores the earlier fragment, so
        // it is looked up first and only a missing one is added; this keeps a single list fragment
        // in the container.
        fragment = (PlaceholderFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment == null) {
            fragment = new PlaceholderFragment();
            // commitNow performs the transaction immediately instead of queuing it.
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commitNow();
        }

        categorySpinner = (Spinner) findViewById(R.id.categorySpinner);
        // The adapter wraps categoryNames itself, which stays empty until loadCategories runs in
        // onResume.
        categoryAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, categoryNames);
        categorySpinner.setAdapter(categoryAdapter);
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String category = categoryNames.get(position);
                // Programmatic setSelection in loadCategories also lands here; because
                // loadCategories sets selectedCategory first, that call matches and returns
                // without saving or refreshing again.
                if (category.equals(selectedCategory))
                    return;
                selectedCategory = category;
                // Stored so that the next loadCategories restores this choice.
                HelperFunctions.setStateKey(getApplicationContext(), TorlavexConstants.StateInfoKey.STATE_SELECTED_CATEGORY, category);
                if (category.equals(TorlavexConstants.CATEGORY_DEFAULT))
                    HelperFunctions.showEventInfo(MainActivity.this, getLayoutInflater(), TorlavexConstants.EventInfoKey.EVENT_OPEN_DEFAULT);
                // Menu items depend on the selected category, so the menu is rebuilt.
                invalidateOptionsMenu();
                fragment.refresh();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // A launch from a reminder carries the checklist id; onNewIntent does the same when the
        // activity is already running.
        openChecklistFromReminder(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent rather than the one that first
        // started the activity.
        setIntent(intent);
        openChecklistFromReminder(intent);
    }

    // A reminder's notification or alarm names the checklist to open by its id
    private void openChecklistFromReminder(Intent intent) {
        // -1 means the intent carries no id.
        int clistId = intent.getIntExtra("CLIST_ID", -1);
        if (clistId == -1)
            return;
        // Removed so that calling this again with the same Intent object finds no id and does not
        // open the checklist a second time.
        intent.removeExtra("CLIST_ID");
        String title = dbLogger.fetchClistTitleFromId(clistId);
        // An empty title means no checklist matched the id, and nothing is opened.
        if (!title.isEmpty())
            openChecklist(this, title);
    }

    /**
     * Static and package-visible so the fragment's item click can call it with its own activity;
     * the checklist is named by title, so titles act as keys here.
     */
    static void openChecklist(Context context, String title) {
        Intent intent = new Intent(context, ChecklistActivity.class);
        intent.putExtra(TorlavexConstants.CHECKLIST_NAME, title);
        intent.putExtra(TorlavexConstants.FROM_ALARM, false);
        context.startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the false call in onPause.
        HelperFunctions.setAppForegroundCountKey(getApplicationContext(), true);
        LocalBroadcastManager.getInstance(this).registerReceiver(reminderReceiver,
                new IntentFilter(TorlavexConstants.REMINDER_NOTIFY_BROADCAST));
        // A restored backup replaces the database file, which is then opened again
        dbLogger.open();
        // The fragment keeps its own static DBLogger, set in the fragment's onCreate, which has
        // run by the time the activity resumes; both connections are reopened.
        PlaceholderFragment.dbLogger.open();
        // Must come before refresh, which reads selectedCategory through getSelectedCategoryId.
        loadCategories();
        fragment.refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        HelperFunctions.setAppForegroundCountKey(getApplicationContext(), false);
        // Unregistered here so no broadcast reaches a paused screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(reminderReceiver);
    }

    // Fills the category picker: "All", the user's categories, then "(Default)" once any exist
    private void loadCategories() {
        categoryNames.clear();
        categoryNames.add(TorlavexConstants.CATEGORY_ALL);
        categoryNames.addAll(dbLogger.fetchCategoriesName());
        categoryAdapter.notifyDataSetChanged();

        // The stored name is read back rather than kept from before, so selectCategory can change
        // the choice just by writing the key.
        selectedCategory = HelperFunctions.getStateKey(getApplicationContext(), TorlavexConstants.StateInfoKey.STATE_SELECTED_CATEGORY);
        // A stored name that is not in the list, for example one whose category has been deleted,
        // falls back to All.
        if (!categoryNames.contains(selectedCategory))
            selectedCategory = TorlavexConstants.CATEGORY_ALL;
        // After the fallback, selectedCategory is always in the list, so indexOf can't return -1;
        // All itself sits at index 0.
        categorySpinner.setSelection(categoryNames.indexOf(selectedCategory));
        invalidateOptionsMenu();
    }

    /**
     * Writes the state key first because loadCategories takes its selection from that key; a name
     * missing from the fetched list ends up as All.
     */
    private void selectCategory(String category) {
        HelperFunctions.setStateKey(getApplicationContext(), TorlavexConstants.StateInfoKey.STATE_SELECTED_CATEGORY, category);
        loadCategories();
        fragment.refresh();
    }

    /**
     * All is answered with the CATEGORY_ALL_ID constant without a lookup; any other name is
     * resolved through the database on every call.
     */
    int getSelectedCategoryId() {
        if (selectedCategory.equals(TorlavexConstants.CATEGORY_ALL))
            return TorlavexConstants.CATEGORY_ALL_ID;
        return dbLogger.fetchCategoryId(selectedCategory);
    }

    String getSelectedCategory() {
        return selectedCategory;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The fixed categories can't be renamed or deleted, and "All" holds every checklist
        boolean isAll = selectedCategory.equals(TorlavexConstants.CATEGORY_ALL);
        boolean isFixed = isAll || selectedCategory.equals(TorlavexConstants.CATEGORY_DEFAULT);
        // Result: All hides rename, delete and add-to; (Default) hides only rename and delete; a
        // user category shows all three.
        menu.findItem(R.id.action_rename_category).setVisible(!isFixed);
        menu.findItem(R.id.action_delete_category).setVisible(!isFixed);
        menu.findItem(R.id.action_add_to_category).setVisible(!isAll);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Each handled action returns true; any other id goes to the superclass.
        if (id == R.id.action_add_category) {
            showCategoryNameDialog(null);
        } else if (id == R.id.action_rename_category) {
            showCategoryNameDialog(selectedCategory);
        } else if (id == R.id.action_delete_category) {
            deleteCategory();
        } else if (id == R.id.action_add_to_category) {
            addChecklistsToCategory();
        } else if (id == R.id.action_import) {
            startActivity(new Intent(this, ImportChecklistActivity.class));
        } else if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.action_premium) {
            startActivity(new Intent(this, IAPActivity.class));
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Adds a category when oldName is null, else renames oldName. An empty or existing name is
     * refused and the dialog opens again.
     */
    private void showCategoryNameDialog(final String oldName) {
        final EditText nameText = new EditText(this);
        // Prefilled with the current name when renaming.
        if (oldName != null)
            nameText.setText(oldName);
        new AlertDialog.Builder(this)
                .setTitle(oldName == null ? "New category" : "Rename category")
                .setView(nameText)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The name is trimmed first, so "  Home " is checked and stored as "Home".
                        String name = nameText.getText().toString().trim();
                        if (name.isEmpty()) {
                            HelperFunctions.showToast(getApplicationContext(), "Please enter category name");
                            // Invalid input opens a fresh dialog with the original name, not the
                            // rejected text.
                            showCategoryNameDialog(oldName);
                        } else if (dbLogger.fetchCategoryByName(name) != null) {
                            HelperFunctions.showToast(getApplicationContext(), "This category already exists");
                            showCategoryNameDialog(oldName);
                        } else if (oldName == null) {
                            // New categories get a null id and the default sort position.
                            dbLogger.insertCategoryRecord(new CategoryFields(null, name, TorlavexConstants.DEFAULT_SORT_POS));
                            // Switches the picker and the list to the new category.
                            selectCategory(name);
                            HelperFunctions.showEventInfo(MainActivity.this, getLayoutInflater(), TorlavexConstants.EventInfoKey.EVENT_FIRST_CATEGORY);
                        } else {
                            // Renames by the old name; selectCategory then stores and shows the
                            // new one.
                            dbLogger.updateCategoryRecord(oldName, name);
                            selectCategory(name);
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    // Deletes the shown category, with its checklists or after moving them to "(Default)"
    private void deleteCategory() {
        // Name and id are captured before the dialog opens, so the chosen action applies to the
        // category that was shown when the menu was used.
        final String category = selectedCategory;
        final int categoryId = getSelectedCategoryId();
        new AlertDialog.Builder(this)
                .setTitle("Delete category '" + category + "'")
                .setMessage("Delete its checklists too, or move them to " + TorlavexConstants.CATEGORY_DEFAULT + "?")
                .setPositiveButton("Delete checklists", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Checklists are removed by category id before the category row is deleted
                        // by name, and the view then returns to All because the category is gone.
                        dbLogger.deleteChecklistRecordByCategory(categoryId);
                        dbLogger.deleteCategoryRecordByName(category);
                        selectCategory(TorlavexConstants.CATEGORY_ALL);
                    }
                })
                .setNeutralButton("Move checklists", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The checklists take the (Default) id first, then the emptied category is
                        // removed.
                        dbLogger.updateChecklistCategory(categoryId, TorlavexConstants.CATEGORY_DEFAULT_ID);
                        dbLogger.deleteCategoryRecordByName(category);
                        selectCategory(TorlavexConstants.CATEGORY_ALL);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    // Moves checklists of other categories into the shown one
    private void addChecklistsToCategory() {
        final int categoryId = getSelectedCategoryId();
        final List<String> titles = new ArrayList<String>();
        // Fills titles with the checklists outside the shown category.
        dbLogger.fetchAllOtherClistTitles(titles, categoryId);
        if (titles.isEmpty()) {
            HelperFunctions.showToast(getApplicationContext(), "No other checklists");
            return;
        }
        // One flag per title, all false at first; the listener below keeps it matching the ticks,
        // and it is read by index when Add is pressed.
        final boolean[] checked = new boolean[titles.size()];
        new AlertDialog.Builder(this)
                .setTitle("Add to '" + selectedCategory + "'")
                .setMultiChoiceItems(titles.toArray(new CharSequence[0]), checked, new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton("Add", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Checklists are moved by title; for example, ticking only the second of
                        // three titles moves titles.get(1) alone.
                        for (int i = 0; i < titles.size(); i++)
                            if (checked[i])
                                dbLogger.updateChecklistCategory(titles.get(i), categoryId);
                        fragment.refresh();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * The list of checklists of the chosen category.
     */
    public static class PlaceholderFragment extends Fragment {

        /**
         * Static so that checkIfItemNameExists can reach it; each new fragment's onCreate replaces
         * it, and MainActivity.onResume reopens it.
         */
        static DBLogger dbLogger;
        /**
         * Backs the adapter directly; refresh, drop and remove change it in place.
         */
        private final List<ClistFields> cLists = new ArrayList<ClistFields>();
        private CListsAdapter adapter;
        private DragSortListView lv;
        private TextView emptyView;

        /**
         * True when a checklist with this title, trimmed, exists already.
         */
        public static boolean checkIfItemNameExists(String name) {
            // A null name counts as existing, so callers refuse it.
            if (name == null)
                return true;
            // The title is trimmed before the lookup, and -1 from the lookup means no match.
            return dbLogger.fetchClistIdFromTitle(name.trim()) != -1;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            dbLogger = new DBLogger(getActivity().getApplicationContext());
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);
            emptyView = (TextView) rootView.findViewById(R.id.emptyClistsView);
            lv = (DragSortListView) rootView.findViewById(R.id.clistsView);
            // The adapter wraps cLists, so changes to that list show once notifyDataSetChanged is
            // called.
            adapter = new CListsAdapter(getActivity(), R.layout.clists_element, cLists, dbLogger);
            lv.setAdapter(adapter);

            // Manual order: dragging the handle moves a checklist and stores every position
            lv.setDropListener(new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    // Dropping a row back onto itself changes nothing and writes nothing.
                    if (from == to)
                        return;
                    // Example: [A, B, C] dragged from 0 to 2 becomes [B, C, A]; the loop then
                    // gives B pos 0, C pos 1 and A pos 2 and writes each one, so the pos
                    // comparator keeps this order on the next refresh.
                    ClistFields clist = cLists.remove(from);
                    cLists.add(to, clist);
                    for (int pos = 0; pos < cLists.size(); pos++) {
                        cLists.get(pos).setPos(pos);
                        dbLogger.updateClistPos(cLists.get(pos), pos);
                    }
                    adapter.notifyDataSetChanged();
                }
            });
            // Dragging starts on touch down on the handle view only; removal is off, so a drag
            // can't delete a checklist.
            DragSortController controller = new DragSortController(lv);
            controller.setDragHandleId(R.id.imageView);
            controller.setRemoveEnabled(false);
            controller.setSortEnabled(true);
            controller.setDragInitMode(DragSortController.ON_DOWN);
            // Colour of the row while it floats under the finger.
            controller.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.itemActivatedColor));
            lv.setFloatViewManager(controller);
            lv.setOnTouchListener(controller);

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // getItem reads from cLists at the tapped position.
                    openChecklist(getActivity(), adapter.getItem(position).getcListTitle());
                }
            });

            // A long press starts a multi-select action mode.
            lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            lv.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
                @Override
                public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                    // The adapter keeps its own record of the selection, which getSelected reads.
                    adapter.toggleSelection(position);
                    mode.setTitle(adapter.getSelectedCount() + " Selected");
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    mode.getMenuInflater().inflate(R.menu.menu_main_selected, menu);
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Returning false leaves the menu as it was created.
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    if (item.getItemId() == R.id.action_delete_clists) {
                        deleteSelected(mode);
                        return true;
                    } else if (item.getItemId() == R.id.action_move_category) {
                        moveSelected(mode);
                        return true;
                    }
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    // Clears the adapter selection so the next action mode starts empty; the
                    // actions therefore read getSelected before they call mode.finish.
                    adapter.removeSelection();
                }
            });

            rootView.findViewById(R.id.newChecklistButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showNewChecklistDialog();
                }
            });
            return rootView;
        }

        /**
         * Turns the selected positions into checklist objects, taking each key of the adapter's
         * SparseBooleanArray as a position in the list.
         */
        private List<ClistFields> getSelected() {
            List<ClistFields> selected = new ArrayList<ClistFields>();
            SparseBooleanArray ids = adapter.getSelectedIds();
            for (int i = 0; i < ids.size(); i++)
                selected.add(adapter.getItem(ids.keyAt(i)));
            return selected;
        }

        private void deleteSelected(final ActionMode mode) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Delete checklists")
                    .setMessage("Selected checklists will be deleted")
                    .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // getSelected is built once before the loop, so removing items from
                            // the adapter doesn't shift the list being walked; mode.finish comes
                            // after it because finishing clears the selection.
                            for (ClistFields clist : getSelected())
                                adapter.remove(clist);
                            mode.finish();
                            // refresh then rebuilds the list from the database.
                            refresh();
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        }

        private void moveSelected(final ActionMode mode) {
            final List<String> categories = dbLogger.fetchCategoriesName();
            // With no user categories, the action mode stays open and nothing is moved.
            if (categories.isEmpty()) {
                HelperFunctions.showToast(getActivity(), "Add a category first");
                return;
            }
            new AlertDialog.Builder(getActivity())
                    .setTitle("Move to category")
                    .setItems(categories.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The picked name is resolved to its id, then each selected checklist
                            // is moved by title.
                            int categoryId = dbLogger.fetchCategoryId(categories.get(which));
                            for (ClistFields clist : getSelected())
                                dbLogger.updateChecklistCategory(clist.getcListTitle(), categoryId);
                            mode.finish();
                            refresh();
                        }
                    })
                    .show();
        }

        /**
         * Asks for a title. An empty or existing one is refused and the dialog opens again. The
         * checklist goes to the shown category, or to "(Default)" while "All" is shown.
         */
        private void showNewChecklistDialog() {
            // Each reopening builds a fresh, empty field.
            final EditText titleText = new EditText(getActivity());
            new AlertDialog.Builder(getActivity())
                    .setTitle("New checklist")
                    .setView(titleText)
                    .setPositiveButton("Create", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            String title = titleText.getText().toString().trim();
                            // The title is trimmed as in checkIfItemNameExists, so " Milk " and
                            // "Milk" count as the same title.
                            if (title.isEmpty()) {
                                HelperFunctions.showToast(getActivity(), "Please enter checklist title");
                                showNewChecklistDialog();
                            } else if (checkIfItemNameExists(title)) {
                                HelperFunctions.showToast(getActivity(), "This checklist already exists \nTry another title");
                                showNewChecklistDialog();
                            } else {
                                MainActivity main = (MainActivity) getActivity();
                                ClistFields clist = new ClistFields();
                                clist.setcListTitle(title);
                                // Creation time in milliseconds since the epoch.
                                clist.setDate(new Date().getTime());
                                // Category fields are written only for a real category; while All
                                // is shown they stay at ClistFields' values.
                                if (main.getSelectedCategoryId() != TorlavexConstants.CATEGORY_ALL_ID) {
                                    clist.setCategoryId(main.getSelectedCategoryId());
                                    clist.setCategory(main.getSelectedCategory());
                                }
                                dbLogger.insertChecklistRecord(clist);
                                refresh();
                            }
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        }

        /**
         * Reloads the shown category's checklists in the order the setting asks for.
         */
        void refresh() {
            // Before onCreateView there is no adapter or list view, so an early call, for example
            // from the spinner or the reminder receiver, does nothing.
            if (adapter == null)
                return;
            cLists.clear();
            int categoryId = ((MainActivity) getActivity()).getSelectedCategoryId();
            // All fetches every checklist; any other id fetches only that category's checklists.
            if (categoryId == TorlavexConstants.CATEGORY_ALL_ID)
                dbLogger.fetchAllClistsRecords(cLists);
            else
                dbLogger.fetchAllClistsRecordsByCategory(cLists, categoryId);

            String sortBy = getSettingsData(getActivity()).getSortChecklistBy();
            // Dragging is allowed only under DO_NOT_SORT, the one setting whose order comes from
            // the stored pos.
            lv.setDragEnabled(sortBy.equals(TorlavexConstants.SortChecklistBy.DO_NOT_SORT));
            // Sorting happens in memory after the fetch; Collections.sort is stable, so checklists
            // with equal keys keep the fetched order.
            Collections.sort(cLists, comparator(sortBy));
            adapter.notifyDataSetChanged();
            emptyView.setVisibility(cLists.isEmpty() ? View.VISIBLE : View.GONE);
        }

        private Comparator<ClistFields> comparator(String sortBy) {
            if (sortBy.equals(TorlavexConstants.SortChecklistBy.NAME)) {
                return new Comparator<ClistFields>() {
                    public int compare(ClistFields a, ClistFields b) {
                        // Case is ignored by comparing lower-cased titles, so "apple" sorts before
                        // "Banana".
                        return a.getcListTitle().toLowerCase().compareTo(b.getcListTitle().toLowerCase());
                    }
                };
            } else if (sortBy.equals(TorlavexConstants.SortChecklistBy.LAST_MODIFIED)) {
                // Most recently changed first
                return new Comparator<ClistFields>() {
                    public int compare(ClistFields a, ClistFields b) {
                        // Arguments are swapped for newest first: with a at 200 and b at 100,
                        // Long.compare(100, 200) is negative, so a comes first.
                        return Long.compare(b.getUpdateTime(), a.getUpdateTime());
                    }
                };
            } else if (sortBy.equals(TorlavexConstants.SortChecklistBy.ALARM_TIME)) {
                // Active reminders first, soonest first
                return new Comparator<ClistFields>() {
                    public int compare(ClistFields a, ClistFields b) {
                        if (!a.getHasAlarm().equals(b.getHasAlarm()))
                            return b.getHasAlarm().compareTo(a.getHasAlarm());
                        return Long.compare(a.getAlarmTime(), b.getAlarmTime());
                    }
                };
            } else if (sortBy.equals(TorlavexConstants.SortChecklistBy.STATUS)) {
                // Checklists with unchecked items first
                return new Comparator<ClistFields>() {
                    public int compare(ClistFields a, ClistFields b) {
                        // Boolean.compare puts false before true, so checklists that are not done
                        // come first; isDone queries the database each time it is called,
                        // including inside every comparison.
                        return Boolean.compare(isDone(a), isDone(b));
                    }
                };
            }
            // Order by stored pos, used for DO_NOT_SORT and for any setting value not matched
            // above.
            return new Comparator<ClistFields>() {
                public int compare(ClistFields a, ClistFields b) {
                    return a.getPos().compareTo(b.getPos());
                }
            };
        }

        private boolean isDone(ClistFields clist) {
            // Done needs at least one item and none unchecked: 3 items with 0 unchecked is done,
            // while a checklist with 0 items is not done and sorts with the unfinished ones.
            return dbLogger.fetchItemsCount(clist.getId()) > 0 && dbLogger.fetchUncheckedItemsCount(clist.getId()) == 0;
        }
    }
}
