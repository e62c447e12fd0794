/*
 * Replaces the RadioButton's standard indicator with an icon drawn by hand. The icon comes from
 * the first attribute of ButtonAttrs.buttonAttrs. It takes on the button's drawable state so its
 * state variants follow the button, is centred horizontally, and is placed vertically by the
 * view's gravity.
 */
package cn.solrelin.application.mouse.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;

import cn.solrelin.application.mouse.ButtonAttrs;
import cn.solrelin.application.mouse.R;

public class RadioButtonCenter extends RadioButton 
{
	private Drawable icon;

	public RadioButtonCenter(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		TypedArray typed = context.obtainStyledAttributes(attrs,ButtonAttrs.buttonAttrs,0,0);
		icon = typed.getDrawable(0);
		typed.recycle();
		// The resource passed here stands in for the default radio indicator, so only the custom
		// icon shows.
		setButtonDrawable(R.color.color_translate);
	}
	
	protected void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);
		if (icon != null) 
		{
			int[] state = getDrawableState();
			icon.setState(state);
			
			// Examples for height 100 and icon 40: centre-vertical gives y 30 and bottom gives y
			// 60; top gives y 0 unless the icon is taller, as with height 30, where y is -10.
			int gravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
			int y = 0;

			int imgHeight = icon.getIntrinsicHeight();
			switch (gravity) 
			{
			case Gravity.CENTER_VERTICAL:
				y = (getHeight() - imgHeight) / 2;
				break;
			case Gravity.TOP:
				if (getHeight() - imgHeight < 0)
					y = getHeight() - imgHeight;
				break;
			case Gravity.BOTTOM:
				y = getHeight() - imgHeight;
				break;
			}
			int imgWidth = icon.getIntrinsicWidth();
			// Example: width 200 and icon 48 give x 76.
			int x = (getWidth() - imgWidth) / 2;

			icon.setBounds(x, y, x + imgWidth, y + imgHeight);
			icon.draw(canvas);
		}
	}
}
