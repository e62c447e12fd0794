/*
 * Starts the app and prints what the connection tab shows. The output covers its title, one line
 * per listed connection with name and address, the empty-list text if visible, and any open alert
 * dialog. The wait before reading is the example.seconds system property in seconds, with 3 as the
 * default, so slower start work can be given more time. Nothing is asserted, since the printed
 * text is the result.
 */
package cn.solrelin.application.mouse;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start, as the README runs it: StartActivity hands over to MainActivity, and this
 * prints what the connection tab shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        ActivityController<MainActivity> main = AppDriver.startApp();
        // Long.getLong reads the seconds as a system property. Multiplying by 1000 gives the idle
        // time.
        AppDriver.idle(Long.getLong("example.seconds", 3) * 1000);
        ConnectActivity connections = AppDriver.tab(main.get(), 0);
        StringBuilder out = new StringBuilder("\n== Connection tab ==\n");
        out.append(((TextView) connections.findViewById(R.id.title_view_title)).getText()).append('\n');
        ListView list = (ListView) connections.findViewById(R.id.connect_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows come straight from the adapter, so they are printed even if the list was never
            // laid out.
            View row = list.getAdapter().getView(i, null, list);
            out.append("  ").append(((TextView) row.findViewById(R.id.conn_name)).getText())
                    .append("  ").append(((TextView) row.findViewById(R.id.conn_addr)).getText()).append('\n');
        }
        TextView none = (TextView) connections.findViewById(R.id.connect_no_conn);
        if (none.getVisibility() == View.VISIBLE)
            out.append("  ").append(none.getText()).append('\n');
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            // ProgressDialog is itself an AlertDialog, so it is excluded here. Otherwise a loading
            // dialog would print as a titled message.
            if (dialog.isShowing() && dialog instanceof android.app.AlertDialog && !(dialog instanceof android.app.ProgressDialog)) {
                org.robolectric.shadows.ShadowAlertDialog shown = org.robolectric.Shadows.shadowOf((android.app.AlertDialog) dialog);
                out.append("== Dialog ==\n").append(shown.getTitle()).append('\n').append(shown.getMessage()).append('\n');
            }
        }
        System.out.println(out);
        // The activity is ended in order so its tabs end with it.
        main.pause().stop().destroy();
    }
}
