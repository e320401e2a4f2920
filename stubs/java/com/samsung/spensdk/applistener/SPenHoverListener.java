package com.samsung.spensdk.applistener;

import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for Samsung's S Pen SDK hover listener (not available here).
 */
public interface SPenHoverListener {
  boolean onHover(View view, MotionEvent event);
  void onHoverButtonDown(View view, MotionEvent event);
  void onHoverButtonUp(View view, MotionEvent event);
}
