/*
 * Turns checklist records into list rows, filling each row with the title, the reminder time, an
 * optional comma-separated line of item names, reminder icons and a drag handle, all shaped by the
 * current settings read through MainActivity. Each call to getView queries DBLogger for item
 * counts, item names and the reminder record, so binding a row reads the database. A set of
 * selected positions is kept apart from the records for multi-select, and every change to it
 * redraws the list.
 */
package torlavex.checklist;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import torlavex.checklist.database.DBLogger;
import torlavex.checklist.recordfields.ChecklistItem;
import torlavex.checklist.recordfields.ClistFields;
import torlavex.checklist.recordfields.ReminderFields;
import torlavex.checklist.utility.HelperFunctions;
import torlavex.checklist.utility.TorlavexConstants;

public class CListsAdapter extends ArrayAdapter<ClistFields> {

    /**
     * Selected row positions. Deselecting deletes the key rather than storing false, so only true
     * values remain and size() equals the selected count.
     */
    private SparseBooleanArray mSelectedItemsIds;
    private Context context;
    private DBLogger dbLogger;
    /**
     * At construction this is the same list object given to the superclass, so removing from it
     * changes the rows shown.
     */
    public List<ClistFields> cLists;

    public CListsAdapter(Context context, int resource, List<ClistFields> items,
                         DBLogger dbLogger) {
        super(context, resource, items);
        this.context = context;
        this.dbLogger = dbLogger;
        cLists = items;
        mSelectedItemsIds = new SparseBooleanArray();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // Rows are recycled, so a layout is inflated only when none is offered. Each branch below
        // sets text, even empty text, so that a reused row never keeps another list's values.
        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.clists_element, null);
        }

        ClistFields p = getItem(position);

        if (p != null) {

            TextView cListsEle = v.findViewById(R.id.cListTextView);
            if (cListsEle != null) {
                if (p.getcListTitle() != null) {
                    cListsEle.setText(p.getcListTitle());
                    cListsEle.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                            HelperFunctions.convertToSP(MainActivity.getSettingsData(context).getTitleFontSize()));
                    // Completed lists get the checked text colour, and all others get the primary
                    // colour.
                    if (isCompleted(p)) {
                        cListsEle.setTextColor(ContextCompat.getColor(getContext(), R.color.itemCheckedTextColor));
                    } else {
                        cListsEle.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                    }
                }
            }

            TextView cListDate = v.findViewById(R.id.cListDateView);
            if (cListDate != null) {
                // A time is shown only when the alarm flag is 1 and the stored time is positive.
                // Otherwise the text is cleared.
                if ((p.getAlarmTime() > 0) && (p.getHasAlarm() == 1)) {
                    String time = HelperFunctions.convertTimeToDateStr(context, p.getAlarmTime());
                    if (time != null) {
                        cListDate.setText(time);
                        cListDate.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                                HelperFunctions.convertToSP(MainActivity.getSettingsData(context).getAlarmTimeFontSize()));
                    } else {
                        cListDate.setText("");
                    }
                } else {
                    cListDate.setText("");
                }
            }

            TextView cListElements = v.findViewById(R.id.cListElementsTextView);
            if (cListElements != null) {
                if (MainActivity.getSettingsData(context).isShowSublist()) {
                    cListElements.setVisibility(View.VISIBLE);
                    List<ChecklistItem> itemList = new ArrayList<>();
                    // Fills itemList with this checklist's items, looked up by its id.
                    dbLogger.fetchAllItemsRecords(p.getId(), itemList);
                    String itemsName = new String();
                    for (ChecklistItem item : itemList) {
                        itemsName = itemsName + item.getItemName() + ", ";
                    }
                    // For items Milk and Eggs the loop builds "Milk, Eggs, ", and cutting at the
                    // last comma gives "Milk, Eggs". A comma inside a name is safe because the
                    // last comma is always the appended one. No items leave the string empty, so
                    // "No items" is shown.
                    if (itemsName.length() > 0) {
                        // drop the trailing separator
                        String item = itemsName.substring(0, itemsName.lastIndexOf(','));

                        if (item != null) {
                            cListElements.setText(item);
                        }
                    } else {
                        cListElements.setText("No items");
                    }
                    cListElements.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                            HelperFunctions.convertToSP(MainActivity.getSettingsData(context).getSublistFontSize()));
                    // A TextView scrolls marquee text only while it is selected, so this setting
                    // turns sublist scrolling on or off.
                    cListElements.setSelected(MainActivity.getSettingsData(context).isRotateSublist());
                }
            }

            TextView remindersIconView = v.findViewById(R.id.reminderIcon);
            TextView remindersIconUpView = v.findViewById(R.id.reminderIconUp);
            if (remindersIconView != null) {
                // Both icon views always get the same drawable. With an alarm, a time still in the
                // future gives the set icon and a past time gives the overdue icon. The reminder
                // record's repeat flag picks the repeat variant, so a past repeating alarm shows
                // ic_repeat_overdue.
                if (p.getHasAlarm() == 0) {
                    remindersIconView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    remindersIconUpView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                } else {
                    ReminderFields reminderFields = dbLogger.fetchReminderRecord(p.getId());
                    if (System.currentTimeMillis() < p.getAlarmTime()) {
                        if (reminderFields.isRepeat()) {
                            remindersIconView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_repeat_alarm, 0, 0, 0);
                            remindersIconUpView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_repeat_alarm, 0, 0, 0);
                        } else {
                            remindersIconView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm_set, 0, 0, 0);
                            remindersIconUpView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm_set, 0, 0, 0);
                        }
                    } else {
                        if (reminderFields.isRepeat()) {
                            remindersIconView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_repeat_overdue, 0, 0, 0);
                            remindersIconUpView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_repeat_overdue, 0, 0, 0);
                        } else {
                            remindersIconView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm_over, 0, 0, 0);
                            remindersIconUpView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm_over, 0, 0, 0);
                        }
                    }
                }
            }

            TableRow sublistRow = v.findViewById(R.id.sublistRow);
            RelativeLayout titleRow = v.findViewById(R.id.titleRow);

            // Without the sublist, the upper icon beside the title is used, the sublist row is
            // hidden and the title gets 25 padding above and below. With the sublist, the lower
            // icon row is used instead.
            if (!MainActivity.getSettingsData(context).isShowSublist()) {
                remindersIconUpView.setVisibility(View.VISIBLE);
                sublistRow.setVisibility(View.GONE);
                titleRow.setPadding(0, 25, 0, 25);
            } else {
                remindersIconUpView.setVisibility(View.GONE);
                sublistRow.setVisibility(View.VISIBLE);
                titleRow.setPadding(0, 5, 0, 10);
            }

            ImageView dragImageView = v.findViewById(R.id.imageView);
            // The drag handle shows only when the sort setting is DO_NOT_SORT.
            if (MainActivity.getSettingsData(context).getSortChecklistBy().equals(TorlavexConstants.SortChecklistBy.DO_NOT_SORT)) {
                dragImageView.setVisibility(View.VISIBLE);
            } else {
                dragImageView.setVisibility(View.GONE);
            }
        }

        return v;
    }

    /**
     * True only when grey-out is enabled, the list has at least one item and none is unchecked, so
     * an empty list is never completed. Because of short-circuiting, the counts are queried only
     * when the setting is on.
     */
    public boolean isCompleted(ClistFields p) {
        return MainActivity.getSettingsData(context).isGreyOutClist()
                && dbLogger.fetchItemsCount(p.getId()) > 0
                && dbLogger.fetchUncheckedItemsCount(p.getId()) == 0;
    }

    @Override
    public void remove(ClistFields cList) {
        // The database record is deleted by title before the entry leaves cLists and the views
        // refresh.
        dbLogger.deleteChecklistRecord(cList.getcListTitle());
        cLists.remove(cList);
        notifyDataSetChanged();
    }

    /**
     * Only replaces this field and does not call notifyDataSetChanged.
     */
    public void setCLists(List<ClistFields> cLists) {
        this.cLists = cLists;
    }

    /**
     * Flips the stored state for the position, where a missing key counts as false.
     */
    public void toggleSelection(int position) {
        selectView(position, !mSelectedItemsIds.get(position));
    }

    public void removeSelection() {
        // A new array replaces the old one, so an array earlier returned by getSelectedIds keeps
        // its old contents.
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public void selectView(int position, boolean value) {
        if (value)
            mSelectedItemsIds.put(position, value);
        else
            mSelectedItemsIds.delete(position);
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return mSelectedItemsIds.size();
    }

    /**
     * Returns the live array, not a copy, so callers see later selections until removeSelection
     * replaces it.
     */
    public SparseBooleanArray getSelectedIds() {
        return mSelectedItemsIds;
    }
}
