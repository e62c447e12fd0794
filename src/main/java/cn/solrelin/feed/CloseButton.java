/*
 * Draws a round close button at a fixed 30 dp square and lightens its fill while a press stays
 * inside it. onMeasure forces the size, onTouchEvent sets the pressed flag and requests a redraw,
 * and onDraw paints from that flag, while the Button superclass still dispatches clicks.
 */
package cn.solrelin.feed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.view.MotionEvent;
import android.widget.Button;

public final class CloseButton extends Button
{
	/**
	 * Static, so every instance shares the size set by the latest constructor; at density 2 it is
	 * 60 pixels.
	 */
	private static int  buttonSize;
    private float       density;
    private Paint       paint;
    private boolean     pressed;

    public CloseButton(Context context)
    {
		super(context);
		density = context.getResources().getDisplayMetrics().density;
		buttonSize = (int)(30 * density);
		setBackgroundColor(Color.TRANSPARENT);
		paint = new Paint();
		pressed = false;
    }

    @Override
    protected final void onDraw(Canvas canvas)
    {
    	super.onDraw(canvas);
    	if(pressed)
		{
			paint.setColor(0x40000000);
		}
		else
		{
		    paint.setColor(0xb4000000);
		}
    	paint.setStyle(Style.FILL);
		// With buttonSize 60, the circle is centred at (30, 30) with radius 24, and the cross
		// drawn below runs from 20 to 40 on both axes.
		canvas.drawCircle(buttonSize/2, buttonSize/2, buttonSize * 2 / 5, paint);

		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(2 * density);
		paint.setStyle(Style.STROKE);
		canvas.drawCircle(buttonSize/2, buttonSize/2, buttonSize * 2/ 5, paint);

		paint.setColor(0xd2ffffff);
    	paint.setStrokeWidth(3 * density);
    	paint.setStyle(Style.FILL);
		canvas.drawLine(buttonSize/3, buttonSize/3, buttonSize*2/3, buttonSize*2/3, paint);
		canvas.drawLine(buttonSize/3, buttonSize*2/3, buttonSize*2/3, buttonSize/3, paint);
	}

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
    	// Both specs become EXACTLY buttonSize, so any size a parent offers is ignored.
    	super.onMeasure(MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY));
	}

    @Override
    public final boolean onTouchEvent(MotionEvent event)
    {
    	if(event.getAction() == MotionEvent.ACTION_DOWN)
    	{
    		pressed = true;
    	}
    	else if(event.getAction() == MotionEvent.ACTION_UP)
    	{
    		pressed = false;
    	}
    	else if(event.getAction() == MotionEvent.ACTION_MOVE)
    	{
    		float x = event.getX();
    		float y = event.getY();

    		// The comparisons are strict, so a point on an edge counts as outside.
    		if(x < buttonSize && x > 0 && y < buttonSize && y > 0)
    		{
    			pressed = true;
    		}
    		else
    		{
    			pressed = false;
    		}
    	}
    	invalidate();
        return super.onTouchEvent(event);
    }
}
