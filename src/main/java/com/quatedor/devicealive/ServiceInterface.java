/*
 * The methods a service implementation provides. A host service binds itself with bindService,
 * then relays its lifecycle and binding callbacks.
 */
package com.quatedor.devicealive;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;

// what the hosting service hands to the library
public interface ServiceInterface {
  public int version();
  public void bindService(Service s);
  public void onCreate();
  public int onStartCommand(Intent i, int flags, int startId);
  public IBinder onBind(Intent intent);
  public void onRebind(Intent intent);
  /**
   * Returns void, so the host decides the framework's onUnbind result itself.
   */
  public void onUnbind(Intent intent);
  public void onConfigurationChanged(Configuration c);
  public void onLowMemory();
  public void onDestroy();
}
