// Stand-in for the game platform's Unity activity, the app's launcher: as it starts it plays
// Unity's part (UnityPlayer.currentActivity) and gives the platform stand-ins its context.
package com.nhnent.hsp.unity;

import android.app.Activity;
import android.os.Bundle;

import com.hangame.hsp.ui.ResourceUtil;
import com.unity3d.player.UnityPlayer;

public class HspUnityActivity extends Activity {
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      UnityPlayer.currentActivity = this;
      ResourceUtil.setContext(this);
   }
}
