/*
 * Tests KMAPlugin's static calls against Robolectric's shadow services: clipboard, alarms,
 * notifications, usage stats, power and the activity manager. A notification takes two steps,
 * scheduling an alarm and then firing its PendingIntent through fire(). The posting rules are
 * therefore checked at firing time, against the preferences file, the default locale and the
 * default time zone. Locale and time zone are JVM-wide defaults, so launch() pins the locale to US
 * and restore() puts both back after each test. Each test starts from a newly created
 * HspUnityActivity and a cleared myPid.
 */
package com.zenviren.kmaplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.PowerManager;

import com.nhnent.hsp.unity.HspUnityActivity;
import com.zenviren.killmeagain.Manifest;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsageStatsManager;

@RunWith(RobolectricTestRunner.class)
public class KMAPluginTest {
   /**
    * Captured when the test object is built, before launch() changes the default, so restore() can
    * put the JVM default back.
    */
   private final Locale locale = Locale.getDefault();
   private final TimeZone zone = TimeZone.getDefault();
   private Application app;
   private AlarmManager alarms;
   private NotificationManager notifications;
   private SharedPreferences pref;

   @Before
   public void launch() {
      Robolectric.buildActivity(HspUnityActivity.class).setup();
      app = RuntimeEnvironment.getApplication();
      alarms = (AlarmManager)app.getSystemService(Context.ALARM_SERVICE);
      notifications = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
      // The platform's preferences file; the tests write usePush, AdPushAgreement and
      // AdNightPushAgreement here to change what a fired alarm posts.
      pref = app.getSharedPreferences("com.hangame.hsp." + app.getPackageName(), Context.MODE_PRIVATE);
      // Cleared before each test; after getMemInfo, the memory test expects it to hold the pid
      // that was found.
      KMAPlugin.myPid = null;
      // US, so the Korean consent rules apply only in the test that sets Locale.KOREA.
      Locale.setDefault(Locale.US);
   }

   @After
   public void restore() {
      Locale.setDefault(locale);
      TimeZone.setDefault(zone);
   }

   /** Android fires the one scheduled alarm: its broadcast reaches the receiver from the manifest. */
   private List<Notification> fire() throws Exception {
      // Cleared first so the returned list holds only what this firing posted.
      notifications.cancelAll();
      // peek, unlike get, leaves the alarm scheduled, so one test can fire it several times.
      shadowOf(alarms).peekNextScheduledAlarm().operation.send();
      // The broadcast is handled only when the main looper runs.
      ShadowLooper.idleMainLooper();
      return shadowOf(notifications).getAllNotifications();
   }

   /** Local time at the given hour of today, whatever the hour is here. */
   private void hourNow(int hour) {
      // Example: at 15:20 UTC, hourNow(23) sets an offset of (23 - 15) × 3600000 ms = +8 h, so
      // local time reads 23:20; hourNow(12) gives −3 h and 12:20. Minutes are left as they are.
      int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
      TimeZone.setDefault(new SimpleTimeZone((hour - utcHour) * 3600000, "test"));
   }

