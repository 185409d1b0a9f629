// Stand-in for the game platform's OAuthData: holds the OAuth data that it is created with.
package com.hangame.hsp.auth;

public class OAuthData {
   public final String channelId;
   public final String userId;
   public final String accessToken;
   public final String accessTokenSecret;
   public final long expiresIn;
   public final String extra;

   private OAuthData(String channelId, String userId, String accessToken, String accessTokenSecret, long expiresIn, String extra) {
      this.channelId = channelId;
      this.userId = userId;
      this.accessToken = accessToken;
      this.accessTokenSecret = accessTokenSecret;
      this.expiresIn = expiresIn;
      this.extra = extra;
   }

   public static OAuthData createGlobalGameGSquareOAuthData(String channelId, String userId, String accessToken,
         String accessTokenSecret, long expiresIn, String extra) {
      return new OAuthData(channelId, userId, accessToken, accessTokenSecret, expiresIn, extra);
   }
}
