/*
 * An Android service that delegates its whole lifecycle to an IdleServiceImpl created when the
 * service object is constructed. Each framework callback goes to the implementation, and its
 * results are passed back. The service is bound into the implementation before the
 * implementation's onCreate runs.
 */
package com.quatedor.devicealive;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;

import com.quatedor.devicealive.lib.IdleServiceImpl;

// the kiosk idle service: hosts the library's IdleServiceImpl
public class IdleService extends Service {

  private ServiceInterface mImpl = new IdleServiceImpl();

  @Override
  public void onCreate() {
    super.onCreate();
    // The implementation gets the service before its own onCreate, so onCreate can already use it.
    mImpl.bindService(this);
    mImpl.onCreate();
  }

  @Override
  public int onStartCommand(Intent i, int flags, int startId) {
    return mImpl.onStartCommand(i, flags, startId);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return mImpl.onBind(intent);
  }

  @Override
  public void onRebind(Intent intent) {
    mImpl.onRebind(intent);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // The implementation's onUnbind returns nothing, so the framework gets the default answer from
    // super.
    mImpl.onUnbind(intent);
    return super.onUnbind(intent);
  }

  @Override
  public void onConfigurationChanged(Configuration c) {
    super.onConfigurationChanged(c);
    mImpl.onConfigurationChanged(c);
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    mImpl.onLowMemory();
  }

  @Override
  public void onDestroy() {
    // The implementation tears down first, while the service is still fully alive.
    mImpl.onDestroy();
    super.onDestroy();
  }
}
