// Stand-in for the game platform's HSPResHandler: hears the result of a platform call.
package com.hangame.hsp.core;

import com.hangame.hsp.HSPResult;

public interface HSPResHandler {
   void onReceive(Object context, HSPResult result, byte[] recData);
}
