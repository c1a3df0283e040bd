// Stand-in for a helper of the local-notifications plugin.
package com.dexterous.flutterlocalnotifications;

import android.app.NotificationChannel;

public abstract class a_2 {
  /** The channel plays no sound of its own: the app plays the alert itself. */
  public static void q(NotificationChannel channel) {
    channel.setSound(null, null);
  }
}
