// Stand-in for the game platform's LncInfoManager: the identity provider asked for by its code.
package com.hangame.hsp.auth.lnc;

public class LncInfoManager {
   public static LncIdpInfo getIdpInfo(String code) {
      return new LncIdpInfo(code);
   }
}
