// Stand-in for the game platform's LncIdpInfo: an identity provider known by its id.
package com.hangame.hsp.auth.lnc;

public class LncIdpInfo {
   private final String mId;

   LncIdpInfo(String id) {
      mId = id;
   }

   public String getId() {
      return mId;
   }
}
