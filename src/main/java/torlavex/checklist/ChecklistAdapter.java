/*
 * Binds checklist items to rows of a drag-sort list, showing each item's name, checkbox and drag
 * handle, plus an editable price and currency symbol when ChecklistActivity.showBudget is set.
 * Price typing flows through a per-row MyTextWatcher, which normalizes the text and restarts a 300
 * ms countdown on mHandler for mSaveDataTask; savePriceToDB then writes the price to dbLogger and
 * refreshes the total label, and losing focus saves at once instead. One shared onItemTouch
 * listener tells taps from drags on both the price field and the row, and turns focus on or off
 * for the single priceEditText remembered across rows. The fields lastTouchedPosition,
 * lastEnteredPrice, timer, isClicked, isFakeclick and isLvClicked are shared state that links
 * these listeners. A SparseBooleanArray separately tracks multi-selection by position.
 */
package torlavex.checklist;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mobeta.android.dslv.DragSortItemView;
import com.mobeta.android.dslv.DragSortListView;

import java.util.Comparator;
import java.util.List;

import torlavex.checklist.database.DBLogger;
import torlavex.checklist.recordfields.ChecklistItem;
import torlavex.checklist.recordfields.ClistFields;
import torlavex.checklist.sync.CloudSyncManager;
import torlavex.checklist.utility.HelperFunctions;
import torlavex.checklist.utility.TorlavexConstants;

/**
 * Passing items to the ArrayAdapter constructor makes that same list the adapter's backing store,
 * so getItem, sort and isEmpty act on the list also held in itemsList.
 */
public class ChecklistAdapter extends ArrayAdapter<ChecklistItem>
{
    /**
     * Used to find the next row's price field when Next is pressed, and to scroll rows near the
     * bottom into view.
     */
    private   DragSortListView   lv;                                // ListView
    /**
     * Only true values are kept, because selectView deletes a key instead of storing false, so
     * size() equals the number of selected rows.
     */
    private   SparseBooleanArray mSelectedItemsIds;                 // For storing multiple selected items in the listview.
    private   Context            context;                    	        // Context from which the adapter was called.
    private   CloudSyncManager   mCloudSyncManager;                 // A reference to object of CloudSyncManager class of the parent activity.
    private   DBLogger           dbLogger;                          // A reference to object of DBLogger class of the parent activity.
    /**
     * The same object the adapter reads through getItem, so edits made here appear after
     * notifyDataSetChanged.
     */
    public    List<ChecklistItem> itemsList;                        // Checklist's list of items.


    /**
     * Divides touch distances in onItemTouch and scales its tap threshold.
     */
    public    float              density;                           // Store the pixel density of display.
    /**
     * x1 and y1 hold the ACTION_DOWN point, x2 and y2 a later point of the same gesture, and dx
     * and dy their scaled differences.
     */
    private   float              x1,x2,y1,y2, dx, dy;               // Coordinates of the current touch event.
    /**
     * The price field last tapped, in whichever row it sits; focus changes, the Next action and
     * input normalization all act on this one reference.
     */
    EditText                     priceEditText;                     // EditText of the current clicked row.
    /**
     * Reassigned on every getView call; the listeners set up there read priceEditText instead.
     */
    ItemHolder                   holder;
    /**
     * The three total labels are only updated when they are non-null, so the adapter works without
     * them.
     */
    TextView totalPriceTextView;
    TextView totalItemsTextView;
    TextView totalPriceCurrencyView;
    private InputMethodManager keyboard;
    private Handler              mHandler;                          // Handler.
    private Handler              mPriceTextHandler;
    /**
     * Delay in ms before a newly focused price field is rewritten in full form: 250 after a real
     * touch, 0 for a synthetic Next tap or once the keyboard reports it is shown, and 800 again
     * after Next hides the keyboard.
     */
    int     timer                   = 800;                                // Delay time
    /**
     * -1 means no debounced save is pending for any row.
     */
    int     lastTouchedPosition     = -1;                       // Position of price text edited.
    Float   lastEnteredPrice        = 0f;                       // Last entered price.
    /**
     * True from ACTION_DOWN until the next event of the gesture has been judged as a tap or a
     * drag.
     */
    boolean isClicked               = true;                             // Was the user previous event click?
    /**
     * Marks a tap made by the Next action, so the focus listener does not scroll a second time.
     */
    boolean isFakeclick             = false;
    /**
     * Set when the touch was a drag or landed on the row itself, so gaining focus does not bring
     * up the keyboard.
     */
    private boolean isLvClicked     = false;


