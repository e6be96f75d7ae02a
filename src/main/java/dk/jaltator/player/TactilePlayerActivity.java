/*
 * Activity that extends Unity's native player activity and keeps the screen in immersive
 * full-screen mode. It forwards each lifecycle, key, permission and memory callback to the shared
 * PluginManager. Most overrides call super first and the plugins second; onSaveInstanceState and
 * the two key handlers notify the plugins before super. onCreate must create the plugins before
 * any other forward can reach them.
 */
package dk.jaltator.player;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.unity3d.player.UnityPlayerNativeActivity;

public class TactilePlayerActivity extends UnityPlayerNativeActivity {

	protected static final String TAG = "dk.jaltator.player.TactilePlayerActivity";

	/**
	 * Enable immersive mode for KitKat+
	 */
	private void EnableImmersiveMode () {
		// Below KitKat nothing is changed. The sticky flag makes bars that were swiped in hide
		// again, and the layout flags lay the content out as if the bars were hidden.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{
				Log.d(TAG, "Enabling immersive sticky mode on KitKat+");
				getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
					View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
					View.SYSTEM_UI_FLAG_FULLSCREEN);
			}
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		EnableImmersiveMode();

		// Runs after super.onCreate and loads the plugins, so every later forward in this class
		// has targets.
		PluginManager.instance().onCreate(savedInstanceState);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			View decorView = getWindow().getDecorView();
			// Re-apply immersive mode whenever the system UI visibility changes.
			decorView.setOnSystemUiVisibilityChangeListener (new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange (int visibility) {
					Log.d(TAG, "onSystemUiVisibilityChange");
					EnableImmersiveMode();
				}
			});
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		PluginManager.instance().onNewIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		PluginManager.instance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStart() {
		super.onStart();

		PluginManager.instance().onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();

		PluginManager.instance().onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		PluginManager.instance().onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		PluginManager.instance().onRestart();
	}

	@Override
	protected void onPause() {
		super.onPause();

		PluginManager.instance().onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Re-applied on each resume and each focus change, alongside the visibility listener, so
		// the mode holds after the activity returns to the front.
		EnableImmersiveMode();

		PluginManager.instance().onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		PluginManager.instance().onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Plugins write into the bundle before super saves it, so their entries are in place when
		// the framework stores the state.
		PluginManager.instance().onSaveInstanceState(savedInstanceState);

		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		PluginManager.instance().onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		PluginManager.instance().onConfigurationChanged(newConfig);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		EnableImmersiveMode();

		PluginManager.instance().onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResult) {
		super.onRequestPermissionsResult(requestCode, permission, grantResult);

		PluginManager.instance().onRequestPermissionsResult(requestCode, permission, grantResult);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Plugins see the key first but cannot consume it; the returned flag comes only from
		// super.
		PluginManager.instance().onKeyDown(keyCode, event);
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		PluginManager.instance().onKeyUp(keyCode, event);
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);

		PluginManager.instance().onTrimMemory(level);
	}

}
