/*
 * Handles clicks on the quick buttons of the mouse screen. It turns the clicked view's id into a
 * command code, payload and description, reading rawAppType, kind and app state from the
 * activity's dispatcher. It sends in the same order as ActionDispatcher.performAction: optional
 * message, app type packet, command packet, and only while code stays above zero. Media and zoom
 * buttons depend on kind and send nothing for unlisted kinds, while the slide show buttons depend
 * on whether the app state is 0x02. Some ids do local UI work instead: the keyboard button posts
 * 1008 to the parent's handler, the comment buttons start fade animations, and the pointer button
 * toggles drawing mode.
 */
package cn.solrelin.application.mouse;

import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;

import cn.solrelin.application.mouse.common.CommandSender;
import cn.solrelin.application.mouse.common.Packet;

final class QuickActionListener implements View.OnClickListener {
	final MouseActivity activity;

	QuickActionListener(MouseActivity mouseActivity) {
		activity = mouseActivity;
	}

	@Override
	public final void onClick(View view) {
		// Without a touch controller there is no app type, kind or app state to read, so the click
		// is dropped.
		if (activity.dispatcher == null)
			return;
		int desc = 0;
		// The default command code; setting it to 0 skips the common send at the end.
		int code = 0x400;
		long data = 0;
		int rawAppType = activity.dispatcher.getRawAppType();
		int kind = activity.dispatcher.getKind();
		int appState = activity.dispatcher.getAppState();
		switch (view.getId()) {
		case R.id.quick_ppt_next: {
			boolean slideShowPlaying = appState == 0x02;
			// Same formula as ActionDispatcher action 1 for kind 0x03: playing gives 0x2701 and
			// any other state gives 0x2501.
			data = (((slideShowPlaying) ? 0x27l : 0x25l) << 8) + 1;
			desc = (slideShowPlaying) ? R.string.mouse_pop_ppt_next : 0;
		}
			break;
		case R.id.quick_ppt_previous: {
			boolean slideShowPlaying = appState == 0x02;
			data = (((slideShowPlaying) ? 0x25l : 0x27l) << 8) + 1;
			desc = (slideShowPlaying) ? R.string.mouse_pop_ppt_prev : 0;
		}
			break;
		case R.id.quick_ppt_play: {
			boolean slideShowPlaying = appState == 0x02;
			// Playing gives 0x1B00 + 1 = 0x1B01 with the escape description; otherwise 0x10017400
			// + 1 = 0x10017401 with the play description.
			data = (slideShowPlaying) ? 0x1B00l : 0x10017400l;
			data += 1;
			desc = (slideShowPlaying) ? R.string.mouse_pop_esc
					: R.string.mouse_pop_play;
		}
			break;
		case R.id.quick_media_next: {
			desc = R.string.mouse_pop_media_right;
			// For these kinds this is the same data as ActionDispatcher action 2.
			switch (kind) {
			case 0x01:
				data = 0x11014601;
				break;
			case 0x06:
			case 0x07:
			case 0x0F:
				data = 0x2201;
				break;
			case 0x0D:
				data = 0x4201;
				break;
			case 0x0E:
				data = 0x11012701;
				break;
			default:
				desc = 0;
				data = 0;
				code = 0;
				break;
			}
		}
			break;
		case R.id.quick_media_play: {
			desc = R.string.mouse_pop_media_play;
			// Kinds 0x01 and 0x05 share the same play data.
			switch (kind) {
			case 0x01:
			case 0x05:
				data = 0x11015001;
				break;
			case 0x06:
			case 0x07:
			case 0x0F:
				data = 0x2001;
				break;
			case 0x0D:
				data = 0x4301;
				break;
			case 0x0E:
				data = 0x7401;
				break;
			default:
				desc = 0;
				data = 0;
				code = 0;
				break;
			}
		}
			break;
		case R.id.quick_media_previous: {
			desc = R.string.mouse_pop_media_left;
			// For these kinds this is the same data as ActionDispatcher action 1.
			switch (kind) {
			case 0x01:
				data = 0x11014201;
				break;
			case 0x06:
			case 0x07:
			case 0x0F:
				data = 0x2101;
				break;
			case 0x0D:
				data = 0x5a01;
				break;
			case 0x0E:
				data = 0x11012501;
				break;
			default:
				desc = 0;
				data = 0;
				code = 0;
				break;
			}
		}
			break;
		// Picture next and previous send for any kind, unlike the zoom buttons.
		case R.id.quick_pic_next:
			desc = R.string.mouse_pop_pic_next;
			data = 0x2701;
			break;

		case R.id.quick_pic_largen: {
			desc = R.string.mouse_pop_pic_largen;
			// Same per-kind data as ActionDispatcher actions 16 and 0x20.
			switch (kind) {
			case 0x02:
			case 0x0B:
				data = 0x6b01;
				break;
			case 0x04:
				data = 0x11010000;
				data |= 0x6b01;
				break;
			case 0x0A:
			case 0x0C:
				data = 0x2601;
				break;
			default:
				desc = 0;
				data = 0;
				code = 0;
				break;
			}
		}
			break;
		case R.id.quick_pic_lessen: {
			desc = R.string.mouse_pop_pic_lessen;
			switch (kind) {
			case 0x02:
			case 0x0B:
				data = 0x6d01;
				break;
			case 0x04:
				data = 0x11010000;
				data |= 0x6d01;
				break;
			case 0x0A:
			case 0x0C:
				data = 0x2801;
				break;
			default:
				desc = 0;
				data = 0;
				code = 0;
				break;
			}
		}
			break;
		case R.id.quick_pic_previous:
			desc = R.string.mouse_pop_pic_prev;
			data = 0x2501;
			break;
		case R.id.quick_ie_forward:
			desc = R.string.mouse_pop_ie_forward;
			data = 0x12012701;
			break;
		case R.id.quick_ie_back:
			desc = R.string.mouse_pop_ie_back;
			data = 0x12012501;
			break;
		case R.id.quick_ie_up:
			// Same code 531 and top-byte payloads as ActionDispatcher actions 3 and 4 for kind
			// 0x04.
			code = 531;
			desc = R.string.mouse_pop_ie_up;
			data = 0x100000000000000l;
			break;
		case R.id.quick_ie_down:
			code = 531;
			desc = R.string.mouse_pop_ie_down;
			data = 0xff00000000000000l;
			break;
		case R.id.quick_default_win:
			// No description is set, so no message appears even with showDescription on.
			data = 0x5b01;
			break;
		case R.id.quick_default_showdesk:
			desc = R.string.mouse_pop_show_desk_desc;
			data = 0x5b014d01;
			break;
		case R.id.quick_default_close:
			desc = R.string.mouse_pop_close_desc;
			data = 0x12017301;
			break;
		case R.id.quick_keyboard:
			((MainActivity) activity.getParent()).handler.sendEmptyMessage(1008);
			code = 0;
			break;
		case R.id.touch_open_comment_left:
			// The left button animates itself, while the right button animates the whole comment
			// layout.
			view.startAnimation(activity.fadeOutLeftAnimation);
			code = 0;
			break;
		case R.id.touch_open_comment_right:
			activity.findViewById(R.id.comment_layout).startAnimation(
					activity.fadeOutRightAnimation);
			code = 0;
			break;
		case R.id.quick_ppt_pointer: {
			ImageView v = (ImageView) view;
			// The tag must hold an Integer before the first click. Tag 0 moves to level 1 and
			// checks the drawing button. Any other tag returns to 0 and checks the button whose id
			// is in modeButtonId.
			int tag = (Integer) v.getTag();
			// Example: tag 0 gives level 1 and checks the drawing button; tag 1 gives level 0 and
			// checks the button whose id is in modeButtonId.
			int level = (tag == 0) ? 1 : 0;
			((RadioButton) activity.findViewById((tag == 0) ? R.id.touch_mode_drawing : activity.modeButtonId)).setChecked(true);
			v.setImageLevel(level);
			v.setTag(Integer.valueOf(level));
			code = 0;
		}
			break;
		default:
			// Any other id is cast to Button for the log line and sends nothing.
			Log.v("", "onCLick:" + ((Button) view).getText());
			code = 0;
			break;
		}
		// Zeroed branches and kinds with no mapping stop here without sending.
		if (code > 0) {
			if (activity.showDescription && desc != 0) {
				CommandSender.showMessage(activity.getParent(), activity.getString(desc));
			}
			// the app type packet precedes each command
			Packet packet = new Packet(534, ((long) rawAppType) << 48);
			CommandSender.send(activity.getParent(), packet.toBytes());
			Packet commandPacket = new Packet(code, data);
			CommandSender.send(activity.getParent(), commandPacket.toBytes());
		}
	}
}