    // Constructor
    public ChecklistAdapter(Context context, int textViewResourceId, List<ChecklistItem> items, DBLogger dbLogger, DragSortListView list, CloudSyncManager cloudSyncManager)
    {
        super(context, textViewResourceId, items);

        this.context                = context;                      // Context from which the adapter was called.
        this.dbLogger               = dbLogger;                     // A reference to object of DBLogger class of the parent activity.
        this.itemsList              = items;                        // Checklist's list of items.
        this.lv                     = list;                         // ListView
        this.mCloudSyncManager      = cloudSyncManager;             // A reference to object of CloudSyncManager class of the parent activity.
        // No-argument Handlers post to the Looper of the creating thread; mHandler runs the
        // debounced save and mPriceTextHandler the delayed price rewrite, so the two can be
        // cancelled independently.
        this.mHandler               = new Handler();                // Handler.
        this.mPriceTextHandler      = new Handler();
        this.mSelectedItemsIds      = new SparseBooleanArray();     // For storing multiple selected items in the listview.
        this.keyboard               =  (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

    }



    // Get a view that displays the data at the specified position in the data set.
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {

        // Cleared first so that a stale holder from the previous row is never reused.
        holder  = null;
        View v  = convertView;

        // A watcher is attached only when a row is inflated; recycled rows keep theirs and are
        // retargeted through setPosition, so one EditText never collects several watchers.
        if(v == null)
        {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            v = inflater.inflate(R.layout.checklist_element,null);
            holder = new ItemHolder();
            holder.checkBox = (CheckBox)v.findViewById(R.id.checkBox);
            holder.textView = (TextView)v.findViewById(R.id.checklistElementTextView);
            holder.editText = (EditText) v.findViewById(R.id.checklistElementPriceView);
            holder.imageView = (ImageView)v.findViewById(R.id.imageView2);
            holder.currencyText = (TextView) v.findViewById(R.id.checklistElementPriceSymbol);
            holder.mWatcher = new MyTextWatcher();
            holder.editText.addTextChangedListener(holder.mWatcher);
            v.setTag(holder);

        }
        else
        {
            holder = (ItemHolder)v.getTag();
        }

        // Get the ChecklistItem object retrieved from the database.
        final ChecklistItem item = getItem(position);

        // A null item leaves the view as it came, either freshly inflated or recycled with old
        // contents.
        if(item != null)
        {
            // Set checklist item name.
            if (item.getItemName() != null) {
                holder.textView.setText(item.getItemName());
            }

            // Text size follows the settings on every bind, so changing the setting takes effect
            // on the next refresh.
            holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, HelperFunctions.convertToSP(MainActivity.getSettingsData(context).getItemFontSize()));

            // Set the proper colour of item text.
            if(item.getStatus() && MainActivity.getSettingsData(context).isGreyOut())
                holder.textView.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.itemCheckedTextColor));
            else
                holder.textView.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.itemTextColor));

            holder.checkBox.setChecked(item.getStatus());
            // The watcher is switched off while the stored price is written, so binding is not
            // mistaken for typing and does not schedule a save; it is switched back on after
            // binding.
            holder.mWatcher.setActive(false);
            holder.editText.setText(HelperFunctions.formatPriceFToS(item.getItemPrice()));

            holder.editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, HelperFunctions.convertToSP(MainActivity.getSettingsData(context).getPriceFontSize()));
            // The currency symbol is drawn one unit larger than the price next to it.
            holder.currencyText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, HelperFunctions.convertToSP(MainActivity.getSettingsData(context).getPriceFontSize()) + 1);



            // The handle is visible only when the list's sort setting allows manual reordering, as
            // showDragImage decides.
            if(showDragImage(item.getId()))
                holder.imageView.setVisibility(View.VISIBLE);
            else
                holder.imageView.setVisibility(View.GONE);

            if (ChecklistActivity.showBudget) {
                holder.currencyText.setVisibility(View.VISIBLE);
                holder.currencyText.setText(HelperFunctions.getCurrencySymbol(context));
                holder.editText.setVisibility(View.VISIBLE);

                // Set the proper colour of price text.
                if (item.getStatus() && MainActivity.getSettingsData(context).isGreyOut()) {
                    holder.currencyText.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.itemsColorPrimary));
                    holder.editText.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.itemCheckedTextColor));
                } else {
                    holder.currencyText.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.itemsColorPrimaryDark));
                    holder.editText.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.itemTextColor));
                }

                // Set onTouch listeners to price EditText and root of list row.
                holder.editText.setOnTouchListener(onItemTouch);
                // The row root shares the listener, so touches outside the price field reach the
                // non-EditText branch, which blocks focus from reaching the field.
                v.setOnTouchListener(onItemTouch);

                // For Next soft keyboard button.
                holder.editText.setOnEditorActionListener(new TextView.OnEditorActionListener(){
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Next removes focus from the current field, then fakes a tap on the price
                        // field of the row below so that the whole tap-and-focus path runs again.
                        if(actionId == EditorInfo.IME_ACTION_NEXT && priceEditText!=null)
                        {

                            priceEditText.setFocusable(false);
                            priceEditText.setFocusableInTouchMode(false);

                            //Focus to next price editText
                            if (lastTouchedPosition < lv.getCount() - 2) {
                                // Child indexes count from the first visible row: if
                                // lastTouchedPosition is 12 and the first visible position is 9,
                                // the current row is child 3 and the next one child 4.
                                int startPos = lastTouchedPosition - lv.getFirstVisiblePosition();
                                DragSortItemView ll = (DragSortItemView) lv.getChildAt(startPos + 1);
                                EditText nextPriceText = null;
                                if (ll != null)
                                    nextPriceText = (EditText) ll.findViewById(R.id.checklistElementPriceView);
                                if (nextPriceText != null) {
                                    // position is the one captured when this row was bound; rows
                                    // at or just above the last visible one are scrolled further
                                    // so the next field stays on screen.
                                    if (position == (lv.getLastVisiblePosition() - 1))
                                        lv.smoothScrollToPosition(lv.getLastVisiblePosition() + 1);
                                    else if (position == (lv.getLastVisiblePosition()))
                                        lv.smoothScrollToPosition(lv.getLastVisiblePosition() + 2);

                                    // A lone ACTION_UP at 0,0 with x1 and y1 also set to 0 gives
                                    // dx and dy of 0 in onItemTouch, which counts as a tap, and
                                    // timer 0 makes the full-price rewrite immediate.
                                    long downTime = SystemClock.uptimeMillis();
                                    long eventTime = SystemClock.uptimeMillis() + 100;
                                    isClicked = true;
                                    isFakeclick = true;
                                    x1 = 0;
                                    y1 = 0;
                                    timer = 0;
                                    nextPriceText.dispatchTouchEvent(
                                            MotionEvent.obtain(
                                                    downTime,
                                                    eventTime,
                                                    MotionEvent.ACTION_UP,
                                                    x1,
                                                    y1,
                                                    0
                                            )
                                    );
                                }
                            } else {
                                keyboard.hideSoftInputFromWindow(priceEditText.getWindowToken(), 0);
                                timer = 800;
                            }
                                // Consuming Next stops the default focus search; other actions
                                // return false and keep their default behaviour.
                                return true;
                            }
                        return false;
                    }
                });

            /* On click of the price EditText, show an abbreviated or empty price in full form
               and give the EditText focus. */
                holder.editText.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v) {

                        // A display abbreviated with b, m or k, or shown as "00.00", is swapped
                        // for the stored price: 0 clears the field, and 1500 becomes "1500.00"
                        // with the cursor at 4, before ".00", while 12.5 becomes "12.50" with the
                        // cursor at the end.
                        if(priceEditText!=null) {
                            String strOnClick = priceEditText.getText().toString();
                            if (strOnClick.contains("b") || strOnClick.contains("m") || strOnClick.contains("k")|| strOnClick.equalsIgnoreCase("00.00"))
                            {
                                Float price = getItem(position).getItemPrice();
                                if(price == 0)
                                    priceEditText.getText().clear();
                                else {
                                    String formatted = String.format("%.2f", price);
                                    if (formatted != null) {
                                        priceEditText.setText(formatted);
                                        int len;
                                        // The cursor index is capped at 16 no matter how long the
                                        // formatted text is.
                                        len = formatted.length()<=16?formatted.length():16;
                                        if(formatted.contains(".00"))
                                            priceEditText.setSelection((len-3));
                                        else
                                            priceEditText.setSelection((len));
                                    }

                                    priceEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, HelperFunctions.convertToSP(MainActivity.getSettingsData(context).getPriceFontSize()));
                                }
                            }
                            // Focus is requested only if missing, so a second tap does not
                            // retrigger the focus listener.
                            if(!priceEditText.isFocused()) {
                                priceEditText.requestFocus();
                            }
                        }

                    }
                });


                // Losing focus saves right away and cancels any pending debounced save, so the
                // value is not written twice; gaining focus shows the keyboard and schedules the
                // full-price rewrite.
                holder.editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // v is the price field itself, and findViewById on a view whose id matches
                        // returns that view.
                        final EditText editText = (EditText) v.findViewById(R.id.checklistElementPriceView);
                        if (!hasFocus) {
                            Float price = HelperFunctions.getPriceFromString(editText.getText().toString());
                            mHandler.removeCallbacks(mSaveDataTask);
                            savePriceToDB(price, position);

                            // Rebinding redraws the field in abbreviated form and refreshes the
                            // totals from the saved price.
                            notifyDataSetChanged();
                            // Making the field non-focusable again means a later touch on the row
                            // cannot refocus it without a tap on the field.
                            if (editText.isFocusable()) {
                                editText.setFocusable(false);
                                editText.setFocusableInTouchMode(false);
                            }
                        } else if (!isLvClicked) {
                            // Once the keyboard reports it is shown, timer drops to 0; this
                            // rewrite has already been posted with the old timer, so it only
                            // affects later focus gains.
                            keyboard.showSoftInput(priceEditText, 4,
                                    new ResultReceiver(null) {
                                        @Override
                                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                                            if (resultCode == InputMethodManager.RESULT_SHOWN
                                                    || resultCode == InputMethodManager.RESULT_UNCHANGED_SHOWN) {
                                                timer = 0;
                                            }
                                        }
                                    });
                            // For a synthetic Next tap the editor action has already scrolled, so
                            // scrolling here would move the list twice.
                            if (!isFakeclick) {
                                if (position == (lv.getLastVisiblePosition() - 1))
                                    lv.smoothScrollToPosition(lv.getLastVisiblePosition() + 1);
                                else if (position == (lv.getLastVisiblePosition()))
                                    lv.smoothScrollToPosition(lv.getLastVisiblePosition() + 2);
                            }

                            // Repeats the click handler's full-form rewrite after timer ms,
                            // reading the price stored for the bound position at the time it runs.
                            mPriceTextHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Float price = getItem(position).getItemPrice();
                                    if (price == 0)
                                        editText.getText().clear();
                                    else {
                                        String formatted = String.format("%.2f", price);
                                        if (formatted != null) {
                                            editText.setText(formatted);
                                            int len;
                                            len = formatted.length()<=16?formatted.length():16;
                                            if (formatted.contains(".00"))
                                                editText.setSelection((len-3));
                                            else
                                                editText.setSelection((len));
                                        }
                                        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, HelperFunctions.convertToSP(MainActivity.getSettingsData(context).getPriceFontSize()));
                                    }
                                }
                            }, timer);

                        }
                    }
                });
            }

            else {
                // Without a budget both price views are hidden, and none of the price listeners
                // are set up in this bind.
                holder.currencyText.setVisibility(View.GONE);
                holder.editText.setVisibility(View.GONE);
            }


            // Position is set before the watcher is reactivated, so the first real edit is stored
            // against this row.
            holder.mWatcher.setPosition(position);
            holder.mWatcher.setActive(true);

            if(ChecklistActivity.showBudget) {

                // Update total price label with the new price.
                if (totalPriceTextView != null) {

                    // The total is fetched with the item's getId(), the same key passed to
                    // fetchClistSortById in showDragImage.
                    Float totalPrice = dbLogger.fetchItemsTotalPrice(getItem(position).getId());

                    // Zero or more than ten million goes through formatPriceFToS; anything else
                    // gets two decimals, e.g. 2500 shows "2500.00".
                    if(totalPrice == 0 || totalPrice > (10 * HelperFunctions.MILLION))
                        totalPriceTextView.setText(HelperFunctions.formatPriceFToS(totalPrice));
                    else
                        totalPriceTextView.setText(String.format("%.2f", totalPrice));

                    totalPriceTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, HelperFunctions.convertToSP(MainActivity.getSettingsData(context).getPriceFontSize()));
                }

                if (totalItemsTextView != null) {
                    // Counts every item in the list, checked or not.
                    int count = itemsList.size();
                    totalItemsTextView.setText("" + count);
                    totalItemsTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, HelperFunctions.convertToSP(MainActivity.getSettingsData(context).getPriceFontSize()));
                }
            }


        }


        return v;
    }

    /* Show drag image if:
       1. sortBy is -1
       OR
       2. sortBy is the global default, prices are hidden and "Do not sort" is selected in settings
          for items with no price.
       OR
       3. sortBy is the global default, prices are shown and "Do not sort" is selected in settings
          for items with price.
       These configurations allow the user to manually modify the item order.
    */
    boolean showDragImage(int id) {

        boolean result;
        // Manual order is allowed for sortBy -1, or for 10 when the settings choice that matches
        // the current price visibility is DO_NOT_SORT.
        int sortBy = dbLogger.fetchClistSortById(id);
        if(sortBy == -1 ||
                (sortBy == 10
                        && !ChecklistActivity.showBudget
                        && MainActivity.getSettingsData(context).getSortItemsNoPriceBy().equals(TorlavexConstants.SortItemsBy.DO_NOT_SORT)) ||
                (sortBy == 10
                        && ChecklistActivity.showBudget
                        && MainActivity.getSettingsData(context).getSortItemsBy().equals(TorlavexConstants.SortItemsBy.DO_NOT_SORT)))
            result = true;
        else
            result = false;

        return result;
    }

    /* Sort by price and update listview if sortBy is set to:
       1. "Sort by price"
       or
       2. sortBy is "global default", user pref is to sort items with price by price and prices are shown
    */
    void sortAndRefresh() {

        // Sort in place
        if (!isEmpty()) {
            // The sort setting is read through the first item's id, so an empty adapter is skipped
            // before any lookup.
            ClistFields clistData = dbLogger.fetchClistRecordById(itemsList.get(0).getId());
            // Sorts for sortBy 2, or for 10 when prices are shown and the global setting for
            // priced items is PRICE.
            if (clistData != null && (clistData.getSortBy() == 2 ||
                    (clistData.getSortBy() == 10
                            && MainActivity.getSettingsData(context).getSortItemsBy().equals(TorlavexConstants.SortItemsBy.PRICE)
                            && ChecklistActivity.showBudget))) {
                sort(new Comparator<ChecklistItem>() {
                    @Override
                    public int compare(ChecklistItem arg0, ChecklistItem arg1) {
                        // Float.compareTo orders prices from lowest to highest.
                        return arg0.getItemPrice().compareTo(arg1.getItemPrice());
                    }
                });
                notifyDataSetChanged();
            }
        }
    }

    // Make changes to the price EditText when clicked.
    private void setPriceEditTextFocusability(boolean toFocus) {

        if(priceEditText != null ) {

            // Clearing focus first fires the focus listener, which saves the typed price; only
            // then is the field made non-focusable so the row cannot refocus it.
            if(!toFocus) {
                    if(priceEditText.isFocused()) {
                        priceEditText.clearFocus();
                    }

                if (priceEditText.isFocusable()) {
                    priceEditText.setFocusable(false);
                    priceEditText.setFocusableInTouchMode(false);
                }
            }

            else {

                // Focusability must be restored before requestFocus, which does nothing on a
                // non-focusable view.
                if(!priceEditText.isFocusable()) {
                    priceEditText.setFocusable(true);
                    priceEditText.setFocusableInTouchMode(true);
                }

                if(!priceEditText.isFocused()) {
                    priceEditText.requestFocus();
                }
            }}
    }

    // Touch event handling for price EditView and ListView row.
    View.OnTouchListener onItemTouch = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch (View v, MotionEvent event) {
            if(v instanceof EditText) {
                // The price field's grandparent is the row layout whose descendant focusability is
                // switched below.
                View parentView = (View) v.getParent();
                LinearLayout ll = (LinearLayout) (parentView.getParent());

                isLvClicked = false;

                //Getting touch coordinates & checking if it was a click. (No drag)
                if (event != null && event.getAction() == MotionEvent.ACTION_DOWN){
                    isClicked = true;
                    isFakeclick = false;
                    x1 = event.getX();
                    y1 = event.getY();
                    timer = 250;
                    return false;
                }

                // A null event takes the tap path directly, without any distance test.
                if (event == null) {
                    ll.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                    priceEditText = (EditText) v;
                    setPriceEditTextFocusability(true);
                    return false;
                }
                // A later event is judged once: with density 2, a move under 8 px across and 4 px
                // down is a tap, and anything larger is a drag.
                if (isClicked & event != null) {
                    x2 = event.getX();
                    y2 = event.getY();
                    dx = Math.abs(x2 - x1) / density;
                    dy = Math.abs(y2 - y1) / density;
                    if (dx < 2 * density && dy < density) {
                        // Clearing isClicked stops later move events of the same gesture from
                        // being judged again.
                        isClicked = false;
                        ll.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                        // Store the currently clicked priceEditText reference.
                        priceEditText = (EditText) v;

                        // Set focusability of the priceEditText.
                        setPriceEditTextFocusability(true);
                    }

                    // Drag event.
                    else {
                        // A drag drops the pending debounced save; if the field was focused,
                        // clearing its focus below still saves through the focus listener.
                        if (lastTouchedPosition != -1) {
                            mHandler.removeCallbacks(mSaveDataTask);
                            lastTouchedPosition = -1;
                        }
                        isClicked = false;
                        isLvClicked = true;
                        setPriceEditTextFocusability(false);
                        // Returning true keeps the drag from reaching the EditText, so it does not
                        // place a cursor or open the keyboard.
                        return true;
                    }
                }
            }
            else{
                // A touch on the row blocks focus from reaching its children and removes it from
                // the price field; returning false lets the list handle the click or drag.
                if (lastTouchedPosition != -1) {
                    mHandler.removeCallbacks(mSaveDataTask);
                    lastTouchedPosition = -1;
                }
                isClicked = false;
                isLvClicked = true;
                LinearLayout ll = (LinearLayout)v;
                ll.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                setPriceEditTextFocusability(false);
            }
            return false;
        }
    };


    // My class to implement a TextWatcher interface.
    class MyTextWatcher implements TextWatcher {

        private int position;
        private boolean mActive;

        void setPosition(int p) { position = p;


        }

        void setActive(boolean active) {

            this.mActive = active;

        }


        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s)
        {
            String text;

            // Calls toString() on the parameter s and stores it in a String variable called text.
            text = s.toString();
            // Limiting the user's input.
            if(((text) != null) && !(text.isEmpty()) && priceEditText != null) {

                // The normalized text replaces the field only when it differs and has no b, m or k
                // suffix, so abbreviated displays are never rewritten while being shown.
                text = HelperFunctions.PerfectDecimal(s.toString(), 13, 2);

                if (!text.equals(s.toString())) {
                    if (!s.toString().contains("b") && !s.toString().contains("m") && !s.toString().contains("k")) {
                        priceEditText.setText(text);
                        // Length of the text now in the price EditText.
                        int pos = priceEditText.getText().length();
                        // Sets the position of the cursor in the EditText Box.
                        priceEditText.setSelection(pos);
                    }
                }
            }

            // Each active change records the row and parsed price and restarts the 300 ms
            // countdown, so typing 1, 2 and 5 with short gaps leads to one save of 125.
            if(this.mActive) {

                lastTouchedPosition = position;
                lastEnteredPrice = HelperFunctions.getPriceFromString(text);
                mHandler.removeCallbacks(mSaveDataTask);
                mHandler.postDelayed(mSaveDataTask, 300);
            }
        }

    }

    // Runnable implementation which will run by handler asynchronously after time passed in delay.
    Runnable mSaveDataTask = new Runnable() {
        @Override
        public void run() {

            savePriceToDB(lastEnteredPrice, lastTouchedPosition);
        }
    };


   /*  Update the database record of the item price.
       Update total price label.
    */
    public void savePriceToDB(Float price, int position) {

        // Update database.
        itemsList.get(position).setItemPrice(price);
        // The in-memory item is updated before the database record, so a later rebind shows the
        // new price even before any reload.
        dbLogger.updateItemRecord(itemsList.get(position), itemsList.get(position).getItemName());

        // Update total price label with the new price.
        if (totalPriceTextView != null) {

            // Uses the same zero and ten-million rule as getView, but leaves the text size as it
            // is and does not rebind the list.
            Float totalPrice = dbLogger.fetchItemsTotalPrice(itemsList.get(position).getId());

            if(totalPrice == 0 || totalPrice > (10 * HelperFunctions.MILLION))
                totalPriceTextView.setText(HelperFunctions.formatPriceFToS(totalPrice));
            else
                totalPriceTextView.setText(String.format("%.2f", totalPrice));
        }


    }



    // Remove an element from list and call notify to refresh the list.
    @Override
    public void remove(ChecklistItem item)
    {
        // The database record is deleted first; the superclass remove is not called, and the
        // removal from itemsList acts on the adapter's own data because both share one list.
        dbLogger.deleteItemRecord(item.getItemName(), item.getId());
        itemsList.remove(item);
        notifyDataSetChanged();
    }


    // Implementation for Multiple selection of items in the ListView.
