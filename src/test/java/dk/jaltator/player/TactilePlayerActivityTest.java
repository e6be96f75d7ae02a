/*
 * Tests how TactilePlayerActivity, with PluginManager, loads plugins and proxies named in the
 * application's meta-data, forwards every activity callback to them, and keeps the window
 * immersive. A meta-data key is a class name and its string value picks the role:
 * TactilePlayerPlugin for a Plugin subclass, UnityPlayerActivityProxy for a class whose public
 * static methods get called. Tests edit the meta-data through appInfo before start builds the
 * activity, because loading happens at creation. The recording classes append to static lists,
 * which setUp clears along with the PluginManager singleton.
 */
package dk.jaltator.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import dk.jaltator.nanigans.NanigansPlugin;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TactilePlayerActivityTest {

	/**
	 * Static, so that both the proxies, which have only static methods, and the plugins created by
	 * reflection can write to them.
	 */
	static final List<String> pluginCalls = new ArrayList<String>();
	static final List<String> proxyCalls = new ArrayList<String>();

	/** Plays a game's plugin: records each callback and what it saw of super. */
	public static class RecordingPlugin extends Plugin {
		@Override protected void onCreate(Bundle b) { pluginCalls.add("onCreate"); }
		@Override protected void onNewIntent(Intent i) { pluginCalls.add("onNewIntent"); }
		@Override protected void onActivityResult(int r, int c, Intent d) { pluginCalls.add("onActivityResult " + r + " " + c); }
		@Override protected void onStart() { pluginCalls.add("onStart"); }
		@Override protected void onStop() { pluginCalls.add("onStop"); }
		@Override protected void onDestroy() { pluginCalls.add("onDestroy"); }
		@Override protected void onRestart() { pluginCalls.add("onRestart"); }
		@Override protected void onPause() { pluginCalls.add("onPause"); }
		@Override protected void onResume() { pluginCalls.add("onResume"); }
		/**
		 * isFinishing shows whether super had already handled back: the expected true means
		 * plugins hear of it after super has finished the activity.
		 */
		@Override protected void onBackPressed() { pluginCalls.add("onBackPressed finishing=" + getActivity().isFinishing()); }
		/**
		 * The key exists only once super has saved the view hierarchy, so the expected false shows
		 * that plugins get the bundle before super writes to it.
		 */
		@Override protected void onSaveInstanceState(Bundle b) { pluginCalls.add("onSaveInstanceState viewsSaved=" + b.containsKey("android:viewHierarchyState")); }
		@Override protected void onRestoreInstanceState(Bundle b) { pluginCalls.add("onRestoreInstanceState"); }
		@Override protected void onConfigurationChanged(Configuration c) { pluginCalls.add("onConfigurationChanged"); }
		@Override protected void onWindowFocusChanged(boolean f) { pluginCalls.add("onWindowFocusChanged " + f); }
		/**
		 * Reads only the first permission; driveEveryCallback passes exactly one.
		 */
		@Override protected void onRequestPermissionsResult(int r, String[] p, int[] g) { pluginCalls.add("onRequestPermissionsResult " + r + " " + p[0]); }
		/**
		 * isTracking stays false until super's onKeyDown starts tracking the back key, so false
		 * shows plugins run first.
		 */
		@Override protected void onKeyDown(int k, KeyEvent e) { pluginCalls.add("onKeyDown tracking=" + e.isTracking()); }
		/**
		 * Super's onKeyUp on a tracked back key presses back and finishes the activity, so false
		 * here means plugins run before super.
		 */
		@Override protected void onKeyUp(int k, KeyEvent e) { pluginCalls.add("onKeyUp finishing=" + getActivity().isFinishing()); }
		@Override protected void onTrimMemory(int l) { pluginCalls.add("onTrimMemory " + l); }
	}

	public static class NoDefaultConstructorPlugin extends Plugin {
		/**
		 * With only this constructor there is no no-argument one, so the discovery test expects
		 * reflective creation to fail and getPlugin to return null for it.
		 */
		public NoDefaultConstructorPlugin(int unused) { }
	}

	/** Plays a game's activity proxy: public static callbacks only. */
	public static class RecordingProxy {
		public static void onCreate(Bundle b) { proxyCalls.add("onCreate"); }
		public static void onNewIntent(Intent i) { proxyCalls.add("onNewIntent"); }
		public static void onActivityResult(int r, int c, Intent d) { proxyCalls.add("onActivityResult " + r + " " + c); }
		public static void onStart() { proxyCalls.add("onStart"); }
		public static void onStop() { proxyCalls.add("onStop"); }
		public static void onDestroy() { proxyCalls.add("onDestroy"); }
		public static void onRestart() { proxyCalls.add("onRestart"); }
		public static void onPause() { proxyCalls.add("onPause"); }
		public static void onResume() { proxyCalls.add("onResume"); }
		public static void onBackPressed() { proxyCalls.add("onBackPressed"); }
		public static void onSaveInstanceState(Bundle b) { proxyCalls.add("onSaveInstanceState"); }
		public static void onRestoreInstanceState(Bundle b) { proxyCalls.add("onRestoreInstanceState"); }
		public static void onConfigurationChanged(Configuration c) { proxyCalls.add("onConfigurationChanged"); }
		public static void onWindowFocusChanged(boolean f) { proxyCalls.add("onWindowFocusChanged " + f); }
		public static void onRequestPermissionsResult(int r, String[] p, int[] g) { proxyCalls.add("onRequestPermissionsResult"); }
		public static void onKeyDown(int k, KeyEvent e) { proxyCalls.add("onKeyDown"); }
		public static void onKeyUp(int k, KeyEvent e) { proxyCalls.add("onKeyUp"); }
		public static void onTrimMemory(int l) { proxyCalls.add("onTrimMemory " + l); }
	}

	public static class ThrowingProxy {
		/**
		 * Used to check that a proxy throwing from a callback stops neither the activity nor the
		 * recording proxy loaded beside it.
		 */
		public static void onStart() { throw new IllegalStateException("proxy failure"); }
	}

	/**
	 * Comes from the app's own manifest, so it loads without any test adding meta-data.
	 */
	private static final String NANIGANS = "dk.jaltator.nanigans.NanigansPlugin";
	private static final String RECORDING = RecordingPlugin.class.getName();

	@Before
	public void setUp() throws Exception {
		ShadowLog.stream = System.out;
		// A new process starts with no PluginManager; Robolectric keeps statics between tests.
		Field instance = PluginManager.class.getDeclaredField("_instance");
		instance.setAccessible(true);
		instance.set(null, null);
		pluginCalls.clear();
		proxyCalls.clear();
	}

	/** What PluginManager reads, so a test can name a game's plugins beside the manifest's. */
	private static ApplicationInfo appInfo() {
		Application app = RuntimeEnvironment.getApplication();
		// This is the mutable ApplicationInfo that the shadow package manager keeps for the
		// package, and PluginManager reads changes to its metaData when start creates the
		// activity.
		return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
	}

	private static ActivityController<TactilePlayerActivity> start() {
		// setup() takes the activity through create, start and resume, which loads the plugins and
		// forwards those callbacks.
		return Robolectric.buildActivity(TactilePlayerActivity.class).setup();
	}

	/** Takes a started activity through every other callback it overrides, then destroys it. */
	private static void driveEveryCallback(ActivityController<TactilePlayerActivity> controller) {
		TactilePlayerActivity activity = controller.get();
		controller.newIntent(new Intent());
		activity.onActivityResult(1, 2, null);
		controller.configurationChange(new Configuration());
		activity.onRequestPermissionsResult(3, new String[] { "android.permission.CAMERA" }, new int[] { 0 });
		activity.onTrimMemory(5);
		activity.onWindowFocusChanged(false);
		// Stopping and restarting makes receivers see onRestart and then onStart before the
		// restored state and the resume.
		controller.pause().saveInstanceState(new Bundle()).stop().restart().restoreInstanceState(new Bundle()).resume();
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// A tracked back key up makes super press back, which finishes the activity.
		activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0, KeyEvent.FLAG_TRACKING));
		// The back press has already made the activity finish; this pause, stop and destroy ends
		// it and yields the final onPause, onStop and onDestroy.
		controller.pause().stop().destroy();
	}

	@Test
	public void startSetsImmersiveModeAndKeepsItOn() {
		// The six flags the activity must set on its decor view; each check below compares the
		// whole bitmask.
		int immersive = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN;
		ActivityController<TactilePlayerActivity> controller = start();
		View decor = controller.get().getWindow().getDecorView();
		assertEquals(immersive, decor.getSystemUiVisibility());
		assertTrue(PluginManager.instance().getPlugin(NANIGANS) instanceof NanigansPlugin);

		decor.setSystemUiVisibility(0);
		// Dispatching the cleared state reaches the listener the activity installed, which sets
		// all six flags again.
		decor.dispatchSystemUiVisibilityChanged(0);
		assertEquals(immersive, decor.getSystemUiVisibility());

		// Without the listener, only focus change and resume can set the flags again.
		decor.setOnSystemUiVisibilityChangeListener(null);
		decor.setSystemUiVisibility(0);
		controller.windowFocusChanged(true);
		assertEquals(immersive, decor.getSystemUiVisibility());

		decor.setSystemUiVisibility(0);
		controller.pause().resume();
		assertEquals(immersive, decor.getSystemUiVisibility());

		controller.pause().stop().destroy();
	}

	@Test
	public void startLoadsPluginsAndProxiesNamedInMetaData() {
		// The value TactilePlayerPlugin marks the key as a plugin class, and
		// UnityPlayerActivityProxy on the next line marks a proxy.
		appInfo().metaData.putString(RECORDING, "TactilePlayerPlugin");
		appInfo().metaData.putString(RecordingProxy.class.getName(), "UnityPlayerActivityProxy");
		start();

		assertTrue(PluginManager.instance().getPlugin(RECORDING) instanceof RecordingPlugin);
		// onCreate is the first entry in each list, so both were loaded and called during the
		// activity's own onCreate.
		assertEquals("onCreate", pluginCalls.get(0));
		assertEquals("onCreate", proxyCalls.get(0));
	}

	@Test
	public void discoverySkipsBadEntriesAndLoadsTheRest() {
		Bundle metaData = appInfo().metaData;
		// The role value is matched regardless of case, so this entry still loads RecordingPlugin,
		// as the lowercase proxy entry below loads RecordingProxy.
		metaData.putString(RECORDING, "tactilePLAYERplugin");
		// Discovery must skip each of the following without stopping: a missing class, a class
		// that is not a Plugin, one with no no-argument constructor, a value that is not a string,
		// and a missing proxy class.
		metaData.putString("dk.jaltator.player.NoSuchPlugin", "TactilePlayerPlugin");
		metaData.putString("java.lang.String", "TactilePlayerPlugin");
		metaData.putString(NoDefaultConstructorPlugin.class.getName(), "TactilePlayerPlugin");
		metaData.putInt("dk.jaltator.player.NumericValue", 7);
		metaData.putString("dk.jaltator.player.NoSuchProxy", "UnityPlayerActivityProxy");
		metaData.putString(RecordingProxy.class.getName(), "unityplayeractivityproxy");
		start();

		PluginManager manager = PluginManager.instance();
		assertTrue(manager.getPlugin(NANIGANS) instanceof NanigansPlugin);
		assertTrue(manager.getPlugin(RECORDING) instanceof RecordingPlugin);
		assertNull(manager.getPlugin("dk.jaltator.player.NoSuchPlugin"));
		assertNull(manager.getPlugin("java.lang.String"));
		assertNull(manager.getPlugin(NoDefaultConstructorPlugin.class.getName()));
		assertNull(manager.getPlugin("dk.jaltator.player.NumericValue"));
		// RecordingProxy still received onStart, so proxy loading went on past the missing proxy
		// class.
		assertTrue(proxyCalls.contains("onStart"));
	}

	@Test
	public void noMetaDataLogsTheFailureAndLoadsNothing() {
		// With no meta-data at all, nothing loads, not even the manifest's NanigansPlugin, and the
		// failure is the second line logged under PluginManager's tag.
		appInfo().metaData = null;
		start();

		assertNull(PluginManager.instance().getPlugin(NANIGANS));
		assertEquals("Failed to get plugin classes for meta data value: TactilePlayerPlugin",
			ShadowLog.getLogsForTag("dk.jaltator.player.PluginManager").get(1).msg);
	}

	@Test
	public void secondOnCreateKeepsTheLoadedInstances() {
		appInfo().metaData.putString(RECORDING, "TactilePlayerPlugin");
		// setUp does not run again between the two activities, so the singleton survives and the
		// second onCreate must reuse the instances already loaded.
		start().pause().stop().destroy();
		Plugin nanigans = PluginManager.instance().getPlugin(NANIGANS);
		Plugin recording = PluginManager.instance().getPlugin(RECORDING);
		start();

		assertSame(nanigans, PluginManager.instance().getPlugin(NANIGANS));
		assertSame(recording, PluginManager.instance().getPlugin(RECORDING));
	}

	@Test
	public void pluginsReceiveEveryCallback() {
		appInfo().metaData.putString(RECORDING, "TactilePlayerPlugin");
		ActivityController<TactilePlayerActivity> controller = start();
		// Drops the create, start and resume calls made by start, so the list holds only what
		// driveEveryCallback causes.
		pluginCalls.clear();
		driveEveryCallback(controller);

		// Save state and key events reach plugins before super; back press after super has finished.
		assertEquals(Arrays.asList("onNewIntent", "onActivityResult 1 2", "onConfigurationChanged",
			"onRequestPermissionsResult 3 android.permission.CAMERA", "onTrimMemory 5", "onWindowFocusChanged false",
			"onPause", "onSaveInstanceState viewsSaved=false", "onStop", "onRestart", "onStart", "onRestoreInstanceState",
			"onResume", "onKeyDown tracking=false", "onKeyUp finishing=false", "onBackPressed finishing=true",
			"onPause", "onStop", "onDestroy"), pluginCalls);
	}

	@Test
	public void proxiesReceiveEveryCallbackButPermissionResults() {
		// java.lang.Object has none of the callback methods and ThrowingProxy fails in onStart;
		// neither may cost RecordingProxy any of its calls.
		appInfo().metaData.putString("java.lang.Object", "UnityPlayerActivityProxy");
		appInfo().metaData.putString(ThrowingProxy.class.getName(), "UnityPlayerActivityProxy");
		appInfo().metaData.putString(RecordingProxy.class.getName(), "UnityPlayerActivityProxy");
		ActivityController<TactilePlayerActivity> controller = start();
		proxyCalls.clear();
		driveEveryCallback(controller);

		// Same order as the plugins get, except there is no onRequestPermissionsResult, which the
		// proxies are not sent even though RecordingProxy defines it.
		assertEquals(Arrays.asList("onNewIntent", "onActivityResult 1 2", "onConfigurationChanged", "onTrimMemory 5",
			"onWindowFocusChanged false", "onPause", "onSaveInstanceState", "onStop", "onRestart", "onStart",
			"onRestoreInstanceState", "onResume", "onKeyDown", "onKeyUp", "onBackPressed", "onPause", "onStop",
			"onDestroy"), proxyCalls);
	}

	@Test
	public void getPluginFindsLoadedPluginsByClassNameOnly() {
		start();

		assertTrue(PluginManager.instance().getPlugin(NANIGANS) instanceof NanigansPlugin);
		// Lookup is by fully qualified class name, so the simple name finds nothing.
		assertNull(PluginManager.instance().getPlugin("NanigansPlugin"));
	}
}
