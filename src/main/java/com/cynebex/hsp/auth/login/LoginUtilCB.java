package com.cynebex.hsp.auth.login;

import com.hangame.hsp.HSPResult;

import org.json.JSONObject;

/**
 * What the login view hands to LoginUtil: it hears a token answer that needs its own handling
 * (the REDIRECT JSON, or null for another error) and the result of the login that follows.
 */
public interface LoginUtilCB {
   void onProcessError(JSONObject json);

   void onOAuthLoginListener(HSPResult result);
}
