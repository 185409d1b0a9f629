// Stand-in for the game platform's Log: logs through android.util.Log.
package com.hangame.hsp.util;

public class Log {
   public static void d(String tag, String msg) {
      android.util.Log.d(tag, msg);
   }
}
