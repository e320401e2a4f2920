/*
 * Broadcast receiver that answers its intent by bringing MainTab to the front.
 */
package com.quatedor.devicealive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quatedor.util.Log;

// receives com.quatedor.devicealive.StartMainTab (the restart alarm) and starts the demo
public class StartMainTab extends BroadcastReceiver {
  public static final String LOG_ID = "StartMainTab";

  @Override
  public void onReceive(Context context, Intent intent) {
    Log.i(LOG_ID, "onReceive(): " + intent);
    Intent i = new Intent(context, MainTab.class);
    // NEW_TASK is required to start an activity from a receiver's context, and SINGLE_TOP reuses
    // an instance already on top of its task.
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    context.startActivity(i);
  }
}
