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
   private int lastBottom;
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
          callback.onPositive();
      }      
   }

   private void notifyKeyboardHidden() 
   {
      for (Iterator iterator = listeners.iterator(); iterator.hasNext();)
      {
          ActionCallback callback = (ActionCallback)iterator.next();
          callback.onNegative();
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
      Activity activity = (Activity)getContext();
      Rect rectangle = new Rect();
      Window window = activity.getWindow();
      window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
      int currentWidth = MeasureSpec.getSize(widthSpec);
      int previousWidth = rectangle.right - rectangle.left;
      WindowManager windowManager = activity.getWindowManager();
      Display display = windowManager.getDefaultDisplay();
      int currentHeight = display.getHeight();
      int previousHeight = ((Rect) (rectangle)).bottom;
      if (lastBottom == -1)
         lastBottom = previousHeight;
      if (previousWidth == currentWidth && lastBottom != previousHeight) 
      {
         if (previousHeight == currentHeight)
            notifyKeyboardHidden();
         else
            notifyKeyboardShown();
         lastBottom = previousHeight;
      }
      super.onMeasure(widthSpec, heightSpec);
   }
}
