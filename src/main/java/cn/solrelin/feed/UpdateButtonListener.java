/*
 * Routes promotion clicks by Integer tag: 0, the close button, posts the hide message to the
 * manager's handler; 1, the overlay or the mode 2 dialog button, cancels that dialog and opens the
 * promotion link.
 */
package cn.solrelin.feed;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class UpdateButtonListener implements View.OnClickListener
{
	final UpdateManager manager;

	UpdateButtonListener(UpdateManager manager)
	{
		this.manager = manager;
	}

	@Override
	public final void onClick(View v)
	{
		int type = (Integer)v.getTag();
		if(type == 0)
		{
			manager.handler.sendEmptyMessage(1001);
		}
		else if(type == 1)
		{
			if(manager.mode == 2  && manager.dialog != null)
			{
				manager.dialog.cancel();
			}
            Intent intent = new Intent("android.intent.action.VIEW");
			intent.setData(Uri.parse(manager.promotion.getLink()));
			DebugLog.logDebug(manager.urlPrefix, "click link=" + manager.promotion.getLink());
			manager.context.startActivity(intent);
		}
	}
}
