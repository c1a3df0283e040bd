// Stand-in for Firebase Messaging's service: the messaging host hands each push message to c().
package com.google.firebase.messaging;

import A1.J_2;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
  /** A push message arrived. */
  public void c(J_2 message) {
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
