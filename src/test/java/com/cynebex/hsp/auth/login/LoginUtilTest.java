/*
 * Checks LoginUtil's token-URL login against a local HTTP server. Each test sets the server's
 * reply through the volatile answer field, and results from the callback are gathered in one
 * queue. LoginUtil hands work to HSPThreadPoolManager's single thread, which keeps going after the
 * callback, so tests wait for that pool to drain before checking side effects or ending, and the
 * server stays up until then. Toast mode is turned on by writing toastType into the platform's
 * preferences file. In that mode failures other than a cancel show an alert on the main looper,
 * and the test must idle that looper and click OK before the callback fires.
 */
package com.cynebex.hsp.auth.login;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Context;

import com.hangame.hsp.HSPResult;
import com.hangame.hsp.auth.login.HSPSilosService;
import com.hangame.hsp.auth.login.LoginService;
import com.hangame.hsp.core.HSPThreadPoolManager;
import com.hangame.hsp.ui.DialogManager;
import com.hangame.hsp.ui.HSPUiLauncher;
import com.nhnent.hsp.unity.HspUnityActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LoginUtilTest {
   /**
    * A reply with errorType success, which leads LoginUtil on to the login call chosen by
    * mLoginTp.
    */
   private static final String TOKEN = "{\"errorType\":\"success\",\"access_token\":\"tok\",\"access_token_secret\":\"sec\",\"expires_in\":\"3600\"}";
   /**
    * Shared by the callbacks made through send(). Results and JSON objects go in as they are, and
    * a null JSON goes in as the text "no JSON".
    */
   private final BlockingQueue<Object> heard = new LinkedBlockingQueue<Object>();
   private HspUnityActivity activity;
   private HttpServer server;
   /**
    * Written on the test thread and read on the server's handler thread, hence volatile; send()
    * sets it before each request.
    */
   private volatile String answer;
   private String url;

   @Before
   public void start() throws Exception {
      // HspUnityActivity.onCreate hands ResourceUtil this activity, which the error alerts are
      // built on.
      activity = Robolectric.buildActivity(HspUnityActivity.class).setup().get();
      // Port 0 picks a free port, so url below is built from the port actually bound.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/token", exchange -> {
         byte[] body = answer.getBytes(StandardCharsets.UTF_8);
         exchange.sendResponseHeaders(200, body.length);
         exchange.getResponseBody().write(body);
         exchange.close();
      });
      server.start();
      url = "http://127.0.0.1:" + server.getAddress().getPort() + "/token";
      // mLoginTp is static and eachLoginTypeReachesItsCall changes it, so each test starts again
      // from plain login.
      LoginUtil.mLoginTp = LoginUtil.LoginType.LOGIN;
   }

   @After
   public void stop() throws InterruptedException {
      // Pool tasks from the last login may still be running; waiting first keeps them off a
      // stopped server and out of the next test.
      awaitTasks();
      server.stop(0);
   }

   /** Waits for the login tasks handed to the pool, which go on after the callback, to end. */
   private static void awaitTasks() throws InterruptedException {
      CountDownLatch ended = new CountDownLatch(1);
      // The pool runs its tasks one at a time, in order, so this countdown runs only after every
      // task queued before it.
      HSPThreadPoolManager.execute(ended::countDown);
      // The wait's result is ignored: after 5 seconds the test goes on even if the pool is still
      // busy.
      ended.await(5, TimeUnit.SECONDS);
   }

   private LoginUtilCB callback(final BlockingQueue<Object> into) {
      return new LoginUtilCB() {
         public void onProcessError(JSONObject json) {
            // LinkedBlockingQueue rejects null with a NullPointerException, so a null JSON is
            // queued as a marker text instead.
            into.add(json == null ? "no JSON" : json);
         }

         public void onOAuthLoginListener(HSPResult result) {
            into.add(result);
         }
      };
   }

   private void send(String body) {
      // The answer must be in place before the call, because the server reads it when the request
      // arrives.
      answer = body;
      LoginUtil.loginByOAuthWithTokenUrl(url, callback(heard));
   }

   private Object login(String body) throws InterruptedException {
      send(body);
      // Takes the first thing any callback hands over, or null after 5 seconds. Waiting for the
      // pool afterwards lets the login's remaining work finish before the caller checks shared
      // state.
      Object first = heard.poll(5, TimeUnit.SECONDS);
      awaitTasks();
      return first;
   }

   private void toastMode() {
      // This is the same file and key that HSPConfiguration.isToastType reads. commit() writes
      // synchronously, so the setting holds before the next login.
      activity.getSharedPreferences("com.hangame.hsp." + activity.getPackageName(), Context.MODE_PRIVATE)
            .edit().putBoolean("toastType", true).commit();
   }

   /** The alert that the platform posts to the main thread, once it shows. */
   private AlertDialog alert() throws InterruptedException {
      // Polls for up to 100 × 50 ms = 5 seconds, idling the main looper each time so the Runnable
      // that showErrorAlertDialog posted gets run.
      for(int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
         Thread.sleep(50);
         ShadowLooper.idleMainLooper();
      }
      // Still null if no alert showed in that time.
      return (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
   }

   private void click(AlertDialog dialog) {
      // Clicking OK runs the listener given to the alert; idling afterwards runs anything that
      // listener queued on the main looper.
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      ShadowLooper.idleMainLooper();
   }

   @Test
   public void keepsFacebookPermissions() {
      List<String> read = Arrays.asList("email");
      List<String> publish = Arrays.asList("publish_actions");
      LoginUtil.addFBReadPermissions(read);
      LoginUtil.addFBPublishPermissions(publish);
      // assertSame shows that the lists passed in are kept as the same objects, not copied.
      assertSame(read, LoginUtil.mFBReadPermissions);
      assertSame(publish, LoginUtil.mFBPublishPermissions);
   }

   @Test
   public void logsInWithTheTokenFromTheUrl() throws Exception {
      int closed = HSPUiLauncher.getInstance().closeAllViewCount.get();
      // The token is wrapped in HTML tags, so LoginUtil has to find the JSON inside surrounding
      // text rather than parse the whole body.
      HSPResult result = (HSPResult)login("<p>" + TOKEN + "</p>");
      assertTrue(result.isSuccess());
      // The message names the call made and the identity provider code it was given, here toast.
      assertTrue(result.toString().contains("loginByOAuth(toast)"));
      // A successful login closes the platform's views exactly once.
      assertEquals(closed + 1, HSPUiLauncher.getInstance().closeAllViewCount.get());
   }

   @Test
   public void eachLoginTypeReachesItsCall() throws Exception {
      // Index n - 1 holds the call expected for type n: 1 logs in, 2 maps without overwrite, and 3
      // maps with overwrite.
      String[] calls = {"loginByOAuth(toast)", "mapByOAuth(toast, overwrite N)", "mapByOAuth(toast, overwrite Y)"};
      for(int n = 1; n <= 3; n++) {
         LoginUtil.mLoginTp = LoginUtil.LoginType.getLoginTypeByNum(n);
         assertTrue(login(TOKEN).toString().contains(calls[n - 1]));
      }
      // Number 0 also gives OVERWRITE_MAPPING.
      assertEquals(LoginUtil.LoginType.OVERWRITE_MAPPING, LoginUtil.LoginType.getLoginTypeByNum(0));
      // With no OAuth data the login fails. Its result reaches the callback left by the last
      // token-URL login before loginByOAuth returns, since poll() here does not wait.
      LoginUtil.loginByOAuth(null, LoginUtil.LoginType.LOGIN);
      assertFalse(((HSPResult)heard.poll()).isSuccess());
   }

   @Test
   public void redirectHandsTheJsonToProcessError() throws Exception {
      // With errorType redirect, the whole reply goes to onProcessError, url included.
      JSONObject json = (JSONObject)login("{\"errorType\":\"redirect\",\"url\":\"http://idp\"}");
      assertEquals("http://idp", json.getString("url"));
   }

   @Test
   public void anotherErrorHandsNullAndInToastModeOnlyAfterTheAlert() throws Exception {
      // Any other errorType hands onProcessError a null JSON at once while toast mode is off.
      assertEquals("no JSON", login("{\"errorType\":\"expired\"}"));
      toastMode();
      send("{\"errorType\":\"expired\"}");
      AlertDialog dialog = alert();
      // In toast mode nothing is called back while the alert is up; the null JSON comes only after
      // OK is clicked.
      assertTrue(heard.isEmpty());
      click(dialog);
      assertEquals("no JSON", heard.poll());
   }

   @Test
   public void aBodyWithoutJsonOrUnreadableJsonEndsInHandleResult() throws Exception {
      // Set to processing beforehand, so the assert below shows that handling the result clears
      // it.
      LoginService.getLoginService().setIsLoginProcessing(true);
      // For a body with no JSON in it, the value first handed to the callback is the very object
      // LoginUtil keeps as mResultObj.
      assertSame(LoginUtil.mResultObj, login("maintenance"));
      assertFalse(LoginService.getLoginService().isLoginProcessing);
      // The progress dialog is closed along the way.
      assertFalse(DialogManager.progressShown);
      assertTrue(LoginUtil.mResultObj.toString().contains("tokenLogin.nhn(maintenance)"));

      // Braces that are not valid JSON give a result whose message says the data cannot be read;
      // the same object is also stored in HSPSilosService.
      HSPResult unreadable = (HSPResult)login("{errorType}");
      assertSame(LoginUtil.mResultObj, unreadable);
      assertSame(LoginUtil.mResultObj, HSPSilosService.loginResult);
      assertTrue(unreadable.toString().contains("cannot read Json Data"));
   }

   @Test
   public void noConnectionReachesThisCallsCallback() throws Exception {
      login(TOKEN);
      BlockingQueue<Object> later = new LinkedBlockingQueue<Object>();
      // Port 1 is taken to have nothing listening, so the connection is refused and the GET gives
      // no result. The failure, code 4098, must reach this call's callback and not the one left
      // from the login above.
      LoginUtil.loginByOAuthWithTokenUrl("http://127.0.0.1:1/token", callback(later));
      assertEquals(4098, ((HSPResult)later.poll(5, TimeUnit.SECONDS)).getCode());
      assertTrue(heard.isEmpty());
      assertTrue(LoginUtil.mResultObj.toString().contains("ERROR_NETWORK_CONNECTION"));
   }

   @Test
   public void failuresInToastModeAlertButACancelDoesNot() throws Exception {
      toastMode();
      HSPUiLauncher views = HSPUiLauncher.getInstance();
      int closed = views.closeAllViewCount.get();
      // This code, a cancel by the test's name, closes the views at once and shows no alert.
      LoginUtil.handleResult(HSPResult.getResult("LOGINSERVICE", -2130706321, "canceled"));
      ShadowLooper.idleMainLooper();
      assertNull(ShadowAlertDialog.getLatestAlertDialog());
      assertEquals(closed + 1, views.closeAllViewCount.get());

      // Code 4098, the connection failure seen above, shows an alert and leaves the views open
      // until OK is clicked.
      LoginUtil.handleResult(HSPResult.getResult("LOGINSERVICE", 4098, "failed"));
      AlertDialog dialog = alert();
      assertEquals(closed + 1, views.closeAllViewCount.get());
      click(dialog);
      assertEquals(closed + 2, views.closeAllViewCount.get());
   }
}