   @Test
   public void copiesTextToTheClipboard() {
      KMAPlugin.SetCopyBufferString("invite code 42");
      ClipboardManager clipboard = (ClipboardManager)app.getSystemService(Context.CLIPBOARD_SERVICE);
      assertEquals("invite code 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
   }

   @Test
   public void schedulesAWakeUpAlarm() {
      long now = System.currentTimeMillis();
      // Id 3, due 60 seconds ahead.
      KMAPlugin.RegisterNotification("Lives", "Full again", "icon", 3, 60);
      ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
      assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
      // The trigger time is expected at now + 60 × 1000 ms, with 2000 ms allowed for the time the
      // call takes.
      assertEquals(now + 60000, alarm.triggerAtTime, 2000);
   }

   @Test
   public void schedulesAFarOffAlarmFromHoursMinutesAndSeconds() {
      long now = System.currentTimeMillis();
      // 90061 seconds is 25 h 1 min 1 s, expected as 90061000 ms ahead.
      KMAPlugin.RegisterNotificationLong("Lives", "Full again", "icon", 3, 90061L);
      assertEquals(now + 90061000L, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime, 2000);
   }

   @Test
   public void theSameRequestCodeKeepsOneAlarmWithTheNewerText() throws Exception {
      KMAPlugin.RegisterNotification("Old", "old", "icon", 3, 60);
      KMAPlugin.RegisterNotification("New", "new", "icon", 3, 120);
      // Registering id 3 a second time replaces the first alarm rather than adding another, and
      // the text that fires is the newer one.
      assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
      assertEquals("New", shadowOf(fire().get(0)).getContentTitle());
   }

   @Test
   public void cancelLeavesNoAlarm() {
      KMAPlugin.RegisterNotification("Lives", "Full again", "icon", 3, 60);
      KMAPlugin.UnregisterNotification(3);
      // UnregisterNotification with the same id removes the alarm.
      assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
   }

   @Test
   public void theFiredAlarmPostsTheNotification() throws Exception {
      KMAPlugin.RegisterNotification("Lives", "Full again", "icon", 9, 60);
      fire();
      Notification n = shadowOf(notifications).getNotification(9);
      assertEquals("Lives", shadowOf(n).getContentTitle());
      assertEquals("Full again", shadowOf(n).getContentText());
      // The icon is looked up as one of the app's drawables; 0 would mean none exists and would
      // make the small-icon check below meaningless.
      int icon = app.getResources().getIdentifier("icon", "drawable", app.getPackageName());
      assertNotEquals(0, icon);
      assertEquals(icon, n.getSmallIcon().getResId());
      assertNotNull(n.getLargeIcon());
      // Tapping the notification opens HspUnityActivity.
      assertEquals(HspUnityActivity.class.getName(),
            shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
   }

   @Test
   public void postsNothingWhenPushIsOffOrTheAppIsInFront() throws Exception {
      KMAPlugin.RegisterNotification("Lives", "Full again", "icon", 9, 60);
      // With usePush false, firing posts nothing.
      pref.edit().putBoolean("usePush", false).commit();
      assertTrue(fire().isEmpty());
      pref.edit().putBoolean("usePush", true).commit();

      UsageStatsManager usage = (UsageStatsManager)app.getSystemService(Context.USAGE_STATS_SERVICE);
      long now = System.currentTimeMillis();
      // Usage stats whose last use is now make the app count as being in front, so nothing is
      // posted.
      shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
            .setPackageName(app.getPackageName()).setFirstTimeStamp(now - 5000).setLastTimeStamp(now)
            .setLastTimeUsed(now).build());
      assertTrue(fire().isEmpty());
      // Once the screen is not interactive, the same recent use no longer blocks the post, and
      // exactly one notification appears.
      shadowOf((PowerManager)app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
      assertEquals(1, fire().size());
   }

   @Test
   public void koreanLocaleNeedsAdConsentAndNightConsentAtNight() throws Exception {
      KMAPlugin.RegisterNotification("Lives", "Full again", "icon", 9, 60);
      Locale.setDefault(Locale.KOREA);
      // At noon under the Korean locale, nothing posts without AdPushAgreement; with it, one
      // notification posts.
      hourNow(12);
      assertTrue(fire().isEmpty());
      pref.edit().putBoolean("AdPushAgreement", true).commit();
      assertEquals(1, fire().size());
      // At 23:00 the night rule applies as well, and AdNightPushAgreement is needed before
      // anything posts.
      hourNow(23);
      assertTrue(fire().isEmpty());
      pref.edit().putBoolean("AdNightPushAgreement", true).commit();
      assertEquals(1, fire().size());
   }

   @Test
   public void reportsTheMemoryOfTheProcessNamedAsThePackage() {
      ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo("com.other", 11, null);
      ActivityManager.RunningAppProcessInfo mine = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 22, null);
      // The shadow reports these two processes; only the one named as the package, pid 22, is
      // picked.
      shadowOf((ActivityManager)app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(other, mine));
      // Under Robolectric the memory figure comes back as 0.
      assertEquals("0", KMAPlugin.getMemInfo());
      assertEquals(22, KMAPlugin.myPid[0]);
   }

   @Test
   public void reportsTheDeviceLanguage() {
      Locale.setDefault(Locale.FRANCE);
      // getLanguage gives the language code of the default locale, fr for Locale.FRANCE.
      assertEquals("fr", KMAPlugin.getLanguage());
   }

   @Test
   public void theAppDeclaresAndUsesItsOwnPermission() throws Exception {
      PackageManager pm = app.getPackageManager();
      // C2D_MESSAGE must be defined by this app's own package and also be among the permissions it
      // requests.
      assertEquals(app.getPackageName(), pm.getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0).packageName);
      String[] used = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
      assertTrue(Arrays.asList(used).contains(Manifest.permission.C2D_MESSAGE));
   }
}
