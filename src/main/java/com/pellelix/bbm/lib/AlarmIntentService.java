package com.pellelix.bbm.lib;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class AlarmIntentService extends IntentService {
     
  
  /**
   * The system creates the service through this no-argument constructor. The name is used for the
   * worker thread.
   */
  public AlarmIntentService() {
    super(AlarmIntentService.class.getName());
  }
  

  public AlarmIntentService(String name) {
    super(name);
  }
 
  volatile NotifyingService m_NotifyingService = null;
  boolean mIsBound=false;

  private ServiceConnection mConnection = new ServiceConnection() {
      public void onServiceConnected(ComponentName className, IBinder service) {
          
          // This is called when the connection with the service has been established, giving us the service object we can use to
          // interact with the service.  Because we have bound to a explicit service that we know is running in our own process, we 
          // can cast its IBinder to a concrete class and directly access it.
          m_NotifyingService = ((NotifyingService.NotifyingServiceBinder)service).getService();
          
      }

      public void onServiceDisconnected(ComponentName className) {
          // This is called when the connection with the service has been disconnected.
          m_NotifyingService = null;
      }
  };
  
  
  
  @Override
  protected void onHandleIntent(Intent intent) {

    // Connect to NotifyingService
    if (!mIsBound)
      doBindNotifyingService();
    
    // Wait for connection with NotifyingService to happen.
    while (m_NotifyingService == null){
      // Sleep for 1 second
      try {
        // The connection callback arrives on the main thread, while onHandleIntent runs on the
        // worker thread, so this polls once per second until the binder is delivered.
        Thread.sleep(1000);
      } 
      catch (InterruptedException e) {
      }
    }

    // Now that we are connected with NotifyingService, then
    // call handleAlarmEvent().
    m_NotifyingService.handleAlarmEvent();  
    
  } // background thread stops running and terminates.
  
  
  void doBindNotifyingService() {
    // Establish a connection with our service.  We use an explicit
    // class name because there is no reason to be able to let other
    // applications replace our component.
    bindService(new Intent(AlarmIntentService.this, NotifyingService.class), mConnection, Context.BIND_AUTO_CREATE);
    mIsBound = true;
}

  void doUnbindNotifyingService() {
      if (mIsBound) {
          // Detach our existing connection.
          unbindService(mConnection);
          mIsBound = false;
      }
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
    // Releases the binding made with BIND_AUTO_CREATE, which lets NotifyingService be torn down if
    // nothing else holds it.
    doUnbindNotifyingService();
  }  
  
} // class AlarmIntentService
