/*
 * Guesses whether the soft keyboard is showing, each time the layout is measured. It does this by
 * checking whether the bottom of the window's visible frame has moved. A bottom equal to the
 * display height counts as hidden and any other bottom as shown. Registered ActionCallback
 * listeners are told about each change before the normal measure runs. The context must be an
 * Activity.
 */
package cn.solrelin.application.mouse.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Iterator;

public class KeyboardDetectorLayout extends RelativeLayout 
{
   /**
    * A value of -1 means no bottom has been sampled yet, so the first measure only records one and
    * notifies no one.
    */
   private int lastBottom;
   /**
    * Holds ActionCallback objects in the order they were added; duplicates are kept and each copy
    * is notified.
    */
   private ArrayList listeners;

   public KeyboardDetectorLayout(Context context) 
   {
      super(context);
      lastBottom = -1;
      listeners = new ArrayList();
   }

   public KeyboardDetectorLayout(Context context, AttributeSet attrs) 
   {
      super(context, attrs);
      lastBottom = -1;
      listeners = new ArrayList();
   }
   
   public KeyboardDetectorLayout(Context context, AttributeSet attrs, int defStyle) 
   {
      super(context, attrs, defStyle);
      lastBottom = -1;
      listeners = new ArrayList();
   }

   private void notifyKeyboardShown() 
   {
      for (Iterator iterator = listeners.iterator(); iterator.hasNext();)
      {
          ActionCallback callback = (ActionCallback)iterator.next();
          callback.onKeyboardShown();
      }      
   }

   private void notifyKeyboardHidden() 
   {
      for (Iterator iterator = listeners.iterator(); iterator.hasNext();)
      {
          ActionCallback callback = (ActionCallback)iterator.next();
          callback.onKeyboardHidden();
      }
   }

   public final void addKeyboardListener(ActionCallback listener) 
   {
      listeners.add(listener);
   }

   public final void removeKeyboardListener(ActionCallback listener) 
   {
      listeners.remove(listener);
   }

   protected void onMeasure(int widthSpec, int heightSpec) 
   {
      // Precondition: a context that is not an Activity makes this cast throw ClassCastException.
      Activity activity = (Activity)getContext();
      Rect rectangle = new Rect();
      Window window = activity.getWindow();
      window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
      int specWidth = MeasureSpec.getSize(widthSpec);
      int visibleWidth = rectangle.right - rectangle.left;
      WindowManager windowManager = activity.getWindowManager();
      Display display = windowManager.getDefaultDisplay();
      int displayHeight = display.getHeight();
      int visibleBottom = rectangle.bottom;
      if (lastBottom == -1)
         lastBottom = visibleBottom;
      // Reacts only when the visible frame is as wide as the width being measured and its bottom
      // differs from the last recorded one. Example: on a 1920-pixel-high display, a bottom
      // dropping to 1100 reports shown, and returning to 1920 reports hidden.
      if (visibleWidth == specWidth && lastBottom != visibleBottom) 
      {
         if (visibleBottom == displayHeight)
            notifyKeyboardHidden();
         else
            notifyKeyboardShown();
         // The bottom is updated only when listeners were notified, so a change seen while the
         // widths differ is compared again on a later measure.
         lastBottom = visibleBottom;
      }
      // Listeners run before the children are measured, so layout changes they make apply to this
      // pass.
      super.onMeasure(widthSpec, heightSpec);
   }
}
