/*
 * ViewSwitcher that turns horizontal swipes into listener calls. It takes over a gesture once the
 * finger moves sideways past the touch slop, or when touched while the current view's animation is
 * still running. On ACTION_UP, a swipe to the left calls onSlidingClosed and a swipe to the right
 * calls onSlidingOpened. The state field carries the gesture from onInterceptTouchEvent into
 * onTouchEvent.
 */
package cn.solrelin.application.mouse.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.widget.ViewSwitcher;

public class SlidingViewSwitcher extends ViewSwitcher 
{
	private final int touchSlop;
	private float downY;
	private float downX;
	private MotionState state;
	private SlidingListener swipeListener;
	
	public SlidingViewSwitcher(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		state = MotionState.REST;
		// The platform's scaled touch slop, in pixels, is the least movement that counts as a
		// swipe.
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	public final void setSwipeListener(SlidingListener listener)
	{
		swipeListener = listener;
	}
	
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		int action = event.getAction();
		float x = event.getX();
		float y = event.getY();
		boolean result = false;
		
		// Once a swipe is under way, every further move is intercepted without being checked
		// again.
		if (action == MotionEvent.ACTION_MOVE && state == MotionState.MOVING)
			result = true;
		else
		{
			switch (action)
			{
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				{
					state = MotionState.REST;
					break;
				}
				case MotionEvent.ACTION_DOWN:
				{
					downX = x;
					downY = y;
					// Touching while a switch animation runs claims the gesture at once, so the
					// children never get it; getCurrentView must not be null here.
					Animation animation = getCurrentView().getAnimation();
					
					if ((animation != null) && (animation.hasStarted()) && (!animation.hasEnded()))
						state = MotionState.MOVING;
					else
						state = MotionState.REST;
					 break;
				}	
				case MotionEvent.ACTION_MOVE:
				{
					// Only horizontal travel is tested; example: slop 16, down at x 100, move to x
					// 80 gives 20, so the gesture becomes a swipe.
					if ((int)Math.abs(downX - x) > touchSlop)
						state = MotionState.MOVING;
					break;
				}	
			}
			
			result = (state == MotionState.MOVING);
		}
		return result;
	}
	
	public boolean onTouchEvent(MotionEvent event)
	{
		int action = event.getAction();
		float x = event.getX();
		float y = event.getY();
		
		switch (action)
		{
			case MotionEvent.ACTION_UP:
			{
				if (state == MotionState.MOVING)
				{
					int horizontalOffset = (int)(downX - x);
					int verticalOffset = (int)(downY - y);

					// The integer division is 0 only when the vertical offset is smaller than the
					// horizontal one; example: horizontal 50 with vertical 30 passes, with
					// vertical 60 it does not.
					if (Math.abs(horizontalOffset) > touchSlop &&  
							Math.abs(verticalOffset)/Math.abs(horizontalOffset) <= 0)
					{
						// A positive offset means the finger ended left of where it went down.
						if (horizontalOffset > 0)
						{
							if (swipeListener != null)
								swipeListener.onSlidingClosed(this);
						}
						else if (horizontalOffset < 0)
						{
							if (swipeListener != null)
								swipeListener.onSlidingOpened(this);
						}
					}
				}
			}
			// ACTION_UP runs on into this case, so both up and cancel reset the state and make the
			// method return false.
			case MotionEvent.ACTION_CANCEL:
			{
				state = MotionState.REST;
				break;
			}
		}
		return (state == MotionState.MOVING);
	}
}
