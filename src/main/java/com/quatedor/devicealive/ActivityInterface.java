/*
 * The methods an activity implementation provides when a host activity forwards its callbacks to
 * it. The host passes itself in with bindActivity, then relays each lifecycle, intent,
 * configuration, result, key, menu and state callback to the method of the same name. The boolean
 * returns of the key and menu methods go back to the host as the answer to the framework's
 * callback.
 */
package com.quatedor.devicealive;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

// what the hosting activity hands to the library
public interface ActivityInterface {
  public int version();
  public void bindActivity(Activity a);
  public void onCreate(Bundle savedInstanceState);
  public void onStart();
  public void onResume();
  public void onPause();
  public void onStop();
  public boolean onDestroy(); // true: unload the library
  public void onNewIntent(Intent intent);
  public void onConfigurationChanged(Configuration newConfig);
  public void onActivityResult(int requestCode, int resultCode, Intent data);
  public boolean onKeyDown(int keyCode, KeyEvent event);
  public boolean onCreateOptionsMenu(Menu menu);
  public boolean onOptionsItemSelected(MenuItem item);
  public void onSaveInstanceState(Bundle outState);
  public void onRestoreInstanceState(Bundle savedInstanceState);
}
