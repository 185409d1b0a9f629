/*
 * Drives an OAuth login from a token URL: loginByOAuthWithTokenUrl fetches the URL on a pool
 * thread and reads a JSON object from the body. On an error it hands off to the caller's
 * LoginUtilCB; on success it builds OAuthData and passes it to loginByOAuth. loginByOAuth picks
 * login, mapping or overwrite mapping, and every reply from those service calls ends in
 * handleResult. handleResult notifies the callback stored by the last token-URL call, clears the
 * login-processing flag, and closes dialogs and views. The static fields are shared state:
 * mLoginTp must be set before a token succeeds, and mResultObj is one object whose detail is
 * rewritten on each failure.
 */
package com.cynebex.hsp.auth.login;

import android.content.DialogInterface;
import android.text.TextUtils;

import com.hangame.hsp.HSPConfiguration;
import com.hangame.hsp.HSPResult;
import com.hangame.hsp.auth.OAuthData;
import com.hangame.hsp.auth.lnc.LncIdpInfo;
import com.hangame.hsp.auth.lnc.LncInfoManager;
import com.hangame.hsp.auth.login.HSPLoginService;
import com.hangame.hsp.auth.login.HSPSilosService;
import com.hangame.hsp.auth.login.LoginService;
import com.hangame.hsp.core.HSPResHandler;
import com.hangame.hsp.core.HSPThreadPoolManager;
import com.hangame.hsp.debug.ProfilingManager;
import com.hangame.hsp.ui.DialogManager;
import com.hangame.hsp.ui.HSPUiLauncher;
import com.hangame.hsp.ui.ResourceUtil;
import com.hangame.hsp.util.HSPResultUtil;
import com.hangame.hsp.util.HttpUtil;
import com.hangame.hsp.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public final class LoginUtil {
   private static final String TAG = "LoginUtil";
   public static final String LOGIN_TYPE_PARAM = "LoginType";
   /**
    * FB permission lists kept by reference by the add methods below, each call replacing the
    * earlier list; nothing in this class reads them.
    */
   public static List<String> mFBReadPermissions = null;
   public static List<String> mFBPublishPermissions = null;
   /**
    * Flow chosen for a successful token; loginByOAuthWithTokenUrl passes it to loginByOAuth, which
    * calls getValue on it, so it must be non-null by then.
    */
   public static LoginType mLoginTp = null;
   private static LoginUtilCB mOAuthLoginCB = null;
   /**
    * One shared failure result: each token error overwrites its detail before passing it on, so
    * anyone still holding it sees the latest detail.
    */
   public static final HSPResult mResultObj = HSPResult.getResult("LOGINSERVICE", 16385, "wrong OAuthToken");

   /**
    * Replaces the stored list; the log line calls toString on the argument, so a null list throws
    * here.
    */
   public static void addFBPublishPermissions(List<String> publishPermissions) {
      Log.d(TAG, "addFBPublishPermissions : " + publishPermissions.toString());
      mFBPublishPermissions = publishPermissions;
   }

   /**
    * Same contract as addFBPublishPermissions, for the read list.
    */
   public static void addFBReadPermissions(List<String> readPermissions) {
      Log.d(TAG, "addFBReadPermissions : " + readPermissions.toString());
      mFBReadPermissions = readPermissions;
   }

   /**
    * Returns at once after showing a progress dialog. The fetch and parsing run on
    * HSPThreadPoolManager, and outcomes come back through callback or handleResult; the failure
    * branches and handleResult close the dialog.
    */
   public static void loginByOAuthWithTokenUrl(final String tokenUrl, final LoginUtilCB callback) {
      Log.d(TAG, "loginByOAuthWithTokenUrl");
      DialogManager.showProgressDialog(false);
      ProfilingManager.endTimeMeasure("IDPLogin");
      HSPThreadPoolManager.execute(new Runnable() {
         public void run() {
            // Kept static so handleResult, reached here or later from loginByOAuth's handlers, can
            // call it; a newer call replaces it.
            LoginUtil.mOAuthLoginCB = callback;
            List<NameValuePair> header = new ArrayList<NameValuePair>();
            header.add(new BasicNameValuePair("Accept-Encoding", "gzip, compress"));
            ProfilingManager.startTimeMeasure("ToastWeb");
            // Sends a GET with a gzip/compress Accept-Encoding header; a null result or any status
            // other than 200 goes to the network-failure branch at the end.
            HttpUtil.HttpResult tokenResult = HttpUtil.queryRESTUrlWithGET(tokenUrl, header, HttpUtil.ResponseType.STRING);
            ProfilingManager.endTimeMeasure("ToastWeb");
            if(tokenResult != null && tokenResult.getStatusCode() == 200) {
               String responseJson = (String)tokenResult.getContent();
               // A body with no "{" holds no token; it fails as unreadable JSON does.
               if(responseJson.indexOf("{") < 0) {
                  Log.d(TAG, "there is no OAuth Token");
                  LoginUtil.mResultObj.setDetail("ERROR_TOKEN_AUTH::cannot read Json Data of tokenLogin.nhn(" + responseJson + ")");
                  DialogManager.closeAllProgressDialog();
                  HSPSilosService.setLoginResult(LoginUtil.mResultObj);
                  LoginUtil.handleResult(LoginUtil.mResultObj);
               } else {
                  // Cut the first JSON object out of the response body
                  responseJson = (String)responseJson.subSequence(responseJson.indexOf("{"), responseJson.indexOf("}") + 1);
                  Log.d(TAG, "getOAuthToken");

                  try {
                     JSONObject json = new JSONObject(responseJson);
                     // getString throws JSONException when errorType is missing, which lands in
                     // the catch below like unreadable JSON. The comparisons ignore case: REDIRECT
                     // passes the parsed object to onProcessError, and any value other than
                     // success is a failure.
                     String errorType = json.getString("errorType");
                     if(errorType.equalsIgnoreCase("REDIRECT")) {
                        callback.onProcessError(json);
                     } else if(!errorType.equalsIgnoreCase("success")) {
                        LoginUtil.mResultObj.setDetail(responseJson);
                        DialogManager.closeAllProgressDialog();
                        // When isToastType is false, the error goes straight to the callback;
                        // otherwise an alert shows mResultObj first and the callback runs when it
                        // is dismissed. handleResult is not called on this path.
                        if(!HSPConfiguration.getInstance(ResourceUtil.getContext()).isToastType()) {
                           callback.onProcessError(null);
                        } else {
                           HSPResultUtil.showErrorAlertDialog(LoginUtil.mResultObj, new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialog, int which) {
                                 callback.onProcessError(null);
                              }
                           });
                        }
                     } else {
                        // All three token fields are required: a missing one throws JSONException
                        // and fails the same way as unreadable JSON.
                        String accessToken = json.getString("access_token");
                        String accessTokenSecret = json.getString("access_token_secret");
                        String expiresIn = json.getString("expires_in");
                        // expiresTm stays 0 when expires_in is empty or not a whole number. For
                        // example, "3600" gives 3600, but "3600s" logs the parse error and keeps
                        // 0.
                        long expiresTm = 0L;
                        if(!TextUtils.isEmpty(expiresIn)) {
                           try {
                              expiresTm = Long.parseLong(expiresIn);
                           } catch (Exception ex) {
                              Log.d(TAG, "expiresIn : " + expiresIn + "::" + ex.toString());
                           }
                        }

                        // Looks up the channel id under the same IdP key that loginByOAuth uses,
                        // then builds OAuthData from it, the token pair and the expiry; the other
                        // two arguments are null.
                        LncIdpInfo lncIdpInfo = LncInfoManager.getIdpInfo("toast");
                        String channelId = lncIdpInfo.getId();
                        Log.d(TAG, "LoginResult expiresIn : " + expiresIn);
                        OAuthData oAuthData = OAuthData.createGlobalGameGSquareOAuthData(channelId, null, accessToken, accessTokenSecret, expiresTm, null);
                        // The static mLoginTp, not a parameter, selects the flow here.
                        LoginUtil.loginByOAuth(oAuthData, LoginUtil.mLoginTp);
                     }
                  } catch (JSONException jsonException) {
                     // A parse failure, including a missing key, closes dialogs, records
                     // mResultObj with the body as detail and reports through handleResult.
                     jsonException.printStackTrace();
                     DialogManager.closeAllProgressDialog();
                     LoginUtil.mResultObj.setDetail("ERROR_TOKEN_AUTH::cannot read Json Data of tokenLogin.nhn(" + responseJson + ")");
                     HSPSilosService.setLoginResult(LoginUtil.mResultObj);
                     LoginUtil.handleResult(LoginUtil.mResultObj);
                  }
               }
            } else {
               // A network failure records mResultObj for the service but hands handleResult a
               // separate result with code 4098, so the callback sees that code rather than 16385.
               LoginUtil.mResultObj.setDetail("ERROR_NETWORK_CONNECTION::cannot access tokenLogin");
               HSPSilosService.setLoginResult(LoginUtil.mResultObj);
               LoginUtil.handleResult(HSPResult.getResult("LOGINSERVICE", 4098, "cannot access tokenLogin"));
            }

         }
      });
   }

   /**
    * Maps the LoginType to one service call under one IdP key, and each of the three reply
    * handlers logs and forwards to handleResult. Any value other than LOGIN or MAPPING, which here
    * means OVERWRITE_MAPPING, passes flag "Y" instead of "N". The comparison goes through
    * getValue, so loginTp must not be null.
    */
   public static void loginByOAuth(OAuthData oauth, LoginType loginTp) {
      if(loginTp.getValue() == LoginType.LOGIN.getValue()) {
         HSPLoginService.loginByOAuth("toast", oauth, new HSPResHandler() {
            public void onReceive(Object context, HSPResult result, byte[] recData) {
               Log.d(TAG, "loginByOAuth result : " + result);
               LoginUtil.handleResult(result);
            }
         });
      } else if(loginTp.getValue() == LoginType.MAPPING.getValue()) {
         HSPLoginService.mapByOAuth("toast", oauth, "N", new HSPResHandler() {
            public void onReceive(Object context, HSPResult result, byte[] recData) {
               Log.d(TAG, "mapByOAuth result : " + result);
               LoginUtil.handleResult(result);
            }
         });
      } else {
         HSPLoginService.mapByOAuth("toast", oauth, "Y", new HSPResHandler() {
            public void onReceive(Object context, HSPResult result, byte[] recData) {
               Log.d(TAG, "mapByOAuth result : " + result);
               LoginUtil.handleResult(result);
            }
         });
      }

   }

   /**
    * Final step for every service reply and for the local failures of loginByOAuthWithTokenUrl
    * outside the error-type branch. On success it sets the welcome flag and closes all views. On
    * failure it shows an alert only when isToastType is true and the code is not -2130706321,
    * closing views when that alert is dismissed; otherwise views close at once.
    */
   public static void handleResult(HSPResult result) {
      Log.d(TAG, "handleResult : ");
      // Null until loginByOAuthWithTokenUrl has run, and never cleared afterwards, so a later
      // direct loginByOAuth still reaches the last stored callback.
      if(mOAuthLoginCB != null) {
         mOAuthLoginCB.onOAuthLoginListener(result);
      }

      LoginService.getLoginService().setIsLoginProcessing(false);
      DialogManager.closeAllProgressDialog();
      if(result.isSuccess()) {
         HSPLoginService.setWelcomeLogin(true);
         HSPUiLauncher.getInstance().closeAllView();
      } else if(HSPConfiguration.getInstance(ResourceUtil.getContext()).isToastType() && result.getCode() != -2130706321) {
         HSPResultUtil.showErrorAlertDialog(result, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
               HSPUiLauncher.getInstance().closeAllView();
            }
         });
      } else {
         HSPUiLauncher.getInstance().closeAllView();
      }

   }

   /**
    * Login flow for a token; getValue gives the number that loginByOAuth compares.
    */
   public static enum LoginType {
      LOGIN(1),
      MAPPING(2),
      OVERWRITE_MAPPING(3);

      private final int mValue;

      private LoginType(int value) {
         this.mValue = value;
      }

      public int getValue() {
         return this.mValue;
      }

      /**
       * Any number other than 1 or 2 maps to OVERWRITE_MAPPING; for example, both 0 and 7 give
       * OVERWRITE_MAPPING.
       */
      public static LoginType getLoginTypeByNum(int value) {
         return value == 1?LOGIN:(value == 2?MAPPING:OVERWRITE_MAPPING);
      }
   }
}
