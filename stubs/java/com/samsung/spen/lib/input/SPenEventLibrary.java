package com.samsung.spen.lib.input;

import android.view.MotionEvent;
import android.view.View;

import com.samsung.spensdk.applistener.SPenHoverListener;

/**
 * Stand-in for Samsung's S Pen SDK event library (not available here): hands a view's
 * hover events to the listener, and the stylus button's presses and releases while hovering.
 */
public class SPenEventLibrary {

  public void setSPenHoverListener(View view, final SPenHoverListener listener) {
    view.setOnHoverListener(new View.OnHoverListener() {
      private boolean mButtonDown;

      @Override
      public boolean onHover(View v, MotionEvent event) {
        boolean down = (event.getButtonState() & MotionEvent.BUTTON_STYLUS_PRIMARY) != 0;
        if (down != mButtonDown) {
          mButtonDown = down;
          if (down) {
            listener.onHoverButtonDown(v, event);
          } else {
            listener.onHoverButtonUp(v, event);
          }
        }
        return listener.onHover(v, event);
      }
    });
  }
}
