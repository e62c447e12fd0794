/*
 * Turns the result of the background version check into UI on the thread that owns this Handler.
 * Message 1000 reads manager.info and manager.promotion, which VersionCheckThread fills, and
 * either shows an AlertDialog chosen by status or, for a promotion, builds the WebView, the layout
 * params and the show animation that PromotionWebViewClient later uses. Message 1001 builds the
 * hide animation, and PromotionAnimationListener handles its end. Both messages share state
 * through the manager's fields, so mode must be set by 1000 before 1001 can pick an animation.
 */
package cn.solrelin.feed;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

final class UpdateHandler extends Handler
{
	final UpdateManager manager;

	/**
	 * The implicit super() binds this Handler to the Looper of the thread that constructs the
	 * UpdateManager.
	 */
	UpdateHandler(UpdateManager manager)
	{
		this.manager = manager;
	}

	@Override
	public final void handleMessage(Message message)
	{
		// version info has been fetched
		if(message.what == 1000)
		{
			// VersionCheckThread posts 1000 even when fetching or parsing fails, so a null info
			// means no feed was read.
			if(manager.info == null)
			{
				Log.v("APP_VERSION", "get version info failed!!");
				return;
			}

			// Status 0 shows nothing; 1 and 5 show a cancelable dialog with both buttons; 3 and 4
			// show a dialog that cannot be cancelled and has only the positive button; 2 leads to
			// the promotion; any other value does nothing.
			int status = manager.info.getStatus();
			if(status == 0)
			{
				Log.v("APP_VERSION", "无更新");
				return;
			}

			if(status == 1)
			{
				if(!((Activity)manager.context).isFinishing())
				{
					Log.v("APP_VERSION", "有更新");

					AlertDialog.Builder builder = new AlertDialog.Builder(manager.context);
					// The title becomes the message first and is replaced when the description is
					// non-null and not blank, so only one of them shows.
					builder.setMessage(Html.fromHtml(manager.info.getTitle()));
					if(manager.info.getDescription() != null && !manager.info.getDescription().trim().equals(""))
					{
						builder.setMessage(Html.fromHtml(manager.info.getDescription()));
					}
					// The positive button runs LinkClickListener, which opens info's link; the
					// negative button has no listener and only dismisses.
					builder.setPositiveButton(manager.positiveText, manager.positiveListener);
					builder.setNegativeButton(manager.negativeText, null);
					builder.setCancelable(true).show();
				}

			}
			else if(status == 3)
			{
				if(!((Activity)manager.context).isFinishing())
				{
					Log.v("APP_VERSION", "有侵权");

					AlertDialog.Builder builder  = new AlertDialog.Builder(manager.context);
					builder.setMessage(Html.fromHtml(manager.info.getTitle()));
					if(manager.info.getDescription() != null && !manager.info.getDescription().trim().equals(""))
					{
						builder.setMessage(Html.fromHtml(manager.info.getDescription()));
					}
					builder.setPositiveButton(manager.positiveText, manager.positiveListener);

					// With no negative button and no cancel, the positive button is the only way
					// out.
					builder.setCancelable(false).show();
				}
			}
			else if(status == 4)
			{
				if(!((Activity)manager.context).isFinishing())
				{
					Log.v("APP_VERSION", "强制更新");
					AlertDialog.Builder builder = new AlertDialog.Builder(manager.context);
					builder.setMessage(Html.fromHtml(manager.info.getTitle()));
					if(manager.info.getDescription() != null && !manager.info.getDescription().trim().equals(""))
					{
						builder.setMessage(Html.fromHtml(manager.info.getDescription()));
					}
					builder.setPositiveButton(manager.positiveText, manager.positiveListener);
					builder.setCancelable(false).show();
				}
			}
			else if(status == 5)
			{
				if(!((Activity)manager.context).isFinishing())
				{
					Log.v("APP_VERSION", "提示评论");
					AlertDialog.Builder builder = new AlertDialog.Builder(manager.context);
					builder.setMessage(Html.fromHtml(manager.info.getTitle()));
					if(manager.info.getDescription() != null && !manager.info.getDescription().trim().equals(""))
					{
						builder.setMessage(Html.fromHtml(manager.info.getDescription()));
					}
					builder.setPositiveButton(manager.positiveText, manager.positiveListener);
					builder.setNegativeButton(manager.negativeText, null);
					builder.setCancelable(true).show();
				}
			}
			else if(status == 2 && manager.promotion != null)
			{
				// A status of 2 with no promotion item shows nothing. The display value is kept in
				// mode for the close message and for the page callback.
				manager.mode = manager.info.getDisplay();
				Log.v("APP_VERSION", "有更新,推荐形式--- " + manager.mode);

				if(manager.mode == 2)
				{
					Button b = new Button(manager.context);
					b.setText(manager.promotion.getButtonText());
					// Tag 1 makes UpdateButtonListener cancel this dialog, held in manager.dialog,
					// and open the promotion link.
					b.setTag(1);
					b.setOnClickListener(manager.clickListener);

					AlertDialog.Builder builder = new AlertDialog.Builder(manager.context);
					builder.setTitle(Html.fromHtml(manager.info.getTitle()));
					builder.setView(b);
					builder.setNegativeButton(manager.negativeText, null);
					manager.dialog = builder.create();
					if(!((Activity)manager.context).isFinishing())
					{
						manager.dialog.show();
					}
				}
				else
				{
					String data = manager.promotion.getHtml();
					manager.container = new RelativeLayout(manager.context);
					manager.container.setBackgroundColor(Color.TRANSPARENT);
					manager.webView = new WebView(manager.context.getApplicationContext());
					manager.webView.clearCache(true);
					manager.webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
					WebSettings settings = manager.webView.getSettings();
					settings.setJavaScriptEnabled(true);
					settings.setSupportZoom(false);
					// Loading starts here, but the views reach the activity only when
					// PromotionWebViewClient sees the page finish.
					manager.webView.loadDataWithBaseURL("", data, "text/html", "utf-8", "");
					manager.webView.setBackgroundColor(Color.TRANSPARENT);

					// Converts the promotion size from dp to pixels: width 300 and height 250 at
					// density 1.5 give 450 by 375. Mode 8 replaces these params below.
					manager.webLayoutParams = new FrameLayout.LayoutParams((int)(manager.promotion.getWidth() * manager.density),(int)(manager.promotion.getHeight() * manager.density));
					DebugLog.logDebug(manager.urlPrefix, "Promotion Data = " + data);
					DebugLog.logDebug(manager.urlPrefix, "Width=" + manager.promotion.getWidth() + "----height=" + manager.promotion.getHeight());
					// The close button keeps its fixed size and is pushed to the right of its
					// vertical layout; modes 3 and 5 also push it down.
					manager.buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					manager.buttonLayoutParams.gravity = Gravity.RIGHT;

					switch(manager.mode)
					{
						case 1:
							manager.webLayoutParams.gravity = Gravity.CENTER;
							// Mode 1 centres the promotion and grows it from nothing about its own
							// centre, with a bounce.
							manager.showAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
							manager.showAnimation.setInterpolator(AnimationUtils.loadInterpolator(manager.context,android.R.anim.bounce_interpolator));
							break;
						case 3:
							manager.webLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
							// Moves the close button to the promotion's bottom edge: height 250 at
							// density 1.5 gives a margin of 330, and the 45-pixel button then ends
							// at 375.
							manager.buttonLayoutParams.topMargin = (int)((manager.promotion.getHeight() - 30) * manager.density);
							// The promotion starts one of its own heights above its place and
							// slides down into it.
							manager.showAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
							break;
						case 4:
							manager.webLayoutParams.gravity = Gravity.BOTTOM;
							// Centres the promotion horizontally under bottom gravity: on a
							// 1080-pixel screen, width 300 at density 3 gives (1080 - 900) / 2 =
							// 90.
							manager.webLayoutParams.leftMargin = (int)((manager.screenWidth - (manager.promotion.getWidth() * manager.density))/2.0f);
							manager.showAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
							break;
						case 5:
							manager.webLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
							manager.buttonLayoutParams.topMargin = (int)((manager.promotion.getHeight() - 30) * manager.density);
							manager.showAnimation = new AlphaAnimation(0.0f, 1.0f);
							break;
						case 6:
							manager.webLayoutParams.gravity = Gravity.BOTTOM;
							manager.webLayoutParams.leftMargin = (int)((manager.screenWidth - (manager.promotion.getWidth() * manager.density))/2.0f);
							manager.showAnimation = new AlphaAnimation(0.0f, 1.0f);
							break;
						case 7:
							manager.webLayoutParams.gravity = Gravity.BOTTOM;
							manager.webLayoutParams.leftMargin = (int)((manager.screenWidth - (manager.promotion.getWidth() * manager.density))/2.0f);
							manager.showAnimation = new AnimationSet(false);
							// Drops in from half the parent's height above while it fades in; the
							// set lets each animation keep its own interpolator.
							Animation trans = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -0.5f, Animation.RELATIVE_TO_SELF, 0.0f);
							Animation alpha = new AlphaAnimation(0.0f, 1.0f);

							((AnimationSet)manager.showAnimation).addAnimation(trans);
							((AnimationSet)manager.showAnimation).addAnimation(alpha);
							break;
						case 8:
						    // Mode 8 fills the parent and gets no show animation; it falls through
						    // into default, which only breaks.
						    manager.webLayoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
						    DebugLog.logDebug(manager.urlPrefix, "x=" + manager.promotion.getX() + "---y="+ manager.promotion.getY());
						default:
							break;
					}

					if (manager.showAnimation != null)
					{
						// Fill-after keeps the promotion in its end state once the 500 ms run is
						// over.
						manager.showAnimation.setDuration(500);
						manager.showAnimation.setFillAfter(true);
					} else {
						DebugLog.logDebug(manager.urlPrefix, "animation == null");
					}

					manager.webView.setWebViewClient(new PromotionWebViewClient(this));
				}
			}
		}
		// close button pressed: hide the promotion
		else if(message.what == 1001)
		{
			// Each hide animation undoes the show animation for the same mode, except mode 7,
			// which slides down one of its own heights while fading out.
			switch(manager.mode)
			{
				case 0:
					break;
				case 1:
					manager.hideAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					break;
				case 3:
					manager.hideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
					break;
				case 4:
					manager.hideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
					break;
				case 5:
					manager.hideAnimation = new AlphaAnimation(1.0f, 0.0f);
					break;
				case 6:
					manager.hideAnimation = new AlphaAnimation(1.0f, 0.0f);
					break;
				case 7:
					manager.hideAnimation = new AnimationSet(false);
					Animation trans = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
					Animation alpha = new AlphaAnimation(1.0f, 0.0f);

					((AnimationSet)manager.hideAnimation).addAnimation(trans);
					((AnimationSet)manager.hideAnimation).addAnimation(alpha);

					break;
				// Modes 0, 8 and any mode not listed build nothing here. Mode 8 never has a close
				// button, because PromotionWebViewClient adds one only outside mode 8.
				case 8:
					break;
				default:
					break;
			}

			if (manager.hideAnimation != null)
			{
				manager.hideAnimation.setDuration(500);
				// When the animation ends, the listener destroys the WebView and empties the
				// container; until then fill-after keeps the promotion hidden.
				manager.hideAnimation.setAnimationListener(manager.animationListener);
				manager.hideAnimation.setFillAfter(true);
				manager.container.startAnimation(manager.hideAnimation);
			}
		}
	}
}
