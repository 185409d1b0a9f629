// Stand-in for the game platform's HSPThreadPoolManager: runs tasks in order on one pool thread.
package com.hangame.hsp.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HSPThreadPoolManager {
   private static final ExecutorService sPool = Executors.newSingleThreadExecutor();

   public static void execute(Runnable task) {
      sPool.execute(task);
   }
}
