// Stand-in for the Unity engine's player activity: it publishes itself as
// UnityPlayer.currentActivity when created, and renders nothing and loads no native library.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerNativeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		UnityPlayer.currentActivity = this;
	}
}
