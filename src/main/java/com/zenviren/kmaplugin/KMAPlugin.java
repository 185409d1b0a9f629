/*
 * Bridges a Unity game to Android for clipboard text, local notifications and memory use. The
 * scheduling methods run on the UI thread through runSafe and set an AlarmManager broadcast back
 * to this receiver, keyed by requestCode. onReceive checks the push, ad and night-time preferences
 * plus screen and foreground state, then posts a notification that uses the same requestCode as
 * its id. UnregisterNotification cancels the alarm by rebuilding a matching PendingIntent.
 * getMemInfo caches the app's process id in myPid on its first call and reports that process's
 * total PSS.
 */
package com.zenviren.kmaplugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Debug;
import android.os.PowerManager;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

public class KMAPlugin extends BroadcastReceiver
{
	/**
	 * Single-slot pid array filled by getMemInfo; it stays 0 if no running process matches the
	 * package name.
	 */
	static int[] myPid;
	
	/**
	 * Posts runnable to the current Unity activity's UI thread and swallows any Exception it
	 * throws, so callers get no error. Callers return before the runnable runs.
	 */
	protected static void runSafe(final Runnable runnable) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					runnable.run();
				} catch(Exception e){}
			}
		});
	}

	/**
	 * Puts text on the clipboard as plain text with no label.
	 */
	public static void SetCopyBufferString(final String text) {

		runSafe( new Runnable() {
			@SuppressWarnings("deprecation")
			public void run() {
				ClipboardManager clipboard = (ClipboardManager)UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);

				clipboard.setPrimaryClip( ClipData.newPlainText(null, text) );
			}
		} );
	}
	
	/**
	 * Schedules a wake-up broadcast secondsFromNow ahead, with extras carrying everything
	 * onReceive needs. With FLAG_UPDATE_CURRENT and the same requestCode, a pending alarm is
	 * replaced along with its extras and time, so requestCode acts as the notification's key.
	 */
	public static void RegisterNotification( final String title, final String msg, final String icon, final int requestCode, final int secondsFromNow )
	{
		runSafe( new Runnable() {
			public void run() {	
				Calendar calendar = Calendar.getInstance();
				calendar.add( Calendar.SECOND, secondsFromNow);
				
				Activity act = UnityPlayer.currentActivity;
				Intent alarmIntent = new Intent(act, KMAPlugin.class);
				alarmIntent.putExtra("title", title);
				alarmIntent.putExtra("msg", msg);
				alarmIntent.putExtra("icon", icon);
				alarmIntent.putExtra("requestCode", requestCode);

				AlarmManager am = (AlarmManager)act.getSystemService(Context.ALARM_SERVICE);
				am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 
						PendingIntent.getBroadcast(act, requestCode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));				
			}
		});
	}
	/**
	 * Same as RegisterNotification but takes a long delay, split into hours, minutes and seconds
	 * so that each Calendar.add gets an int. For example, 90061 seconds gives 25 hours, 1 minute
	 * and 1 second.
	 */
	public static void RegisterNotificationLong( final String title, final String msg, final String icon, final int requestCode, final long secondsFromNow )
	{
		runSafe( new Runnable() {
			public void run() {	
				Calendar calendar = Calendar.getInstance();
				
				int hour = (int)(secondsFromNow / 3600);
				long remainSecs = secondsFromNow % 3600;
				int min = (int)(remainSecs / 60);
				int sec = (int)(remainSecs % 60);
				
				calendar.add( Calendar.HOUR, hour);
				calendar.add( Calendar.MINUTE, min);
				calendar.add( Calendar.SECOND, sec);
				
				Activity act = UnityPlayer.currentActivity;
				Intent alarmIntent = new Intent(act, KMAPlugin.class);
				alarmIntent.putExtra("title", title);
				alarmIntent.putExtra("msg", msg);
				alarmIntent.putExtra("icon", icon);
				alarmIntent.putExtra("requestCode", requestCode);

				AlarmManager am = (AlarmManager)act.getSystemService(Context.ALARM_SERVICE);
				am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 
						PendingIntent.getBroadcast(act, requestCode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));				
			}
		});
	}
	/**
	 * Cancels both the alarm and the PendingIntent. The intent needs no extras, because
	 * PendingIntent matching ignores them; only the target class and requestCode must equal those
	 * used when scheduling.
	 */
	public static void UnregisterNotification( final int requestCode )
	{
		runSafe( new Runnable() {
			public void run() {	
				Activity act = UnityPlayer.currentActivity;
				Intent alarmIntent = new Intent(act, KMAPlugin.class);

				AlarmManager am = (AlarmManager)act.getSystemService(Context.ALARM_SERVICE);
				PendingIntent pi = PendingIntent.getBroadcast(act, requestCode, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				am.cancel( pi );
				pi.cancel();
			}
		});
	}
	
	/**
	 * Language code of the device's default locale, such as "ko", which onReceive compares
	 * against.
	 */
	static String getLanguage()
	{
		return Locale.getDefault().getLanguage();
	}

	/**
	 * Runs when an alarm fires. It returns without posting when usePush is false or the app is in
	 * front of the user. On Korean-language devices it also returns when AdPushAgreement is false,
	 * or when the time is 21:00 to 07:59 and AdNightPushAgreement is false.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Context appContext = context.getApplicationContext();
		
		// The preferences file name is a fixed prefix plus the package name; usePush defaults to
		// true and the agreement flags default to false.
		SharedPreferences pref = appContext.getSharedPreferences( "com.hangame.hsp."+ appContext.getPackageName(), Context.MODE_PRIVATE );  
		boolean bUsePush = pref.getBoolean("usePush", true);
		if( bUsePush == false ) return;

		// Only notify while the app is not in front of the user
		if( isScreenOn(appContext) && isForeground(appContext) ) return;
		
		if( "ko".equalsIgnoreCase(getLanguage()) )
		{
			boolean bIsAgreeAd = pref.getBoolean("AdPushAgreement", false);
			if( bIsAgreeAd == false ){
				return;				
			}			
			boolean isAgreedNight = pref.getBoolean("AdNightPushAgreement", false);
			if( isAgreedNight == false )
			{
				Calendar cal = Calendar.getInstance();
				int nHour = cal.get(Calendar.HOUR_OF_DAY);
				if( nHour >= 21 || nHour < 8 ){
					return;
				}
			}
		}
		
		String icon = intent.getStringExtra("icon");
		int requestCode = intent.getIntExtra("requestCode", 0);

		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = null;
		try {
			// The launch activity is looked up by name; if that class is absent, no notification
			// is posted.
			notificationIntent = new Intent(context, Class.forName( "com.nhnent.hsp.unity.HspUnityActivity" ) );
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		if( notificationIntent != null )
		{
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Tapping opens that activity and reuses an existing instance through CLEAR_TOP; every
			// notification's content PendingIntent uses request code 0.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

			Notification.Builder builder = new Notification.Builder(context)
            .setContentTitle(intent.getStringExtra("title"))
            .setTicker(intent.getStringExtra("msg"))
            .setContentText(intent.getStringExtra("msg"))
            .setSmallIcon(GetNotiIconResourceID(context, icon))
            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), context.getApplicationInfo().icon))
            .setWhen(System.currentTimeMillis());
			
			// Vibration pattern: wait 0 ms, vibrate 100 ms, pause 200 ms, vibrate 200 ms.
			long[] vibratePattern = new long[]{0, 100, 200, 200};
			builder.setVibrate(vibratePattern).setContentIntent(contentIntent).setAutoCancel(true); 
			@SuppressWarnings("deprecation")
			Notification notification = builder.getNotification();
			// requestCode is the notification id, so a later alarm with the same code replaces a
			// notification already shown.
			notificationManager.notify(requestCode, notification);
		}
	}
	
	/**
	 * Resolves a drawable name to its resource id in this package; getIdentifier returns 0 when no
	 * drawable has that name.
	 */
	int GetNotiIconResourceID( Context context, String icon )
	{
		context = context.getApplicationContext();
		
		String packageName = context.getPackageName();
		return context.getResources().getIdentifier( icon, "drawable", packageName );
	}

	static boolean isScreenOn(Context context)
	{
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		return pm.isScreenOn();
	}
	
	/**
	 * Before Lollipop, checks the package of the top running task. From Lollipop on, it uses daily
	 * usage stats from the last 10 seconds and takes the package used most recently. Either way,
	 * that package name is compared with the app's process name.
	 */
	@SuppressLint("NewApi")
	static boolean isForeground(Context context)
	{
		ApplicationInfo app = context.getApplicationInfo();
		ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP )
		{
			List< ActivityManager.RunningTaskInfo > taskInfo = activityManager.getRunningTasks(1);
			if( taskInfo.size() > 0 && taskInfo.get(0).topActivity.getPackageName().equals(app.processName) )
			{
				return true;
			}
		}
		else
		{
			// The most recently used package within the last 10 seconds is taken as the foreground one
			UsageStatsManager usageStatsManager = (UsageStatsManager)context.getSystemService(Context.USAGE_STATS_SERVICE);
			long ts = System.currentTimeMillis();
			List<UsageStats> queryUsageStats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, ts-10000, ts);
			if(queryUsageStats != null)
			{
				SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
				for (UsageStats usageStats : queryUsageStats) {
					// Entries are keyed by last-used time, so lastKey is the most recent; when two
					// entries share a time, only the later one is kept.
					mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
				}
				if(mySortedMap != null && !mySortedMap.isEmpty())
				{
					String topPackageName =  mySortedMap.get(mySortedMap.lastKey()).getPackageName();
					if( topPackageName.equals(app.processName) )
					{
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns the total PSS of this process as a decimal string, or "0" when the memory info is
	 * null.
	 */
	static String getMemInfo()
	{
		Activity act = UnityPlayer.currentActivity;
		ActivityManager am = (ActivityManager)act.getSystemService(Context.ACTIVITY_SERVICE);

		// The pid is found once by matching process names against the package name; later calls
		// reuse it.
		if( myPid == null )
		{
			myPid = new int[1];
			
			String packageName = act.getPackageName();
			List<ActivityManager.RunningAppProcessInfo> appList = am.getRunningAppProcesses();
			ActivityManager.RunningAppProcessInfo info;
			for(int i = 0; i < appList.size(); i++)
			{
				info = appList.get(i);
				if(info.processName.equals(packageName))
				{
					myPid[0] = info.pid;
					break;
				}
			}
		}
		int total = 0;
		Debug.MemoryInfo[] memoryInfos = am.getProcessMemoryInfo(myPid);
		if( memoryInfos != null ) 
		{
			total = memoryInfos[0].getTotalPss();
		}
		return Integer.toString( total );
	}
}
