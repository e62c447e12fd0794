/*
 * A transparent view that tints its background while pressed, used as a tappable overlay on the
 * promotion WebView. onLayout caches the size that the move check in onTouchEvent uses, and
 * returning the superclass result keeps normal click dispatch.
 */
package cn.solrelin.feed;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

public final class PressableView extends View
{
	private int viewHeight;
	private int viewWidth;

	public PressableView(Context context)
    {
		super(context);
		setBackgroundColor(0x00ffffff);
    }

    @Override
    protected final void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
    	// The move test below compares against these; before the first layout both are 0, so every
    	// move counts as outside.
    	viewHeight = getHeight();
    	viewWidth  = getWidth();
	    super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event)
    {
        if(event.getAction() == MotionEvent.ACTION_DOWN)
        {
        	setBackgroundColor(0x60fcde7e);
    	}
        else if(event.getAction() == MotionEvent.ACTION_UP)
        {
        	setBackgroundColor(Color.TRANSPARENT);
    	}
    	else if(event.getAction() == MotionEvent.ACTION_MOVE)
       	{
    		float x = event.getX();
    		float y = event.getY();

    		if(x < viewWidth && x > 0 && y < viewHeight && y > 0)
    		{
    			setBackgroundColor(0x60fcde7e);
    		}
    		else
    		{
    			setBackgroundColor(Color.TRANSPARENT);
    		}
       	}
        return super.onTouchEvent(event);
    }
}
