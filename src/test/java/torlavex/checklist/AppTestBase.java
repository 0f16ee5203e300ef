package torlavex.checklist;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Date;

import torlavex.checklist.database.DBLogger;
import torlavex.checklist.recordfields.ChecklistItem;
import torlavex.checklist.recordfields.ClistFields;
import torlavex.checklist.reminder.ScheduleService;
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
        bindScheduleService(app);
    }

    /**
     * Does the host's part for ScheduleClient: binding to ScheduleService hands its binder.
     */
    static void bindScheduleService(Application app) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, ScheduleService.class), new ComponentName(app, ScheduleService.class),
                Robolectric.buildService(ScheduleService.class).create().get().onBind(null));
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
