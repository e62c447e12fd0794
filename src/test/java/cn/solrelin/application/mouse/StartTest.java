/*
 * Checks that a fresh start lands on the main activity, with the connection tab shown and
 * selected. The test first checks that the connection activity is tab 0 with main as its parent.
 * It then checks that the tab content is taller than the switcher bar. Finally it waits for the
 * connection list's adapter and checks the empty-list text and the checked radio button.
 */
package cn.solrelin.application.mouse;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsToMainWithConnectionTab() {
        ActivityController<MainActivity> main = AppDriver.startApp();
        TabHost tabs = (TabHost) main.get().findViewById(android.R.id.tabhost);
        // Tabs are tagged with their shown label, so the current tag equals the connection tab's
        // title string.
        assertEquals(main.get().getString(R.string.tab_connection), tabs.getCurrentTabTag());
        ConnectActivity connections = AppDriver.tab(main.get(), 0);
        assertNotNull(connections);
        // The tab's activity has the main activity as its parent.
        assertEquals(main.get(), connections.getParent());
        // the tab's content takes the screen above the tab bar
        assertTrue(main.get().findViewById(android.R.id.tabcontent).getHeight()
                > main.get().findViewById(R.id.main_switcher).getHeight());
        // The adapter is set later than the activity's creation, so the empty-list text is checked
        // only once it exists.
        AppDriver.waitFor("the connection list", 5000, () -> connections.adapter != null);
        assertEquals(View.VISIBLE, connections.findViewById(R.id.connect_no_conn).getVisibility());
        // The radio button for connections is checked to match the current tab.
        assertTrue(((RadioButton) main.get().findViewById(R.id.main_connection)).isChecked());
        main.pause().stop().destroy();
    }
}
