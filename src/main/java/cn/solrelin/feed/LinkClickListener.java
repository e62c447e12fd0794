/*
 * Handles the positive button of the status dialogs built in UpdateHandler by opening the
 * Channel's link with a VIEW intent started from the manager's context.
 */
package cn.solrelin.feed;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class LinkClickListener implements DialogInterface.OnClickListener
{
	final UpdateManager manager;

	LinkClickListener(UpdateManager manager)
	{
		this.manager = manager;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		DebugLog.logDebug(manager.urlPrefix, "click link=" + manager.info.getLink());

		Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse(manager.info.getLink()));
        manager.context.startActivity(intent);
	}
}
