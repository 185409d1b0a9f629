/*
 * Runs the plugin's calls in the order a game would make them, inside one Robolectric test with a
 * real activity and the clipboard, alarm and notification services, and prints each answer instead
 * of asserting it. A notification takes two steps: RegisterNotification only schedules a
 * PendingIntent, and nothing is posted until the test sends that intent itself and idles the main
 * looper. The login half keeps a local HTTP server up for the whole call, since LoginUtil fetches
 * the token from the URL it is given and answers through the callback, which the test waits for on
 * a queue.
 */
package com.zenviren.kmaplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.cynebex.hsp.auth.login.LoginUtil;
import com.cynebex.hsp.auth.login.LoginUtilCB;
import com.hangame.hsp.HSPResult;
import com.nhnent.hsp.unity.HspUnityActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start, under Robolectric: it launches the app, plays the Unity game's part by calling
 * KMAPlugin as the game's scripts do, lets Android deliver the alarm, and prints what came back;
 * then it plays the platform's login view, logging in through LoginUtil from a token URL.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
   @Test
   public void run() throws Exception {
      // setup() takes the activity through create, start and resume, so its onCreate has set
      // UnityPlayer.currentActivity and ResourceUtil's context before any plugin call below needs
      // them.
      Robolectric.buildActivity(HspUnityActivity.class).setup();
      Application app = RuntimeEnvironment.getApplication();

      KMAPlugin.SetCopyBufferString("KMA-FRIEND-2026");
      ClipboardManager clipboard = (ClipboardManager)app.getSystemService(Context.CLIPBOARD_SERVICE);
      // Reading the primary clip back shows what SetCopyBufferString stored; getPrimaryClip()
      // would return null, and this line would throw, if nothing had been copied.
      System.out.println("clipboard: " + clipboard.getPrimaryClip().getItemAt(0).getText());
      System.out.println("language: " + KMAPlugin.getLanguage());
      System.out.println("memory: " + KMAPlugin.getMemInfo() + " kB");

      // Id 7, due 30 seconds from now: the last argument is in seconds, as KMAPluginTest checks
      // with 60 giving now + 60000 ms.
      KMAPlugin.RegisterNotification("Kill Me Again", "Your lives are full", "icon", 7, 30);
      ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
      // The trigger time is absolute wall-clock milliseconds, so subtracting now and dividing by
      // 1000.0 before rounding prints about 30; for example, 29980 ms rounds to 30 s.
      System.out.println("alarm: in " + Math.round((alarm.triggerAtTime - System.currentTimeMillis()) / 1000.0) + " s");
      // The shadow alarm manager only records the alarm, so the test sends its PendingIntent by
      // hand; the broadcast is handled only once the main looper is idled on the next line.
      alarm.operation.send();
      ShadowLooper.idleMainLooper();
      // Prints each posted notification with its id, expected to be 7, and the title and text
      // given to RegisterNotification; it prints nothing if the receiver posted nothing.
      for(StatusBarNotification posted : ((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
         System.out.println("notification " + posted.getId() + ": " + shadowOf(posted.getNotification()).getContentTitle()
               + " / " + shadowOf(posted.getNotification()).getContentText());
      }

      // The platform's login view: its token server answers on this machine.
      final String token = "{\"errorType\":\"success\",\"access_token\":\"a1b2\",\"access_token_secret\":\"s3\",\"expires_in\":\"3600\"}";
      // Port 0 lets the system pick a free port, which is read back from getAddress() when the URL
      // is built; a backlog of 0 means the default.
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      // The content length is set to the body's byte count before writing, and closing the
      // exchange ends the response so the client's read returns.
      server.createContext("/tokenLogin.nhn", exchange -> {
         byte[] body = token.getBytes(StandardCharsets.UTF_8);
         exchange.sendResponseHeaders(200, body.length);
         exchange.getResponseBody().write(body);
         exchange.close();
      });
      server.start();
      System.out.println("token server answers: " + token);
      // The callback can arrive on another thread, so a blocking queue carries its text back. The
      // string concatenation in each method also keeps a null JSON from reaching add(), which
      // would throw.
      final BlockingQueue<String> heard = new LinkedBlockingQueue<String>();
      // Type 1 is plain login: LoginUtilTest shows it leading to loginByOAuth, while 2 and 3 lead
      // to mapping calls.
      LoginUtil.mLoginTp = LoginUtil.LoginType.getLoginTypeByNum(1);
      LoginUtil.loginByOAuthWithTokenUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/tokenLogin.nhn", new LoginUtilCB() {
         public void onProcessError(JSONObject json) {
            heard.add("process error: " + json);
         }

         public void onOAuthLoginListener(HSPResult result) {
            heard.add("login result: " + result + (result.isSuccess() ? " (success)" : " (failure)"));
         }
      });
      // poll waits at most 10 seconds and prints null if neither callback method was called by
      // then.
      System.out.println("callback heard: " + heard.poll(10, TimeUnit.SECONDS));
      // stop(0) closes the server at once, without waiting for open exchanges.
      server.stop(0);
   }
}
