package torlavex.checklist;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import torlavex.checklist.recordfields.ClistFields;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    @Test
    public void startsOnTheListOfStoredChecklists() {
        storeChecklist("Groceries");
        storeChecklist("Trip");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        ListView list = activity.findViewById(R.id.clistsView);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Groceries", ((ClistFields) list.getAdapter().getItem(0)).getcListTitle());
        assertEquals("Trip", ((ClistFields) list.getAdapter().getItem(1)).getcListTitle());
    }
}
