// Stand-in for the game platform's DialogManager: holds whether a progress dialog shows.
package com.hangame.hsp.ui;

public class DialogManager {
   public static volatile boolean progressShown;

   public static void showProgressDialog(boolean cancelable) {
      progressShown = true;
   }

   public static void closeAllProgressDialog() {
      progressShown = false;
   }
}
