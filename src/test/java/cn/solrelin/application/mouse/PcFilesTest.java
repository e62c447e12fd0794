/*
 * Checks the PC files tab against a PcStandIn whose files folder is a temporary directory, shown
 * on the phone as drive C:. Setup creates six files and starts the PcStandIn before the app. It
 * then sets two preferences, logs in, and opens tab 3. Each test waits for log lines the PcStandIn
 * records, then reads list rows built straight from the adapter. The same ListView is read again
 * after each type button, so list contents depend on which request came last.
 */
package cn.solrelin.application.mouse;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import stubs.PcStandIn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The PC files tab against the PC stand-in, whose files folder stands for drive C:. */
@RunWith(RobolectricTestRunner.class)
public class PcFilesTest {
    @Rule
    public TemporaryFolder disk = new TemporaryFolder();
    private PcStandIn pc;
    private ActivityController<MainActivity> main;
    private TabHost tabs;
    private FileListActivity files;

    @Before
    public void logInAndOpenFileTab() throws Exception {
        // Three of these files are slides (one a shortcut), and one each is text, web page and
        // audio, so every type button has a known count.
        for (String f : new String[] { "Users/someone/Documents/report.ppt", "Recent/deck.pptx.lnk", "b.pptx", "notes.txt",
                "page.html", "song.mp3" }) {
            File file = new File(disk.getRoot(), f);
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
        // The app is started only after the PcStandIn is listening.
        pc = new PcStandIn().announce(false).files(disk.getRoot()).start();
        main = AppDriver.startApp();
        tabs = (TabHost) main.get().findViewById(android.R.id.tabhost);
        AppDriver.preferences("pre_key_snapshot", false, "pre_key_setted_auto_link", true);
        AppDriver.logIn(main.get(), "");
        main.get().findViewById(R.id.main_file).performClick();
        files = AppDriver.tab(main.get(), 3);
    }

    @After
    public void stop() {
        AppDriver.stop(main, pc);
    }

    /** Waits for the list asked for (the loading dialog is gone); its size. */
    private int listed() {
        // The app clears its progressDialog field when the list arrives, so a null field marks a
        // finished request even when the list is empty.
        AppDriver.waitFor("the file list", 10000, () -> files.progressDialog == null);
        return ((ListView) files.findViewById(R.id.file_list_list_view)).getAdapter().getCount();
    }

    private View row(int i) {
        ListView list = (ListView) files.findViewById(R.id.file_list_list_view);
        // Passing no view to reuse makes the adapter build a fresh row, so rows can be read
        // whether or not the list was laid out.
        return list.getAdapter().getView(i, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void tabListsSlidesWithLoadingDialogAndTypeButtonsAskForTheirs() {
        // The dialog is taken before any wait, so it is the one shown while the first request is
        // still open.
        android.app.Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());
        AppDriver.waitForLine(pc, "list files type 3", 10000);
        assertEquals(3, listed());
        assertFalse(loading.isShowing());
        View report = row(1);
        assertEquals("report.ppt", text(report, R.id.file_item_name));
        // The row's name is the bare file name, while its path is the full C: path with its middle
        // cut short.
        assertEquals("C:\\Users..uments\\report.ppt", text(report, R.id.file_item_path));
        ImageView icon = (ImageView) report.findViewById(R.id.file_item_type);
        assertEquals(R.drawable.file_type_ppt, shadowOf(icon.getDrawable()).getCreatedFromResId());
        int[] buttons = { R.id.file_list_type_txt, R.id.file_list_type_web, R.id.file_list_type_media };
        // The button order gives request types 0, 1 and 2, and each of these matches exactly one
        // created file.
        for (int type = 0; type < buttons.length; type++) {
            files.findViewById(buttons[type]).performClick();
            AppDriver.waitForLine(pc, "list files type " + type, 10000);
            assertEquals(1, listed());
        }
        // After the loop the media list is shown, and a file at the folder's root gets the bare
        // drive prefix.
        assertEquals("C:\\song.mp3", text(row(0), R.id.file_item_path));
    }

    @Test
    public void tappingEntryOpensItOnPcAndShowsMouseTab() {
        assertEquals(3, listed());
        ListView list = (ListView) files.findViewById(R.id.file_list_list_view);
        list.performItemClick(row(1), 1, 1);
        // The open command carries the full, unshortened path and the entry's type, and the app
        // then switches to tab 1.
        AppDriver.waitForLine(pc, "open \"C:\\Users\\someone\\Documents\\report.ppt\" type 3", 10000);
        AppDriver.waitFor("the mouse tab", 5000, () -> tabs.getCurrentTab() == 1);
    }

    @Test
    public void shortcutShowsWithoutLnkAndEmptyTypeShowsEmptyList() {
        assertEquals(3, listed());
        // A shortcut is named without its .lnk ending, but its path keeps it.
        assertEquals("deck.pptx", text(row(0), R.id.file_item_name));
        assertEquals("C:\\Recent\\deck.pptx.lnk", text(row(0), R.id.file_item_path));
        files.findViewById(R.id.file_list_type_pic).performClick();
        AppDriver.waitForLine(pc, "sent 0 files of type 4", 10000);
        // An empty answer still clears the loading dialog, so listed returns 0 rather than timing
        // out.
        assertEquals(0, listed());
    }
}
