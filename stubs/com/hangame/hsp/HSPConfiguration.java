// Stand-in for the game platform's HSPConfiguration: toast mode is the app's setting "toastType" in
// the platform's preferences file, off where unset.
package com.hangame.hsp;

import android.content.Context;

public class HSPConfiguration {
   private final Context mContext;

   private HSPConfiguration(Context context) {
      mContext = context;
   }

   public static HSPConfiguration getInstance(Context context) {
      return new HSPConfiguration(context);
   }

   public boolean isToastType() {
      return mContext.getSharedPreferences("com.hangame.hsp." + mContext.getPackageName(), Context.MODE_PRIVATE)
            .getBoolean("toastType", false);
   }
}
