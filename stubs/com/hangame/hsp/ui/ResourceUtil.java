// Stand-in for the game platform's ResourceUtil: the context that the platform's activity gives it.
package com.hangame.hsp.ui;

import android.content.Context;

public class ResourceUtil {
   private static volatile Context sContext;

   public static Context getContext() {
      return sContext;
   }

   public static void setContext(Context context) {
      sContext = context;
   }
}
