/*
 * Shows a PopupWindow placed at an anchor view's position on screen. The constructor builds the
 * window, installs a touch interceptor that closes it on outside touches, and reads the display
 * density once. setContentView must be called before showAtAnchor. showAtAnchor applies the stored
 * settings, then places the content by padding it out to the anchor's screen corner, moved down by
 * the given number of dips.
 */
package cn.solrelin.application.mouse.common;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import cn.solrelin.application.mouse.R;

public final class AnchoredPopup 
{
	private final WindowManager windowManager;
	/**
	 * Filled once in the constructor; only its density is used, to turn the dip offset in
	 * showAtAnchor into pixels.
	 */
	private DisplayMetrics displayMetrics;
	protected final View anchor;
    private final Object tag;
	final PopupWindow popupWindow;

    private View contentView;
	/**
	 * While this is null, showAtAnchor installs an empty BitmapDrawable, so the window always gets
	 * some background drawable.
	 */
	private Drawable background = null;
	private int width;
	private int height;
	private boolean focusable;
	private boolean outsideTouchable;
	
	public AnchoredPopup(View anchor, Object tag) 
	{
		this.anchor = anchor;
		this.tag = tag;
		this.popupWindow = new PopupWindow(anchor.getContext());
		// The interceptor sees touches before the content does, which lets it dismiss the popup on
		// ACTION_OUTSIDE; that event is only delivered because outsideTouchable defaults to true
		// below.
		popupWindow.setTouchInterceptor(new PopupDismissListener(this));
		this.windowManager = (WindowManager) anchor.getContext().getSystemService(Context.WINDOW_SERVICE);
		this.displayMetrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);
		focusable = true;
		outsideTouchable = true;
		// Defaults: the popup spans the full width, is as tall as its content, takes focus, and
		// reacts to outside touches.
		width = ViewGroup.LayoutParams.FILL_PARENT;
		height = ViewGroup.LayoutParams.WRAP_CONTENT;
	}

	/**
	 * 隐藏该视图，置为不可显示状态
	 */
    public final void dismiss() 
    {
        popupWindow.dismiss();
    }

	/**
	 * 在锚点视图的位置显示该视图
	 * @param dip 与锚点视图顶部的垂直距离（dip）
	 */
	public final void showAtAnchor(int dip) 
	{
		// Precondition: showing without content is rejected before any window setting is changed.
		if(contentView == null)
			throw new IllegalStateException("setContextView was not called with a view to display.");
		if(background == null)
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
		else
			popupWindow.setBackgroundDrawable(background);
		popupWindow.setWidth(width);
		popupWindow.setHeight(height);
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(focusable);
		popupWindow.setOutsideTouchable(outsideTouchable);
		popupWindow.setContentView(contentView);
		popupWindow.setAnimationStyle(R.style.Animations_GrowToAbove);

		 //获取锚点视图所在的屏幕上的坐标[x,y]
	    int windowPos[] = new int[2];
	    // Screen coordinates are used, not coordinates within the parent, because the padding
	    // below is measured from the screen's top-left corner.
	    anchor.getLocationOnScreen(windowPos);
	    //初始化锚点视图所在的屏幕矩形
	    Rect anchorRect = new Rect(windowPos[0], windowPos[1], 
	    		windowPos[0] + anchor.getWidth(), windowPos[1] + anchor.getHeight());
	    //测量弹出视图实际区域大小
	    contentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

	    int marginLeft = 0;
	    int marginTop = dip;
	    //获得密度倍数
		float density = this.displayMetrics.density;
		// Worked example: dip 10 at density 2.0 gives dy 20, so the top moves 20 pixels below the
		// anchor's top; the left offset is always 0.
		int dx = (int)(marginLeft * density);
		int dy = (int)(marginTop * density);
	    anchorRect.left += dx;
	    anchorRect.top += dy;
	    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
	    		LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
	    contentView.setLayoutParams(layoutParams);
	    // The window is shown at (0,0) with no gravity, so this padding is what puts the content
	    // at the anchor's corner; the fill-parent layout params let the padded content stretch
	    // from there.
	    contentView.setPadding(anchorRect.left, anchorRect.top, 0, 0);
	    popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, 0, 0);
	}

	/**
	 * 为锚点视图设定一个弹出视图实例
	 * @param view 弹出视图
	 */
	public final void setContentView(View view) 
	{
		contentView = view;
		// The content is handed to the window at once as well; showAtAnchor sets it again together
		// with the other settings.
		popupWindow.setContentView(view);
	}

    public final Object getTag() {
        return tag;
    }

}