/*----------------------------------------Multiple selection of items in the ListView-------------------------------------------------------------*/

    // Called when a row in the listview is selected.
    public void toggleSelection(int position)
    {
        // A missing key reads as false, so the first toggle of a row selects it.
        selectView(position, !mSelectedItemsIds.get(position));
    }


    // Remove selection after action mode is closed or we unselect a selected items.
    public void removeSelection()
    {
        // A new array is created instead of clearing the old one, so an array returned earlier by
        // getSelectedIds keeps its old contents.
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    //Put or delete selected position into SparseBooleanArray
    public void selectView(int position, boolean value)
    {
        // Each change rebinds the list so selection highlighting can follow.
        if(value)
            mSelectedItemsIds.put(position, value);
        else
            mSelectedItemsIds.delete(position);

        notifyDataSetChanged();
    }

    // Get total selected row count.
    public int getSelectedCount()
    {
        return mSelectedItemsIds.size();
    }

    // Return all selected rows.
    public SparseBooleanArray getSelectedIds()
    {
        // Returns the live array, which later toggles change until removeSelection replaces it.
        return mSelectedItemsIds;
    }

    // View holder class for a list row.
    static class ItemHolder
    {
        CheckBox          checkBox;
        TextView          textView;
        EditText          editText;
        ImageView         imageView;
        TextView          currencyText;
        MyTextWatcher mWatcher;

    }



}
