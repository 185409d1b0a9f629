// Stand-in for the game platform's ProfilingManager: logs the time between start and end of a measure.
package com.hangame.hsp.debug;

import com.hangame.hsp.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProfilingManager {
   private static final Map<String, Long> sStarts = new ConcurrentHashMap<String, Long>();

   public static void startTimeMeasure(String name) {
      sStarts.put(name, System.currentTimeMillis());
   }

   public static void endTimeMeasure(String name) {
      Long start = sStarts.remove(name);
      if(start != null) {
         Log.d("ProfilingManager", name + " : " + (System.currentTimeMillis() - start) + " ms");
      }
   }
}
