// Stand-in for the game platform's LoginService: holds whether a login is in progress.
package com.hangame.hsp.auth.login;

public class LoginService {
   private static final LoginService sInstance = new LoginService();
   public volatile boolean isLoginProcessing;

   public static LoginService getLoginService() {
      return sInstance;
   }

   public void setIsLoginProcessing(boolean processing) {
      isLoginProcessing = processing;
   }
}
