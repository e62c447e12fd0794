/*
 * Runs MainActivity's update check under Robolectric, pointing http.proxyPort at an
 * UpdateFeedStandIn started with each test's arguments. Each start tears down the previous app and
 * feed, clears the recorded dialogs and logs, and launches the app again. The helpers then wait
 * for an AlertDialog or an APP_VERSION log line, click a view and read the Intent the activity
 * started. LoadingWebView lets the promotion overlay's page report a finished load. After each
 * test, stop ends the activity and the feed and restores the proxy port the build set.
 */
package cn.solrelin.application.mouse;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import cn.solrelin.feed.CloseButton;
import cn.solrelin.feed.PressableView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.stream.Collectors;

import stubs.UpdateFeedStandIn;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The update check MainActivity starts, against stubs/UpdateFeedStandIn reached as the JVM's HTTP proxy. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateCheckTest.LoadingWebView.class)
public class UpdateCheckTest {
    /**
     * Package id the expected download, promotion and market links are built from.
     */
    private static final String PKG = "cn.solrelin.application.mouse";
    private UpdateFeedStandIn feed;
    private ActivityController<MainActivity> main;

    /** The WebView engine's part: a page given as data finishes loading and the client is told. */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void loadDataWithBaseURL(String base, String data, String mime, String enc, String history) {
            // Fires the client's page-load callbacks before handing the data to the shadow, so app
            // code waiting for onPageFinished carries on as with a real engine.
            performSuccessfulPageLoadClientCallbacks();
            super.loadDataWithBaseURL(base, data, mime, enc, history);
        }
    }

    @After
    public void stop() {
        // Null on the first start, which calls stop before any app exists; pause, stop and destroy
        // follow the activity lifecycle order.
        if (main != null) main.pause().stop().destroy();
        if (feed != null) feed.close();
        // back to the build's setting, which keeps the other tests' update checks on this machine
        System.setProperty("http.proxyPort", BUILD_PROXY_PORT);
    }

    /**
     * Read once when the class loads, before any test changes it. System.setProperty rejects a
     * null value, so the build must set http.proxyPort.
     */
    private static final String BUILD_PROXY_PORT = System.getProperty("http.proxyPort");

    /** Starts the feed stand-in with the arguments (none: it is started and closed again) and the app. */
    private MainActivity start(String... feedArgs) throws Exception {
        // Lets one test call start twice, as the cancel and overlay cases do, each time with a
        // fresh app and feed.
        stop();
        ShadowDialog.reset();
        ShadowLog.clear();
        // With no arguments, a feed is started only to take a port and is closed at once, so the
        // app's request hits a closed proxy port and fails.
        feed = new UpdateFeedStandIn(feedArgs.length == 0 ? new String[] { "--latest", "1" } : feedArgs).start();
        System.setProperty("http.proxyPort", "" + feed.port());
        if (feedArgs.length == 0) feed.close();
        main = AppDriver.startApp();
        return main.get();
    }

    /** The dialogs shown, but for the connection tab's own loading dialog. */
    private static List<Dialog> shown() {
        // Keeps ShadowDialog's shown order, so get(0) below is the first dialog shown.
        return ShadowDialog.getShownDialogs().stream().filter(d -> !(d instanceof ProgressDialog)).collect(Collectors.toList());
    }

    private AlertDialog dialog() {
        // Polls up to 5000 ms; the cast fails if the first dialog shown is not an AlertDialog.
        AppDriver.waitFor("a dialog", 5000, () -> !shown().isEmpty());
        return (AlertDialog) shown().get(0);
    }

    private Intent click(View v) {
        v.performClick();
        // Idles 100 ms so the work the click posts runs before the next started activity is read;
        // the result is null when none was started.
        AppDriver.idle(100);
        return shadowOf(main.get()).getNextStartedActivity();
    }

    private void assertView(String link, Intent i) {
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(link, i.getDataString());
    }

    private void waitForLog(String message) {
        // Needs an exact match on the message, and only under the APP_VERSION tag.
        AppDriver.waitFor(message, 5000, () -> ShadowLog.getLogsForTag("APP_VERSION").stream().anyMatch(l -> l.msg.equals(message)));
    }

    /**
     * Depth-first in child order: returns v itself if it has the type, else the first match below
     * it, or null.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void olderVersionGetsUpdateDialogYesOpensLinkCancelCloses() throws Exception {
        start("--latest", "2");
        AlertDialog d = dialog();
        assertEquals("Version 2 is out; you have version 1.", shadowOf(d).getMessage().toString());
        // The link carries both versions, from=1&to=2, and choosing Yes must also dismiss the
        // dialog.
        assertView("http://dc.updates.example/download/" + PKG + "?from=1&to=2", click(d.getButton(BUTTON_POSITIVE)));
        assertFalse(d.isShowing());

        start("--latest", "2");
        d = dialog();
        assertNull(click(d.getButton(BUTTON_NEGATIVE)));
        assertFalse(d.isShowing());
    }

    @Test
    public void currentVersionGetsNoDialog() throws Exception {
        start("--latest", "1");
        // Waits for the app to log that it found no update, then idles 200 ms so a late dialog
        // would still be recorded before the check.
        waitForLog("无更新");
        AppDriver.idle(200);
        assertEquals(List.of(), shown());
    }

    @Test
    public void infringementForcedUpdateAndRatePrompt() throws Exception {
        for (int status : new int[] { 3, 4, 5 }) {
            start("--latest", "2", "--status", "" + status);
            AlertDialog d = dialog();
            // Status 5 gives a cancelable dialog with a visible negative button whose Yes opens
            // the market page; statuses 3 and 4 give neither and open the download link.
            assertEquals(status == 5, shadowOf(d).isCancelable());
            assertEquals(status == 5, d.getButton(BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);
            assertView(status == 5 ? "market://details?id=" + PKG : "http://dc.updates.example/download/" + PKG + "?from=1&to=2",
                    click(d.getButton(BUTTON_POSITIVE)));
        }
    }

    @Test
    public void promotionAsButtonDialogOrWebOverlay() throws Exception {
        String promoted = "http://dc.updates.example/promotion/" + PKG + "?from=1&to=2";
        // The same feed answer with display 2 gives a dialog whose content is one Button; display
        // 5 below gives a WebView overlay.
        start("--latest", "2", "--status", "2", "--display", "2");
        AlertDialog d = dialog();
        assertEquals("smartmouse 2", shadowOf(d).getTitle().toString());
        Button b = (Button) shadowOf(d).getView();
        assertEquals("Get smartmouse 2", b.getText().toString());
        assertView(promoted, click(b));
        assertFalse(d.isShowing());

        View decor = start("--latest", "2", "--status", "2", "--display", "5").getWindow().getDecorView();
        // The CloseButton marks the overlay as built; the WebView and its PressableView are looked
        // up only after it appears.
        AppDriver.waitFor("the promotion overlay", 5000, () -> find(decor, CloseButton.class) != null);
        WebView page = find(decor, WebView.class);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<h3>smartmouse 2</h3>"));
        assertView(promoted, click(find(page, PressableView.class)));
        // A second page-finished callback must not add another view to the WebView's parent.
        shadowOf(page).getWebViewClient().onPageFinished(page, null); // the page loads again
        assertEquals(1, ((ViewGroup) page.getParent()).getChildCount());
        click(find(decor, CloseButton.class));
        AppDriver.waitFor("the overlay to close", 3000, () -> find(decor, WebView.class) == null);
        assertEquals(List.of(), shown());
    }

    @Test
    public void feedWithoutPromotionItemShowsUpdateOnlyAndNoThreadDies() throws Exception {
        // Filled from other threads through the default handler, hence the copy-on-write list.
        List<Throwable> died = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> died.add(e));
        try {
            start("--latest", "2", "--items", "0");
            assertEquals("Version 2 is out; you have version 1.", shadowOf(dialog()).getMessage().toString());
            start("--latest", "2", "--status", "2", "--items", "0");
            // With status 2 and no items, the feed's status line shows the answer went out; idling
            // 500 ms then gives the app time to show a dialog or throw before both are checked.
            assertTrue(feed.awaitLine("-> status 2", 5000));
            AppDriver.idle(500);
            assertEquals(List.of(), shown());
            assertEquals(List.of(), died);
        } finally {
            // Restored even when an assertion fails, so later tests keep the previous handler.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void noAnswerShowsNothing() throws Exception {
        start();
        // The request to the closed port must end in the failure log line and no dialog.
        waitForLog("get version info failed!!");
        AppDriver.idle(200);
        assertEquals(List.of(), shown());
    }
}
