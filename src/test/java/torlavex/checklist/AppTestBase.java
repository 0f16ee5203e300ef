package torlavex.checklist;

import android.app.Application;
import android.os.Looper;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Date;

import torlavex.checklist.database.DBLogger;
import torlavex.checklist.recordfields.ChecklistItem;
import torlavex.checklist.recordfields.ClistFields;
import torlavex.checklist.utility.TorlavexConstants;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: a fresh database for each test and records stored through DBLogger.
 */
public abstract class AppTestBase {

    protected Application app;
    protected DBLogger db;

    @Before
    public void freshDatabase() throws Exception {
        // DBLogger keeps one database helper per process; each test has a new application
        Field manager = DBLogger.class.getDeclaredField("dbManager");
        manager.setAccessible(true);
        manager.set(null, null);
        app = RuntimeEnvironment.getApplication();
        db = new DBLogger(app);
    }

    protected int storeChecklist(String title) {
        return storeChecklist(title, TorlavexConstants.CATEGORY_DEFAULT_ID);
    }

    protected int storeChecklist(String title, int categoryId) {
        ClistFields clist = new ClistFields();
        clist.setcListTitle(title);
        clist.setDate(new Date().getTime());
        clist.setCategoryId(categoryId);
        db.insertChecklistRecord(clist);
        return db.fetchClistIdFromTitle(title);
    }

    protected void storeItem(int clistId, String name, float price, boolean checked) {
        ChecklistItem item = new ChecklistItem();
        item.setId(clistId);
        item.setItemName(name);
        item.setItemPrice(price);
        item.setStatus(checked);
        db.insertItemRecord(item);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
