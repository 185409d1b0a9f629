// Stand-in for the game platform's HSPUiLauncher: counts the times that its views were closed.
package com.hangame.hsp.ui;

import java.util.concurrent.atomic.AtomicInteger;

public class HSPUiLauncher {
   private static final HSPUiLauncher sInstance = new HSPUiLauncher();
   public final AtomicInteger closeAllViewCount = new AtomicInteger();

   public static HSPUiLauncher getInstance() {
      return sInstance;
   }

   public void closeAllView() {
      closeAllViewCount.incrementAndGet();
   }
}
