/*
 * Defines the hooks that a host activity forwards its Android callbacks to. The activity tests
 * show TactilePlayerActivity calling them on each loaded plugin, some before the activity's own
 * super call and some after it. A plugin that needs the activity asks getActivity each time
 * instead of keeping a reference.
 */
package dk.jaltator.player;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;

/**
 * Base class of the plugins that PluginManager creates from the manifest meta-data. Each activity
 * callback does nothing here; a plugin overrides the ones it needs.
 */
public abstract class Plugin {
	
	protected void onCreate(Bundle savedInstanceState) { }
	
	protected void onNewIntent(Intent intent) { }
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { }
	
	protected void onStart() { }
	
	protected void onStop() { }
	
	protected void onDestroy() { }
	
	protected void onRestart() { }
	
	protected void onPause() { }
	
	protected void onResume() { }
	
	protected void onBackPressed() { }
	
	protected void onSaveInstanceState(Bundle savedInstanceState) { }
	
	protected void onRestoreInstanceState(Bundle savedInstanceState) { }
	
	protected void onConfigurationChanged(Configuration newConfig) { }
	
	protected void onWindowFocusChanged(boolean hasFocus) { }
	
	protected void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResult) { }
	
	protected void onKeyDown(int keyCode, KeyEvent event) { }
	
	protected void onKeyUp(int keyCode, KeyEvent event) { }
	
	protected void onTrimMemory(int level) { }
	
	/**
	 * Reads the shared static on every call, so the result is whichever activity the Unity player
	 * last published; if nothing has been published yet, the field's default of null comes back.
	 */
	protected Activity getActivity() {
		return UnityPlayer.currentActivity;
	}
}
