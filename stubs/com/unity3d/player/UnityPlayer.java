// Stand-in for the Unity engine: only the member that this project reads. The real engine is not
// available here and is not rebuilt.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	public static Activity currentActivity;
}
