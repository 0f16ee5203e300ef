/*
 * Seeds the app's database, starts one activity and reports what it shows, all within a single
 * Robolectric test method. Every record is written through DBLogger before the activity is built.
 * The activity is taken through its lifecycle and the main looper is drained before anything is
 * read. The decor view is then walked for visible text, followed by any dialog still showing and
 * the latest toast. Finally the view is drawn at its laid-out size into a PNG.
 */
package torlavex.checklist;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.Date;

import torlavex.checklist.database.DBLogger;
import torlavex.checklist.recordfields.CategoryFields;
import torlavex.checklist.recordfields.ChecklistItem;
import torlavex.checklist.recordfields.ClistFields;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, the app's host here (see README): stores the checklists that
 * -Dclists names ("Category/Title:item,item;Title"), starts -Dactivity (MainActivity by default) with each
 * -Dextra.NAME=value as a string extra, prints the texts on screen and writes -Dshot
 * (target/screen.png). Left out of the test run; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        DBLogger dbLogger = new DBLogger(RuntimeEnvironment.getApplication());
        AppTestBase.bindScheduleService(RuntimeEnvironment.getApplication());
        // An unset property gives one empty entry; it and blank entries such as " ; " are skipped.
        for (String clist : System.getProperty("clists", "").split(";")) {
            if (clist.trim().isEmpty())
                continue;
            // Only the first ':' splits, so "Home/Groceries:milk,eggs" gives "Home/Groceries" and
            // "milk,eggs"; without a ':' there is one part and the list gets no items.
            String[] parts = clist.split(":", 2);
            ClistFields fields = new ClistFields();
            // "Category/Title" puts the checklist in that category
            if (parts[0].contains("/")) {
                // The category is the text before the first '/', so "A/B/C" gives category "A" and
                // title "B/C".
                String category = parts[0].substring(0, parts[0].indexOf('/')).trim();
                if (dbLogger.fetchCategoryByName(category) == null)
                    dbLogger.insertCategoryRecord(new CategoryFields(null, category, 1));
                fields.setCategoryId(dbLogger.fetchCategoryId(category));
                parts[0] = parts[0].substring(parts[0].indexOf('/') + 1);
            }
            fields.setcListTitle(parts[0].trim());
            fields.setDate(new Date().getTime());
            dbLogger.insertChecklistRecord(fields);
            if (parts.length > 1) {
                for (String name : parts[1].split(",")) {
                    ChecklistItem item = new ChecklistItem();
                    item.setItemName(name.trim());
                    // The item gets the list's id, looked up by title, so the list must be
                    // inserted first.
                    item.setId(dbLogger.fetchClistIdFromTitle(parts[0].trim()));
                    dbLogger.insertItemRecord(item);
                }
            }
        }

        // Throws ClassNotFoundException for an unknown name and ClassCastException when the class
        // is not an Activity.
        Class<? extends Activity> activityClass = Class.forName(
                System.getProperty("activity", MainActivity.class.getName())).asSubclass(Activity.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), activityClass);
        // substring(6) drops "extra.", so -Dextra.title=Trip adds the string extra "title" with
        // the value "Trip".
        for (String key : System.getProperties().stringPropertyNames())
            if (key.startsWith("extra."))
                intent.putExtra(key.substring(6), System.getProperty(key));
        // setup() runs create, start, post-create, resume and visible; idling then runs the work
        // posted to the main looper.
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activityClass.getSimpleName() + " ==");
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog ==");
            printTexts(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());

        // Bitmap.createBitmap throws IllegalArgumentException if the decor view was laid out with
        // zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String shot = System.getProperty("shot", "target/screen.png");
        // A relative path resolves against the working directory; a missing folder makes
        // FileOutputStream throw FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + shot);
    }

    /**
     * Walks depth-first; a view that is not VISIBLE hides its whole subtree, and empty texts are
     * skipped.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0)
                System.out.println(text);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
