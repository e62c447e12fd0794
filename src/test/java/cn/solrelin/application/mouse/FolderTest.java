/*
 * Robolectric tests of the folder tab. Before each test, mounted() sets two preferences, reports
 * external storage as mounted, registers an in-memory MediaRows provider and wipes both the app
 * folder and the old folder; afterwards the app and PcStandIn are stopped and the app folder is
 * wiped again. Helpers write files, open the tab once its root listing has loaded, and read the
 * adapter's LocalFile list. Other helpers tap, check or go back on rows built fresh from the
 * adapter, and spot question dialogs by their exact title text. The tests cover the startup move
 * of old files, refusal without storage, browsing, viewing, sending with progress and cancel,
 * receiving pushes, a cut-short import, a failed packing and deletion.
 */
package cn.solrelin.application.mouse;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.solrelin.application.mouse.common.AppConstants;
import cn.solrelin.application.mouse.common.CommandSender;
import cn.solrelin.application.mouse.common.LocalFile;
import stubs.PcStandIn;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The folder tab on the phone's SmartMouse folder, and file transfers with the PC stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FolderTest {
    /**
     * The app folder comes from AppConstants.smartMouseDir, and the old folder sits under
     * externalRoot. Both are wiped before each test so leftovers cannot change a listing. The
     * startup test checks that the old folder's mouse subfolder is moved into root.
     */
    private final File root = new File(AppConstants.smartMouseDir), old = new File(AppConstants.externalRoot, "solrelin");
    /**
     * Stays null until a test starts the app itself or folderTab() starts it.
     */
    private ActivityController<MainActivity> main;
    private PcStandIn pc;

    /** The device's MediaStore provider ("media"): image, audio and video rows as the media scanner adds them. */
    public static class MediaRows extends ContentProvider {
        /**
         * SQLiteDatabase.create(null) gives an in-memory database, so rows last only as long as
         * this provider instance; mounted() registers a new one for each test.
         */
        private final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            // Table names match the URI's second path segment, so query and insert can pick a
            // table straight from the URI. _data holds the file path and date_added the time
            // value.
            for (String t : new String[] { "images", "audio", "video" })
                db.execSQL("create table " + t + " (_id integer primary key, _data text, date_added integer)");
            return true;
        }

        @Override // content://media/external/images/media: table images
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            return db.query(uri.getPathSegments().get(1), columns, where, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues row) {
            // db.insert returns the new row id, or -1 on failure, and that value is appended to
            // the URI as it is.
            return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(1), null, row));
        }

        /**
         * Deleting, updating and type lookup do nothing here, because the tests only add rows and
         * read them back.
         */
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues row, String where, String[] args) { return 0; }
        @Override public String getType(Uri uri) { return null; }
    }

    @Before
    public void mounted() {
        // Turns snapshots off and sets pre_key_setted_auto_link before any test starts the app, so
        // startApp sees these values.
        AppDriver.preferences("pre_key_snapshot", false, "pre_key_setted_auto_link", true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Binds MediaRows to the "media" authority so MediaStore content URIs resolve to it.
        Robolectric.setupContentProvider(MediaRows.class, "media");
        wipe(root);
        wipe(old);
    }

    @After
    public void stop() {
        AppDriver.stop(main, pc);
        wipe(root);
    }

    /**
     * Deletes children before the folder itself, because File.delete fails on a folder that is not
     * empty. listFiles is null for plain files and missing paths, which ends the recursion. The
     * delete result is ignored, so wiping a missing path does nothing.
     */
    private static void wipe(File f) {
        File[] kids = f.listFiles();
        if (kids != null)
            for (File k : kids)
                wipe(k);
        f.delete();
    }

    private static File write(File dir, String name, byte[] bytes) throws Exception {
        File f = new File(dir, name);
        // mkdirs lets names with slashes, such as "mouse/notes.txt" or "docs/sub/b.txt", create
        // their subfolders first.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
        return f;
    }

    private static String read(File dir, String name) throws Exception {
        // Decodes with the platform's default charset; the tests only read back ASCII text.
        return new String(Files.readAllBytes(new File(dir, name).toPath()));
    }

    private FolderViewController folderTab() {
        // Starts the app only on the first call in a test; later calls reuse the running activity.
        if (main == null)
            main = AppDriver.startApp();
        main.get().findViewById(R.id.main_folder).performClick();
        // The folder tab is tab index 2 of the main screen.
        FolderViewController tab = AppDriver.tab(main.get(), 2);
        // The adapter is assigned only after the root listing has loaded, so rows are read only
        // after it appears, waiting at most 5 s.
        AppDriver.waitFor("the root listing", 5000, () -> tab.adapter != null);
        return tab;
    }

    /** Logs in to the stand-in from the connection tab's add dialog (open host, hinted address). */
    private FolderViewController loggedIn(PcStandIn standIn) throws Exception {
        // PcStandIn is started with announce(false), so login goes through the connection tab's
        // add dialog with "" passed to AppDriver.logIn.
        pc = standIn.announce(false).start();
        main = AppDriver.startApp();
        AppDriver.logIn(main.get(), "");
        // Transfers need the second link, so the folder tab is opened only after PcStandIn logs
        // "secondary link up", waiting up to 10 s.
        AppDriver.waitForLine(pc, "secondary link up", 10000);
        return folderTab();
    }

    @SuppressWarnings("unchecked")
    private static List<LocalFile> items(FolderViewController tab) {
        // This adapter answers position -1 with its whole backing list of LocalFile entries, hence
        // the unchecked cast.
        return (List<LocalFile>) tab.adapter.getItem(-1);
    }

    private static List<String> names(FolderViewController tab) {
        return items(tab).stream().map(LocalFile::getName).collect(Collectors.toList());
    }

    private static void waitShows(FolderViewController tab, String name, boolean shown) {
        // Comparing contains() with the wanted value lets one helper wait for a name either to
        // appear or to vanish.
        AppDriver.waitFor(name + " listed " + shown, 5000, () -> names(tab).contains(name) == shown);
    }

    private static View row(FolderViewController tab, String name) {
        AbsListView list = (AbsListView) tab.findViewById(R.id.folder_list);
        // Builds a fresh, unattached row view for the name's position. If the name is not listed,
        // indexOf gives -1 and the adapter is asked for position -1.
        return list.getAdapter().getView(names(tab).indexOf(name), null, list);
    }

    private static void tap(FolderViewController tab, String name) {
        int i = names(tab).indexOf(name);
        ((AbsListView) tab.findViewById(R.id.folder_list)).performItemClick(row(tab, name), i, i);
    }

    private static void check(FolderViewController tab, String name) {
        // Clicks the checkbox on a fresh row view, so the selection must be recorded by the row's
        // listener on the LocalFile and not in the view.
        row(tab, name).findViewById(R.id.file_item_check).performClick();
    }

    private static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    private static void back(FolderViewController tab) {
        // Only an ACTION_DOWN is sent; the tab reacts to the press itself.
        tab.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static boolean asked(String text) {
        // Counts only dialogs still showing that have an ask_dialog_title view whose text is
        // exactly the given string.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && d.findViewById(R.id.ask_dialog_title) != null
                && text.equals(((TextView) d.findViewById(R.id.ask_dialog_title)).getText().toString()));
    }

    /** Answers yes in the latest question dialog. */
    private static void confirm() {
        // Uses the most recently shown dialog, so it must follow directly after the question it
        // answers.
        ShadowDialog.getLatestDialog().findViewById(R.id.ask_dialog_positive).performClick();
    }

    private static void addMedia(Uri table, File dir, String name) {
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, new File(dir, name).getPath());
        // Every row gets the same date_added of 1.
        row.put(MediaStore.MediaColumns.DATE_ADDED, 1);
        RuntimeEnvironment.getApplication().getContentResolver().insert(table, row);
    }

    @Test
    public void startupMovesOldFolderAndClearsStaleFiles() throws Exception {
        // Seeds the old folder with a normal file and two files named like transfer leftovers, and
        // puts one lock file in the app's files dir. After startup only notes.txt may arrive in
        // root.
        write(old, "mouse/notes.txt", "kept".getBytes());
        write(old, "mouse/MYFILE@PC.LOCK", new byte[0]);
        write(old, "mouse/MYTXTLIST@PC", new byte[1]);
        write(RuntimeEnvironment.getApplication().getFilesDir(), "MYFILE@PC.LOCK", new byte[0]);
        main = AppDriver.startApp();
        assertFalse(new File(old, "mouse").exists());
        assertEquals("kept", read(root, "notes.txt"));
        assertFalse(new File(root, "MYFILE@PC.LOCK").exists() || new File(root, "MYTXTLIST@PC").exists());
        assertFalse(main.get().getFileStreamPath("MYFILE@PC.LOCK").exists());
        // Startup also creates the marker file.
        assertTrue(new File(AppConstants.markerFile).exists());
    }

    @Test
    public void folderTabIsRefusedWithoutStorage() {
        // Storage is reported as removed before the app starts, so tapping the folder tab shows
        // no_sdcard and the connection tab stays current.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        main = AppDriver.startApp();
        main.get().findViewById(R.id.main_folder).performClick();
        assertEquals(main.get().getString(R.string.no_sdcard), ShadowToast.getTextOfLatestToast());
        TabHost tabs = (TabHost) main.get().findViewById(android.R.id.tabhost);
        assertEquals(main.get().getString(R.string.tab_connection), tabs.getCurrentTabTag());
    }

    @Test
    public void browsesMediaAndFoldersAndGoesBack() throws Exception {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        // Two images in DCIM, one image in Music and one audio row. The Pictures grid is expected
        // to list only the DCIM pair, in the order two.jpg, one.jpg.
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, dcim, "one.jpg");
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, dcim, "two.jpg");
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, music, "cover.jpg");
        addMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, music, "song.mp3");
        // MYFORMATDATA@PC is written to root but is expected to be left out of the root listing.
        for (String name : new String[] { "zeta.txt", "Alpha/inner.txt", "beta.txt", "MYFORMATDATA@PC" })
            write(root, name, new byte[1]);
        FolderViewController tab = folderTab();
        List<String> rootNames = names(tab);
        // The marker file created at startup lies in root, so its name is dropped before the
        // listing is compared.
        rootNames.remove(new File(AppConstants.markerFile).getName());
        // The expected order is Pictures, Music and Videos first, then the Alpha folder, then
        // files by name, even though zeta.txt was written first.
        assertEquals(Arrays.asList("Pictures", "Music", "Videos", "Alpha", "beta.txt", "zeta.txt"), rootNames);

        tap(tab, "Pictures");
        // Pictures shows in the grid view while the list view is hidden.
        AppDriver.waitFor("the picture grid", 5000, () -> shown(tab.findViewById(R.id.folder_grid)));
        assertEquals(Arrays.asList("two.jpg", "one.jpg"), names(tab));
        assertFalse(shown(tab.findViewById(R.id.folder_list)));
        back(tab);
        waitShows(tab, "Alpha", true);
        tap(tab, "Music");
        waitShows(tab, "song.mp3", true);
        back(tab);
        waitShows(tab, "Alpha", true);
        tap(tab, "Alpha");
        waitShows(tab, "inner.txt", true);
        back(tab);
        waitShows(tab, "Alpha", true);

        write(root, "gamma.txt", new byte[1]);
        // gamma.txt is written after the listing, so it appears only after the refresh menu item
        // re-reads the folder.
        shadowOf(tab).clickMenuItem(R.id.folder_menu_refresh);
        waitShows(tab, "gamma.txt", true);
        back(tab);
        // Back at the root does not leave; it asks the isexit question instead.
        assertTrue(asked(main.get().getString(R.string.isexit)));
    }

    @Test
    public void tapOnFileAsksAndroidToViewIt() throws Exception {
        File page = write(root, "page.html", "<p>".getBytes());
        tap(folderTab(), "page.html");
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(page), view.getData());
        // The MIME type text/html follows from the .html extension of the file.
        assertEquals("text/html", view.getType());
    }

    @Test
    public void sendsSelectionToPcWithProgress() throws Exception {
        byte[] big = new byte[300000];
        // The fixed seed 7 gives the same 300000 random bytes on every run, so the received copy
        // can be compared byte for byte.
        new java.util.Random(7).nextBytes(big);
        write(root, "big.bin", big);
        write(root, "docs/sub/b.txt", "hello".getBytes());
        write(root, "left.txt", new byte[1]);
        File inbox = Files.createTempDirectory("inbox").toFile();
        FolderViewController tab = loggedIn(new PcStandIn().inbox(inbox).pace(300000));
        // Sending with nothing selected only asks the user to select files.
        tab.findViewById(R.id.folder_view_img).performClick();
        assertTrue(asked(tab.getString(R.string.folder_select_file)));

        CheckBox all = (CheckBox) tab.findViewById(R.id.folder_select_all);
        all.performClick();
        // Select-all must select exactly the entries whose isFromFile() is true, so the Pictures,
        // Music and Videos entries stay unselected.
        assertTrue(items(tab).stream().allMatch(f -> f.isSelected() == f.isFromFile()));
        check(tab, "left.txt");
        check(tab, new File(AppConstants.markerFile).getName());
        // Unchecking left.txt and the marker file clears the select-all box. That leaves big.bin
        // and the docs folder, which PcStandIn later reports as 2 files.
        assertFalse(all.isChecked());
        tab.findViewById(R.id.folder_view_img).performClick();
        assertTrue(asked(tab.getString(R.string.folder_alert_send_message)));
        confirm();
        ProgressBar bar = (ProgressBar) tab.progressView.findViewById(R.id.folder_progress);
        // Progress above 0 while the panel shows proves it updates during the send and not only at
        // the end.
        AppDriver.waitFor("the progress panel", 10000, () -> shown(tab.progressView) && bar.getProgress() > 0);
        AppDriver.waitForLine(pc, "received 2 files", 10000);
        AppDriver.waitFor("the panel to close", 5000, () -> !shown(tab.progressView));
        assertEquals(100, bar.getProgress());
        assertArrayEquals(big, Files.readAllBytes(inbox.toPath().resolve("big.bin")));
        // The nested path docs/sub/b.txt arrives intact under the inbox.
        assertEquals("hello", read(inbox, "docs/sub/b.txt"));
        wipe(inbox);
    }

    @Test
    public void cancelStopsRunningSend() throws Exception {
        // 4 << 20 is 4194304 bytes, so the paced send is still running when cancel is clicked.
        write(root, "huge.bin", new byte[4 << 20]);
        FolderViewController tab = loggedIn(new PcStandIn().pace(200000));
        check(tab, "huge.bin");
        tab.findViewById(R.id.folder_view_img).performClick();
        confirm();
        AppDriver.waitFor("the progress panel", 10000, () -> shown(tab.progressView));
        tab.progressView.findViewById(R.id.folder_progress_cancel).performClick();
        AppDriver.waitForLine(pc, "fetch: cancelled by phone", 10000);
        // After logging the cancel, PcStandIn must log "transfer stop" within 1 s.
        AppDriver.waitForLine(pc, "transfer stop", 1000);
        AppDriver.waitFor("the panel to close", 5000, () -> !shown(tab.progressView));
    }

    @Test
    public void receivesPushedFilesAndReloads() throws Exception {
        File outbox = Files.createTempDirectory("outbox").toFile();
        write(outbox, "from-pc/report.txt", "report".getBytes());
        write(outbox, "photo.png", new byte[] { 1, 2, 3 });
        FolderViewController tab = loggedIn(new PcStandIn());
        // The first push is expected to answer 256. Pushing the same outbox again, once its files
        // are on the phone, is expected to answer 3.
        assertEquals(256, pushFromPc(outbox));
        waitShows(tab, "from-pc", true);
        assertTrue(names(tab).contains("photo.png"));
        assertEquals("report", read(root, "from-pc/report.txt"));
        assertEquals(3, pushFromPc(outbox));
        wipe(outbox);
    }

    @Test
    public void importCutShortEnds() throws Exception {
        ByteArrayOutputStream cut = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(cut);
        // "./cut.bin" in UTF-16LE is 9 chars times 2, which is 18 bytes.
        byte[] name = "./cut.bin".getBytes(java.nio.charset.StandardCharsets.UTF_16LE);
        d.writeBoolean(true);
        // DataOutputStream writes big-endian, so reverseBytes stores each length little-endian; 18
        // is written as bytes 12 00 00 00.
        d.writeInt(Integer.reverseBytes(name.length));
        d.write(name);
        d.writeInt(Integer.reverseBytes(5000)); // of which 100 bytes came
        d.write(new byte[100]);
        main = AppDriver.startApp();
        // The cut-short package is put where received format data is kept, before the handler is
        // told it arrived.
        Files.write(new File(AppConstants.formatDataDir).toPath(), cut.toByteArray());
        ConnectActivity connections = AppDriver.tab(main.get(), 0);
        connections.handler.obtainMessage(9, -1, 100).sendToTarget(); // the link's "received"
        // Passes once the end-unzip broadcast is sent even though only 100 of the declared 5000
        // bytes exist; otherwise the wait fails after 5 s.
        AppDriver.waitFor("the import's end", 5000, () -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()
                .stream().anyMatch(i -> "cn.solrelin.application.mouse.action_end_unzip".equals(i.getAction())));
    }

    @Test
    public void sendThatCannotBePackedIsReported() throws Exception {
        write(root, "gone.txt", new byte[1]);
        FolderViewController tab = folderTab();
        check(tab, "gone.txt");
        // With root removed after the check, packing fails and file_zip_fail is asked.
        wipe(root); // the SmartMouse folder is removed meanwhile, so the package cannot be written
        tab.findViewById(R.id.folder_view_img).performClick();
        confirm();
        AppDriver.waitFor("the failure", 5000, () -> asked(tab.getString(R.string.file_zip_fail)));
    }

    /** push() waits for the phone's answer, so it runs beside the main looper. */
    private int pushFromPc(File dir) {
        // supplyAsync runs push() on the common pool while waitFor keeps idling the main looper.
        // join() rethrows any failure wrapped in a CompletionException.
        CompletableFuture<Integer> answer = CompletableFuture.supplyAsync(() -> pc.push(dir));
        AppDriver.waitFor("the phone's answer", 20000, answer::isDone);
        return answer.join();
    }

    @Test
    public void deletesSelectionWithThumbnailsAndRefusesPublicFoldersAndLockedSends() throws Exception {
        File pic = write(root, "pic.png", new byte[0]);
        // The empty file is overwritten with a real 8 by 8 PNG so that listing the folder creates
        // a thumbnail for it.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(pic));
        for (String name : new String[] { "trip/inner.txt", "keep.txt", "publicMusic/song.mp3" })
            write(root, name, new byte[1]);
        FolderViewController tab = folderTab();
        // The thumbnail lives in the cache dir under CommandSender.toCacheName of the picture's
        // path, and must exist once the listing is shown.
        File thumb = new File(tab.getCacheDir(), CommandSender.toCacheName(pic.getPath()));
        assertTrue(thumb.exists());
        check(tab, "pic.png");
        check(tab, "trip");
        shadowOf(tab).clickMenuItem(R.id.folder_menu_del);
        assertTrue(asked(tab.getString(R.string.folder_alert_del_message)));
        confirm();
        waitShows(tab, "trip", false);
        // Deletion removes the picture with its thumbnail, and the trip folder together with its
        // contents.
        assertFalse(pic.exists() || thumb.exists() || new File(root, "trip").exists());

        check(tab, "publicMusic");
        shadowOf(tab).clickMenuItem(R.id.folder_menu_del);
        confirm();
        // publicMusic is refused, with could_not_del_file formatted with its name.
        AppDriver.waitFor("the refusal", 5000, () -> asked(tab.getString(R.string.could_not_del_file, "publicMusic")));
        // The file is checked only after the progress dialog has closed, so the reload is
        // finished.
        AppDriver.waitFor("the reload", 5000, () -> !tab.progressDialog.isShowing());
        assertTrue(new File(root, "publicMusic/song.mp3").exists());

        // While this lock exists in the files dir, a send is refused with file_lock and no
        // confirmation is asked.
        write(tab.getFilesDir(), "MYFILE@PC.LOCK", new byte[0]); // as a running transfer holds it
        check(tab, "keep.txt");
        tab.findViewById(R.id.folder_view_img).performClick();
        AppDriver.waitFor("the lock message", 5000, () -> asked(tab.getString(R.string.file_lock)));
    }
}
