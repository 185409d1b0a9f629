package com.zenviren.kmaplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.nhnent.hsp.unity.HspUnityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start, under Robolectric: it launches the app, plays the Unity game's part by calling
 * KMAPlugin as the game's scripts do, lets Android deliver the alarm, and prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
   @Test
   public void run() throws Exception {
      Robolectric.buildActivity(HspUnityActivity.class).setup();
      Application app = RuntimeEnvironment.getApplication();

      KMAPlugin.SetCopyBufferString("KMA-FRIEND-2026");
      ClipboardManager clipboard = (ClipboardManager)app.getSystemService(Context.CLIPBOARD_SERVICE);
      System.out.println("clipboard: " + clipboard.getPrimaryClip().getItemAt(0).getText());
      System.out.println("language: " + KMAPlugin.getLanguage());
      System.out.println("memory: " + KMAPlugin.getMemInfo() + " kB");

      KMAPlugin.RegisterNotification("Kill Me Again", "Your lives are full", "icon", 7, 30);
      ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
      System.out.println("alarm: in " + Math.round((alarm.triggerAtTime - System.currentTimeMillis()) / 1000.0) + " s");
      alarm.operation.send();
      ShadowLooper.idleMainLooper();
      for(StatusBarNotification posted : ((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
         System.out.println("notification " + posted.getId() + ": " + shadowOf(posted.getNotification()).getContentTitle()
               + " / " + shadowOf(posted.getNotification()).getContentText());
      }
   }
}
