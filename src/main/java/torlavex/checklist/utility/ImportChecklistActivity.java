/*
 * Reads a pasted plain-text checklist from an EditText. It parses a title line ending in "
 * Checklist:" and the "[status] name [price]" lines that follow it into ChecklistItem objects,
 * then stores one checklist record plus its item records through DBLogger. If the title is already
 * taken, a dialog asks for a new one, saves it in userProvidedTitle and runs onImportClick again,
 * so the whole text is parsed again under that title. After a successful insert it opens
 * ChecklistActivity for the new title and finishes itself. Any exception during the import is
 * shown as a toast instead of being thrown on.
 */
package torlavex.checklist.utility;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Date;

import torlavex.checklist.ChecklistActivity;
import torlavex.checklist.MainActivity;
import torlavex.checklist.R;
import torlavex.checklist.database.DBLogger;
import torlavex.checklist.recordfields.ChecklistItem;
import torlavex.checklist.recordfields.ClistFields;

public class ImportChecklistActivity extends AppCompatActivity {

    private Dialog cListTitleDialog;
    /**
     * Empty means the title comes from the first pasted line; once the dialog sets it, it
     * overrides the pasted title for every later import in this activity instance.
     */
    private String userProvidedTitle = "";
    /**
     * Created in onStart and, if still null, in onResume, so it exists before a button click
     * reaches onImportClick.
     */
    private DBLogger dbLogger;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_checklist);
        // slide in animation
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

        // Setup app bar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
       dbLogger = new DBLogger(getApplicationContext());
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if ( dbLogger == null)
            dbLogger= new DBLogger(getApplicationContext());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }



    private void showToast(String msg)
    {
        // Null or empty messages are ignored rather than shown as a blank toast.
        if ( msg == null || msg.isEmpty())
            return;
        Toast toast = Toast.makeText(getApplicationContext(),msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public void onImportClick(View v) {
       try {

           EditText importedText = findViewById(R.id.importedText);
           String echecklistStr = importedText.getText().toString();

           String endSeparator = "\n";
           String extraTitleChar = " Checklist:";

           // String.split drops trailing empty strings, so blank lines at the end don't count
           // toward items.length; blank lines in the middle stay and are skipped in the loop.
           String[] items = echecklistStr.split(endSeparator);

           // Needs a title line ending in the marker plus at least one more line.
           if (items.length <= 1 || !items[0].endsWith(extraTitleChar)) {
               showToast("Invalid E-Checklist");
               return;
           }

           String cListTitle;
           if (userProvidedTitle.length() > 0)
               cListTitle = userProvidedTitle;
           else {
               // Strips the marker: "Groceries Checklist:" gives "Groceries", while a first line
               // of just " Checklist:" gives "" and is rejected below.
               cListTitle = items[0].substring(0, items[0].length() - extraTitleChar.length());
               if (cListTitle == null || cListTitle.length() <= 0) {
                   showToast("Checklist has no title");
                   return;
               }
           }

           ArrayList<ChecklistItem> checklistItems = new ArrayList<>();
           // Starts true; once any bracketed item lacks a trailing "[price]", it stays false for
           // all later items, and it also sets the checklist's hasPrice flag.
           boolean isValidPriceFormat = true;
           String nextItem;
           String openBracket = "[";
           String closeBracket = "]";

           // Starts at 1 because items[0] is the title line; blank lines and lines without "[" add
           // no item.
           for (int i = 1; i < items.length; i++) {
               nextItem = items[i];
               if (nextItem != null && nextItem.trim().length() > 0) {
                   String statusStr;
                   boolean itemStatus;
                   Float itemPrice = 0.0F;
                   String itemName;
                   if (nextItem.contains(openBracket)) {
                       // The status is the text between the first "[" and the first "]", and an
                       // uppercase "X" anywhere in it marks the item checked. A line with "[" but
                       // no "]" makes substring throw, which the catch turns into an error toast.
                       statusStr = nextItem.substring(nextItem.indexOf(openBracket) + 1, nextItem.indexOf(closeBracket));
                       itemStatus = statusStr.contains("X");

                       // The name starts two characters after the first "]": in "[X]: Milk [2.50]"
                       // the "]" is at index 2, so the name is "Milk [2.50]".
                       itemName = nextItem.substring(nextItem.indexOf(closeBracket) + 1 + 2, nextItem.length());

                       // A price counts only when the name ends with "]"; "Milk [2.50]" yields
                       // "2.50", which HelperFunctions.formatPriceSToF converts.
                       if (isValidPriceFormat && itemName.contains(openBracket) && itemName.contains(closeBracket)
                               && itemName.lastIndexOf(closeBracket) == (itemName.length() - 1)) {
                           String itemPriceStr = itemName.substring(itemName.lastIndexOf(openBracket) + 1, itemName.lastIndexOf(closeBracket));
                           itemPrice = HelperFunctions.formatPriceSToF(itemPriceStr);
                       } else {
                           isValidPriceFormat = false;
                       }

                       ChecklistItem currentItem = new ChecklistItem();
                       currentItem.setStatus(itemStatus);
                       if (isValidPriceFormat) {
                           currentItem.setItemPrice(itemPrice);
                           // Cuts at the last "[", so "Milk [2.50]" is stored as "Milk" with its
                           // price; once prices are off, the whole text after the status is kept
                           // as the name.
                           currentItem.setItemName(itemName.substring(0, itemName.lastIndexOf(openBracket)).trim());
                       } else
                           currentItem.setItemName(itemName);

                       checklistItems.add(currentItem);
                   }
               }
           }
           // Checked only after parsing; on a clash the dialog calls this method again, which
           // repeats the whole parse with the new title.
           if (MainActivity.PlaceholderFragment.checkIfItemNameExists(cListTitle)) {
               showToast("This checklist already exists \nPlease provide another title");
               reenterTitle(v);
               return;
           }

           if (checklistItems.size() == 0) {
               showToast("Empty checklist");
               return;
           }

           ClistFields clistObj = new ClistFields();
           clistObj.setcListTitle(cListTitle);
           clistObj.setDate((new Date()).getTime());
           clistObj.setHasPrice(isValidPriceFormat ? 1 : 0);

           dbLogger.insertChecklistRecord(clistObj); // insert checklist
           // The new record's id is looked up by title, which relies on the uniqueness check
           // above; each item gets that id before it is inserted.
           int clistId = dbLogger.fetchClistIdFromTitle(cListTitle);
           for (ChecklistItem item : checklistItems) {
               item.setId(clistId);
               dbLogger.insertItemRecord(item); // insert checklist items
           }
           Intent intent = new Intent(this, ChecklistActivity.class);
           intent.putExtra(TorlavexConstants.CHECKLIST_NAME, cListTitle);
           // If a ChecklistActivity is already in the task, the activities above it are cleared.
           intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
           startActivity(intent);
           showToast("Checklist imported successfully");
           finish();
       }
       catch (Exception ex)
       {
           ex.printStackTrace();
           showToast("Error importing data: " + ex.getMessage());
       }
    }

    /**
     * Builds and shows a new dialog on each call; a blank or taken title shows a toast and calls
     * this method again, while Cancel only dismisses. Always returns true.
     */
    public boolean reenterTitle(final View view) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Get the layout inflater
        LayoutInflater inflater = getLayoutInflater();

        // Set the custom layout
        View customContent = inflater.inflate(R.layout.import_title_dialog, null);
        builder.setView(customContent)

                // Add action buttons
                .setPositiveButton("Import", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // get reference to active dialog
                        EditText editTitleText = cListTitleDialog.findViewById(R.id.importTitleText);

                        if ( editTitleText != null) {
                            String newTitle = editTitleText.getText().toString();
                            // Removing the spaces makes an all-spaces title count as blank.
                            if (newTitle.replace(" ", "").length() == 0) {
                                showToast("Please enter title");
                                reenterTitle(view);
                                return;
                            }
                            if (MainActivity.PlaceholderFragment.checkIfItemNameExists(newTitle)) {
                                showToast("This checklist title already exists \nPlease provide another title");
                                reenterTitle(view);
                                return;
                            }
                            // The duplicate check above uses the untrimmed text, but the trimmed
                            // text is what gets stored and imported.
                            userProvidedTitle = newTitle.trim();
                            onImportClick(view);
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        return; // User cancelled the dialog
                    }
                });
        // Create the AlertDialog object and return it
        cListTitleDialog =  builder.create();
        // Opens the keyboard together with the dialog so the title can be typed at once.
        cListTitleDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        cListTitleDialog.show();
        return true;
    }

    public void onCancelClick(View v) {
        onBackPressed();
    }

}
