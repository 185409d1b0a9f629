// Stand-in for the game platform's sign-in service: no server; it answers from the OAuth data it
// is given (success for a non-empty access token) and says in the message which call it was.
package com.hangame.hsp.auth.login;

import android.text.TextUtils;

import com.hangame.hsp.HSPResult;
import com.hangame.hsp.auth.OAuthData;
import com.hangame.hsp.core.HSPResHandler;

public class HSPLoginService {
   public static volatile boolean welcomeLogin;

   public static void loginByOAuth(String idpCode, OAuthData oauth, HSPResHandler handler) {
      answer("loginByOAuth(" + idpCode + ")", oauth, handler);
   }

   public static void mapByOAuth(String idpCode, OAuthData oauth, String overwrite, HSPResHandler handler) {
      answer("mapByOAuth(" + idpCode + ", overwrite " + overwrite + ")", oauth, handler);
   }

   public static void setWelcomeLogin(boolean welcome) {
      welcomeLogin = welcome;
   }

   private static void answer(String call, OAuthData oauth, HSPResHandler handler) {
      boolean valid = oauth != null && !TextUtils.isEmpty(oauth.accessToken);
      handler.onReceive(null, HSPResult.getResult("LOGINSERVICE", valid ? 0 : 16385, call), null);
   }
}
