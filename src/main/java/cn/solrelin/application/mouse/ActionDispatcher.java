/*
 * Turns a numbered gesture action into a command for the connected computer. It picks a command
 * code, a payload and an optional on-screen description from the action, the current kind and the
 * app state. Each performAction call records the action. When the final code is above zero, it may
 * show the description, then sends an app type packet carrying rawAppType in its top bits, then
 * the command packet, both through CommandSender to the activity's parent. Kind, app state and raw
 * app type come in through synchronized setters that share performAction's lock, so one call reads
 * them as a consistent set.
 */
package cn.solrelin.application.mouse;

import cn.solrelin.application.mouse.common.CommandSender;
import cn.solrelin.application.mouse.common.Packet;

final class ActionDispatcher {
	final MouseActivity activity;
	/**
	 * Sent in the top 16 bits of the app type packet: shifting by 48 places 3 as
	 * 0x0003000000000000, and bits above the low 16 are shifted out.
	 */
	private int rawAppType;
	private int action;
	/**
	 * Written by setPending and cleared to 0 when performAction gets an unknown action.
	 */
	private int pending;
	/**
	 * Selects the per-application mapping inside each action case; a kind that is not listed keeps
	 * the action's default data and shows no description.
	 */
	private int kind;
	/**
	 * Only compared against 0x02 in the kind 0x03 branches, where it swaps the sent data and
	 * description.
	 */
	private int appState;

	/**
	 * Action and pending start at 0, and rawAppType stays 0 until setRawAppType is called.
	 */
	public ActionDispatcher(MouseActivity activity, int kind, int appState) {
		this.activity = activity;
		action = 0;
		pending = 0;
		this.kind = kind;
		this.appState = appState;
	}

	public final synchronized int getAction() {
		return action;
	}

	public final void setPending(int pendingAction) {
		pending = pendingAction;
	}

	public final synchronized int getKind() {
		return kind;
	}

