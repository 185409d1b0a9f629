// Stand-in for the game platform's HSPResultUtil: an alert that shows a failed result.
package com.hangame.hsp.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.hangame.hsp.HSPResult;
import com.hangame.hsp.ui.ResourceUtil;

public class HSPResultUtil {
   public static void showErrorAlertDialog(final HSPResult result, final DialogInterface.OnClickListener listener) {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
         public void run() {
            new AlertDialog.Builder(ResourceUtil.getContext())
                  .setMessage(result.toString())
                  .setPositiveButton(android.R.string.ok, listener)
                  .show();
         }
      });
   }
}
