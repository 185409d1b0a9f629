// Stand-in for the game platform's HSPSilosService: holds the last login result given.
package com.hangame.hsp.auth.login;

import com.hangame.hsp.HSPResult;

public class HSPSilosService {
   public static volatile HSPResult loginResult;

   public static void setLoginResult(HSPResult result) {
      loginResult = result;
   }
}