	/**
	 * Records the action, then sends the app type packet and the command unless code ends at 0.
	 */
	public final synchronized void performAction(int action) {

		// Recorded before the switch, so getAction reports the action even when nothing is sent,
		// such as action 16 with an unlisted kind.
		this.action = action;
		int desc = 0;
		// The default command code; any branch that sets it to 0 suppresses the common send at the
		// end.
		int code = 0x400;
		long data = 0;
		int rawAppType = this.rawAppType;

		switch (action) {
		case 1: {
			// Default data for action 1, kept for unlisted kinds and for kind 0x08, which sets
			// only a description.
			data = 0x2501;

			switch (kind) {
			case 0x01: {
				data = 0x11014201;
				desc = R.string.mouse_pop_media_left;
				break;
			}
			case 0x02:
			case 0x0A:
			case 0x0B:
			case 0x0C: {
				data = 0x2701;
				desc = R.string.mouse_pop_pic_next;
				break;
			}
			case 0x03: {
				boolean slideShowPlaying = appState == 0x02;
				// App state 0x02 (a slide show playing) gives 0x2701, and any other gives 0x2501.
				data = (((slideShowPlaying) ? 0x27l : 0x25l) << 8) + 1;
				desc = (slideShowPlaying) ? R.string.mouse_pop_ppt_next : 0;
				break;
			}
			case 0x04:
			case 0x09: {
				desc = R.string.mouse_pop_ie_back;
				data = 0x12012501;
				break;
			}
			case 0x06:
			case 0x07:
			case 0x0F: {
				data = 0x2101;
				desc = R.string.mouse_pop_media_left;
				break;
			}
			case 0x08: {
				desc = R.string.mouse_pop_default_left;
				break;
			}
			case 0x0D: {
				data = 0x5a01;
				desc = R.string.mouse_pop_media_left;
				break;
			}
			case 0x0E: {
				data = 0x11012501;
				desc = R.string.mouse_pop_media_left;
				break;
			}
			default:
				break;
			}
			break;
		}
		case 2: {
			data = 0x2701;
			switch (kind) {
			case 0x01: {
				data = 0x11014601;
				desc = R.string.mouse_pop_media_right;
				break;
			}
			case 0x02:
			case 0x0A:
			case 0x0B:
			case 0x0C: {
				data = 0x2501;
				desc = R.string.mouse_pop_pic_prev;
				break;
			}
			case 0x03: {
				boolean slideShowPlaying = appState == 0x02;
				// Mirrors action 1: with app state 0x02, (0x25 << 8) + 1 gives 0x2501; otherwise
				// the result is 0x2701.
				data = (((slideShowPlaying) ? 0x25l : 0x27l) << 8) + 1;
				desc = (slideShowPlaying) ? R.string.mouse_pop_ppt_prev : 0;
				break;
			}
			case 0x04:
			case 0x09: {
				desc = R.string.mouse_pop_ie_forward;
				data = 0x12012701;
				break;
			}
			case 0x06:
			case 0x07:
			case 0x0F: {
				data = 0x2201;
				desc = R.string.mouse_pop_media_right;
				break;
			}
			case 0x08: {
				desc = R.string.mouse_pop_default_right;
				break;
			}
			case 0x0D: {
				data = 0x4201;
				desc = R.string.mouse_pop_media_right;
				break;
			}
			case 0x0E: {
				data = 0x11012701;
				desc = R.string.mouse_pop_media_right;
				break;
			}
			default:
				break;
			}
			break;
		}
		case 3: {
			data = 0x2601;
			switch (kind) {
			case 0x01: {
				data = 0x7801;
				desc = R.string.mouse_pop_media_up;
				break;
			}
			case 0x03: {
				boolean slideShowPlaying = appState == 0x02;
				// Playing gives 0x2701 with a description; any other state gives (0x23 << 8) + 1 =
				// 0x2301 with none.
				data = (((slideShowPlaying) ? 0x27l : 0x23l) << 8) + 1;
				desc = (slideShowPlaying) ? R.string.mouse_pop_ppt_next : 0;
				break;
			}
			case 0x02:
			case 0x0A:
			case 0x0B:
			case 0x0C: {

				data = 0x2701;
				desc = R.string.mouse_pop_pic_next;
				break;
			}
			case 0x04: {
				// Kind 0x04 switches to code 531, and the payload's only set byte is the top one,
				// 0x01 here and 0xff for action 4.
				code = 531;
				data = 0x100000000000000l;
				desc = R.string.mouse_pop_ie_up;
				break;
			}
			case 0x05: {
				data = 0x7901;
				desc = R.string.mouse_pop_media_up;
				break;

			}
			case 0x06:
			case 0x07:
			case 0x0D: {
				data = 0x2601;
				desc = R.string.mouse_pop_media_up;
				break;

			}

			case 0x0F: {
				data = 0x2601;
				desc = R.string.mouse_pop_media_up;
				break;
			}
			case 0x08:
			case 0x09: {
				desc = R.string.mouse_pop_default_up;
				break;
			}

			case 0x0E: {
				data = 0x11012601;
				desc = R.string.mouse_pop_media_up;
				break;
			}

			default:
				break;
			}
			break;
		}
		case 4: {
			data = 0x2801;
			switch (kind) {

			case 0x01: {
				data = 0x7701;
				desc = R.string.mouse_pop_media_down;
				break;
			}
			case 0x02:
			case 0x0A:
			case 0x0B:
			case 0x0C: {
				data = 0x2501;
				desc = R.string.mouse_pop_pic_prev;
				break;
			}
			case 0x03: {
				boolean slideShowPlaying = appState == 0x02;
				// Playing gives 0x2501; any other state gives (0x24 << 8) + 1 = 0x2401.
				data = (((slideShowPlaying) ? 0x25l : 0x24l) << 8) + 1;
				desc = (slideShowPlaying) ? R.string.mouse_pop_ppt_prev : 0;
				break;
			}
			case 0x04: {
				code = 531;
				desc = R.string.mouse_pop_ie_down;
				data = 0xff00000000000000l;
				break;
			}

			case 0x05: {
				data = 0x7801;
				desc = R.string.mouse_pop_media_down;
				break;

			}

			case 0x06:
			case 0x07:
			case 0x0F: {
				data = 0x2801;
				desc = R.string.mouse_pop_media_down;
				break;
			}
			case 0x0D: {

				data = 0x2801;
				desc = R.string.mouse_pop_media_down;
				break;
			}
			case 0x0E: {
				data = 0x11012801;
				desc = R.string.mouse_pop_media_down;
				break;
			}
			case 0x08:
			case 0x09: {
				desc = R.string.mouse_pop_default_down;
				break;
			}

			default:
				break;
			}
			break;
		}
		case 5: {
			// Action 5 sends code 528 directly, without an app type packet, and skips the common
			// send.
			Packet packet = new Packet(528, 0L);
			// No app type packet is sent for action 5, so rawAppType plays no part here.
			CommandSender.send(activity.getParent(), packet.toBytes());
			// Zeroed so the common send below does not send a second command.
			code = 0;
			break;
		}
		case 16: {
			switch (kind) {
			case 0x02:
			case 0x0B: {
				data = 0x6b01;
				desc = R.string.mouse_pop_pic_largen;
				break;
			}
			case 0x04: {
				// 0x11010000 | 0x6b01 gives 0x11016b01; the zoom-out branch builds 0x11016d01 the
				// same way.
				data = 0x11010000;
				data |= 0x6b01;
				desc = R.string.mouse_pop_pic_largen;
				break;
			}
			case 0x0A:
			case 0x0C: {

				data = 0x2601;
				desc = R.string.mouse_pop_pic_largen;
				break;
			}
			default:
				// Zoom actions send nothing for kinds without a zoom mapping.
				code = 0;
				break;
			}
			break;
		}
		case 0x20: {
			switch (kind) {
			case 0x02:
			case 0x0B: {
				data = 0x6d01;
				desc = R.string.mouse_pop_pic_lessen;
				break;
			}
			case 0x04: {
				data = 0x11010000;
				data |= 0x6d01;
				desc = R.string.mouse_pop_pic_lessen;
				break;
			}
			case 0x0A:
			case 0x0C: {

				data = 0x2801;
				desc = R.string.mouse_pop_pic_lessen;
				break;
			}
			default:
				code = 0;
				break;
			}
			break;
		}
		default:

			// An unknown action clears pending and sends nothing.
			this.pending = 0;
			code = 0;
			break;
		}
		if (code > 0) {
			// The description is shown before the packets only when showDescription is set and the
			// chosen branch set a string.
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

	public final synchronized int getRawAppType() {
		return rawAppType;
	}

	public final synchronized void setKind(int k) {
		kind = k;
	}

	public final synchronized int getAppState() {
		return appState;
	}

	public final synchronized void setRawAppType(int rawAppType) {
		this.rawAppType = rawAppType;
	}

	public final synchronized void setAppState(int appState) {
		this.appState = appState;
	}
}
