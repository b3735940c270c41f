/*
 * Launches MainActivity with no location prepared and checks the first screen: toolbar title and
 * search action, the map fragment in content_frame, the drawer's entries and the toast asking to
 * determine the location.
 */
package org.fenvotra.finder;

import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsTheMapScreenWithToolbarAndDrawer() {
        MainActivity activity = TestSupport.launch().get();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Finder", toolbar.getTitle().toString());
        assertTrue(toolbar.getMenu().findItem(R.id.search).getActionView() instanceof SearchView);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MainActivity.GMapFragment);
        // Four matches the Map, Saved, About and Website entries that ListsTest opens.
        assertEquals(4, ((ListView) activity.findViewById(R.id.left_drawer)).getAdapter().getCount());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.determine_the_location)));
    }
}
