/*
 * A horizontal scroll view with one LinearLayout child that holds a view for every adapter item.
 * When the view is attached, and again after each touch, the view waits mAutoscrollDelay ms. It
 * then moves one pixel every mAutoscrollPeriod ms and jumps back to the start at the right edge.
 * Removing the posted runnable on detach, and before each re-post, keeps exactly one scroll loop
 * pending.
 */
package com.quatedor.devicealive.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

// a horizontal strip of an adapter's views that scrolls by itself while nobody touches it
public class HorizontalCarouselListView extends HorizontalScrollView {
  public static final String LOG_ID = "HorizontalCarouselListView";

  private LinearLayout mStrip;
  private int mPadding;
  /**
   * With the defaults, scrolling starts 3000 ms after the last touch and runs at 1 px per 25 ms,
   * which is 40 px per second.
   */
  private long mAutoscrollPeriod = 25;
  private long mAutoscrollDelay = 3000;

  public HorizontalCarouselListView(Context c) {
    super(c);
    mStrip = new LinearLayout(c);
    mStrip.setOrientation(LinearLayout.HORIZONTAL);
    addView(mStrip);
  }

  // pixels between the views
  public void setPadding(int padding) {
    // This only affects views added later, so call it before setAdapter.
    mPadding = padding;
  }

  public void setAutoscrollPeriod(long ms) {
    mAutoscrollPeriod = ms;
  }

  public void setAutoscrollDelay(long ms) {
    mAutoscrollDelay = ms;
  }

  public void setAdapter(Adapter adapter) {
    mStrip.removeAllViews();
    // Every item is built fresh with a null convert view, and items whose view is null are
    // skipped.
    for (int i = 0; i < adapter.getCount(); i++) {
      View v = adapter.getView(i, null, mStrip);
      if (v != null) {
        mStrip.addView(v);
        ((LinearLayout.LayoutParams) v.getLayoutParams()).leftMargin = (i > 0) ? mPadding : 0;
      }
    }
  }

  // one step, back to the start at the end
  private Runnable mAutoscroll = new Runnable() {
    public void run() {
      // With a strip 1000 px wide and a view 400 px wide, the wrap happens once scrollX reaches
      // 600.
      if (getScrollX() + getWidth() >= mStrip.getWidth()) {
        scrollTo(0, 0);
      } else {
        scrollBy(1, 0);
      }
      postDelayed(this, mAutoscrollPeriod);
    }
  };

  private void restartAutoscroll() {
    removeCallbacks(mAutoscroll);
    // A period of zero or less turns autoscroll off entirely.
    if (mAutoscrollPeriod > 0) {
      postDelayed(mAutoscroll, mAutoscrollDelay);
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    restartAutoscroll();
  }

  @Override
  protected void onDetachedFromWindow() {
    removeCallbacks(mAutoscroll);
    super.onDetachedFromWindow();
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    // Every touch cancels the running scroll and starts the delay over.
    restartAutoscroll();
    return super.onTouchEvent(ev);
  }
}
