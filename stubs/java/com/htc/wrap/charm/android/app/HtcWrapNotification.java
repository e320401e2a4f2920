package com.htc.wrap.charm.android.app;

import android.app.Notification;

/**
 * Stand-in for HTC's charm notification wrapper (HTC device SDK, not available here):
 * a plain Notification that keeps the charm mode it is given.
 */
public class HtcWrapNotification extends Notification {

  public int charmMode;

  public void setCharmMode(int mode) {
    charmMode = mode;
  }
}
