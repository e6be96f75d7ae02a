/*
 * Loads plugin classes named in the app's manifest meta-data and passes each activity lifecycle
 * event on to them. Classes whose meta-data value is TactilePlayerPlugin are instantiated as
 * Plugin objects. Those marked UnityPlayerActivityProxy are kept as classes and reached through
 * public static methods found by reflection. onCreate must come first because it does the loading;
 * until then both maps are empty, every forward does nothing and getPlugin returns null. Each
 * forward calls the Plugin instances first and the proxy classes second; within each map the order
 * follows HashMap iteration and is not defined.
 */
package dk.jaltator.player;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PluginManager {
	
	/**
	 * Created lazily by instance() and kept for the life of the process, so loaded plugins outlive
	 * any single activity instance.
	 */
	private static PluginManager _instance;
	
	private static final String TAG = "dk.jaltator.player.PluginManager";
	
	/**
	 * Keyed by the fully qualified class name taken from the meta-data key; getPlugin looks
	 * plugins up by that same name.
	 */
	private HashMap<String, Plugin> plugins = new HashMap<String, Plugin>();
	
	// Prime31 activity proxy plugin classes, called through static callbacks
	private HashMap<String, Class<?>> prime31Plugins = new HashMap<String, Class<?>>();
	
	public static PluginManager instance() {
		
		if (_instance == null) {
			_instance = new PluginManager();
		}
		
		return _instance;
	}
	
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d(TAG, "onCreate");

		LoadPlugins();
		
		// LoadPlugins has already run at this point, so every plugin listed in meta-data receives
		// this same onCreate.
		for (Map.Entry<String, Plugin> e : plugins.entrySet()) {
			e.getValue().onCreate(savedInstanceState);
		}
		
		for (Map.Entry<String, Class<?>> e : prime31Plugins.entrySet()) {
			// The parameter types must match the proxy's static method exactly; a proxy whose
			// onCreate has another signature is skipped without notice.
			InvokePrime31Callback(e.getValue(), "onCreate", new Class[] { Bundle.class }, new Object[] { savedInstanceState });
		}
	}
	
	protected void onNewIntent(Intent intent) {
		for (Map.Entry<String, Plugin> e : plugins.entrySet()) {
			e.getValue().onNewIntent(intent);
		}
		
		for (Map.Entry<String, Class<?>> e : prime31Plugins.entrySet()) {
			InvokePrime31Callback(e.getValue(), "onNewIntent", new Class[] { Intent.class }, new Object[] { intent });
		}
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult");
		
		for (Map.Entry<String, Plugin> e : plugins.entrySet()) {
			e.getValue().onActivityResult(requestCode, resultCode, data);
		}
		
		for (Map.Entry<String, Class<?>> e : prime31Plugins.entrySet()) {
			// The int arguments are boxed into the Object array, and Method.invoke unboxes them to
			// match the int.class parameter types.
			InvokePrime31Callback(e.getValue(), "onActivityResult", new Class[] { int.class, int.class, Intent.class }, new Object[] { requestCode, resultCode, data });
		}
	}

	public void onStart() {
		Log.d(TAG, "onStart");
		
		for (Map.Entry<String, Plugin> e : plugins.entrySet()) {
			e.getValue().onStart();
		}
		
		for (Map.Entry<String, Class<?>> e : prime31Plugins.entrySet()) {
			InvokePrime31Callback(e.getValue(), "onStart", new Class[] { }, new Object[] { });
		}
	}

	public void onStop() {
		Log.d(TAG, "onStop");
		
		for (Map.Entry<String, Plugin> e : plugins.entrySet()) {
			e.getValue().onStop();
		}
		
		for (Map.Entry<String, Class<?>> e : prime31Plugins.entrySet()) {
			InvokePrime31Callback(e.getValue(), "onStop", new Class[] { }, new Object[] { });
		}
	}

	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		
		for (Map.Entry<String, Plugin> e : plugins.entrySet()) {
			e.getValue().onDestroy();
		}
		
		for (Map.Entry<String, Class<?>> e : prime31Plugins.entrySet()) {
			InvokePrime31Callback(e.getValue(), "onDestroy", new Class[] { }, new Object[] { });
		}
	}

	public void onRestart() {
		Log.d(TAG, "onRestart");
		
		for (Map.Entry<String, Plugin> e : plugins.entrySet()) {
			e.getValue().onRestart();
		}
		
		for (Map.Entry<String, Class<?>> e : prime31Plugins.entrySet()) {
			InvokePrime31Callback(e.getValue(), "onRestart", new Class[] { }, new Object[] { });
		}
	}

	public void onPause() {
		Log.d(TAG, "onPause");
		
		for (Map.Entry<String, Plugin> e : plugins.entrySet()) {
			e.getValue().onPause();
		}
		
		for (Map.Entry<String, Class<?>> e : prime31Plugins.entrySet()) {
			InvokePrime31Callback(e.getValue(), "onPause", new Class[] { }, new Object[] { });
		}
	}

	public void onResume() {
		Log.d(TAG, "onResume");
		
		for (Map.Entry<String, Plugin> e : plugins.entrySet()) {
			e.getValue().onResume();
		}
		
		for (Map.Entry<String, Class<?>> e : prime31Plugins.entrySet()) {
			InvokePrime31Callback(e.getValue(), "onResume", new Class[] { }, new Object[] { });
		}
	}

	public void onBackPressed() {
		Log.d(TAG, "onBackPressed");
		
		for (Map.Entry<String, Plugin> e : plugins.entrySet()) {
			e.getValue().onBackPressed();
		}
		
		for (Map.Entry<String, Class<?>> e : prime31Plugins.entrySet()) {
			InvokePrime31Callback(e.getValue(), "onBackPressed", new Class[] { }, new Object[] { });
		}
	}

	public void onSaveInstanceState(Bundle savedInstanceState) {
		Log.d(TAG, "onSaveInstanceState");
		
		for (Map.Entry<String, Plugin> e : plugins.entrySet()) {
			e.getValue().onSaveInstanceState(savedInstanceState);
		}
		
		for (Map.Entry<String, Class<?>> e : prime31Plugins.entrySet()) {
			InvokePrime31Callback(e.getValue(), "onSaveInstanceState", new Class[] { Bundle.class }, new Object[] { savedInstanceState });
		}
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.d(TAG, "onRestoreInstanceState");
		
		for (Map.Entry<String, Plugin> e : plugins.entrySet()) {
			e.getValue().onRestoreInstanceState(savedInstanceState);
		}
		
		for (Map.Entry<String, Class<?>> e : prime31Plugins.entrySet()) {
			InvokePrime31Callback(e.getValue(), "onRestoreInstanceState", new Class[] { Bundle.class }, new Object[] { savedInstanceState });
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(TAG, "onConfigurationChanged");
		
		for (Map.Entry<String, Plugin> e : plugins.entrySet()) {
			e.getValue().onConfigurationChanged(newConfig);
		}
		
		for (Map.Entry<String, Class<?>> e : prime31Plugins.entrySet()) {
			InvokePrime31Callback(e.getValue(), "onConfigurationChanged", new Class[] { Configuration.class }, new Object[] { newConfig });
		}
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		Log.d(TAG, "onWindowFocusChanged");
		
		for (Map.Entry<String, Plugin> e : plugins.entrySet()) {
			e.getValue().onWindowFocusChanged(hasFocus);
		}
		
		for (Map.Entry<String, Class<?>> e : prime31Plugins.entrySet()) {
			InvokePrime31Callback(e.getValue(), "onWindowFocusChanged", new Class[] { boolean.class }, new Object[] { hasFocus });
		}
	}

	/**
	 * Unlike the other forwards, this one reaches only Plugin instances; proxy classes get no
	 * permission callback.
	 */
	protected void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResult) {
		Log.d(TAG, "onRequestPermissionsResult");
		
		for (Map.Entry<String, Plugin> e : plugins.entrySet()) {
			e.getValue().onRequestPermissionsResult(requestCode, permission, grantResult);
		}
	}
	
	/**
	 * Returns nothing, so whatever the plugins do here, the activity decides the key result from
	 * its own super call.
	 */
	public void onKeyDown(int keyCode, KeyEvent event) {
		Log.d(TAG, "onKeyDown");

		for (Map.Entry<String, Plugin> e : plugins.entrySet()) {
			e.getValue().onKeyDown(keyCode, event);
		}

		for (Map.Entry<String, Class<?>> e : prime31Plugins.entrySet()) {
			InvokePrime31Callback(e.getValue(), "onKeyDown", new Class[] { int.class, KeyEvent.class }, new Object[] { keyCode, event});
		}
	}

	public void onKeyUp(int keyCode, KeyEvent event) {
		Log.d(TAG, "onKeyUp");

		for (Map.Entry<String, Plugin> e : plugins.entrySet()) {
			e.getValue().onKeyUp(keyCode, event);
		}

		for (Map.Entry<String, Class<?>> e : prime31Plugins.entrySet()) {
			InvokePrime31Callback(e.getValue(), "onKeyUp", new Class[] { int.class, KeyEvent.class }, new Object[] { keyCode, event});
		}
	}

	public void onTrimMemory(int level) {
		Log.d(TAG, "onTrimMemory");
		
		for (Map.Entry<String, Plugin> e : plugins.entrySet()) {
			e.getValue().onTrimMemory(level);
		}
		
		for (Map.Entry<String, Class<?>> e : prime31Plugins.entrySet()) {
			InvokePrime31Callback(e.getValue(), "onTrimMemory", new Class[] { int.class }, new Object[] { level });
		}
	}
	
	/**
	 * Returns null for any name that was not loaded, including before onCreate or after a failed
	 * load.
	 */
	public Plugin getPlugin(String pluginClassName) {
		return plugins.get(pluginClassName);
	}
	
	/**
	 * Relies on Unity's static current activity; if it is still null, the lookups in
	 * getPluginClasses throw and are caught there.
	 */
	private Activity getActivity() {
		return UnityPlayer.currentActivity;
	}
	
	/**
	 * The null receiver means only static methods can be called, and getMethod finds only public
	 * ones. Any failure is swallowed, whether the method is missing or the callback itself throws,
	 * so a proxy's exceptions never reach the lifecycle caller.
	 */
	private void InvokePrime31Callback(Class<?> klass, String methodName, Class[] methodInterface, Object[] arguments) {
		try {
			Method m = klass.getMethod(methodName, methodInterface);
			m.invoke(null, arguments);
		} catch (Exception e) {
			// Ignored: the plugin may not implement this callback
		}
	}
	
	private List<String> getPluginClasses(String metaDataValue) {
		List<String> pluginClasses = new ArrayList<String>();
		
		try
		{
		    // Reads the application-level meta-data for this package. If there is none, metaData
		    // is null and keySet throws; the outer catch turns that into a logged, empty result.
		    ApplicationInfo ai = getActivity().getPackageManager().getApplicationInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
		    Bundle bundle = ai.metaData;
		    for (String key : bundle.keySet()) {
		    	try {
			    	Object bundleValue = bundle.get(key);
		    		if (bundleValue instanceof String) {
		    			String value = (String)bundleValue;
		    			// A key is returned when its value matches the marker ignoring case: an
		    			// entry named a.b.Foo with value tactileplayerplugin matches
		    			// TactilePlayerPlugin. Non-string values are skipped.
		    			if (value.equalsIgnoreCase(metaDataValue)) {
		    				pluginClasses.add(key);
		    			}
		    		}
		    	} catch (Exception e) { }
		    }
	    }
		catch (Exception e)
		{
		    Log.e(TAG, "Failed to get plugin classes for meta data value: " + metaDataValue);
		}
		
		return pluginClasses;
	}
	
	private void LoadPlugins() {
		
		// Search meta data for Tactile Player plugins
		
		List<String> pluginNames = getPluginClasses("TactilePlayerPlugin");
		for (String pluginName : pluginNames) {
			try {
				// Meta-data keys are unique, so this case arises on a second onCreate of the
				// shared instance: the Plugin object already loaded is kept and no new one is
				// made.
				if (plugins.containsKey(pluginName)) {
					Log.w(TAG, "Tactile Player Plugin named " + pluginName + " included twice - skipping");
				} else {
					Log.d(TAG, "Loading Tactile Player Plugin class: " + pluginName);
					
					Class<?> klass = Class.forName(pluginName);
					if (klass == null) {
						Log.e(TAG, "Failed to load Tactile Player Plugin: " + pluginName + ". Could get class for plugin name!");
					} else {
						// Requires a public no-argument constructor. A missing class, a missing
						// constructor or a constructor that throws is caught below, and only that
						// one plugin is skipped.
						Constructor<?> ctor = klass.getConstructor();
						if (ctor == null) {
							Log.e(TAG, "Failed to load Tactile Player Plugin: " + pluginName + ". Class instance did not have a default constructor!");
						} else {
							Object o = ctor.newInstance();
							// A class that does not extend Plugin is still constructed, then
							// dropped.
							if (o instanceof Plugin) {
								plugins.put(pluginName, (Plugin)o);
								Log.i(TAG, "Loaded Tactile Player Plugin: " + pluginName + ".");
							} else {
								Log.e(TAG, "Failed to load Tactile Player Plugin: " + pluginName + ". Class instance did not inherit from dk.jaltator.player.Plugin!");
							}
						}
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Failed to load plugin: " + pluginName + ". Exception: " + e);
			}
		}
		
		// Search meta data for Prime31 Activity Proxy plugins
		
		pluginNames = getPluginClasses("UnityPlayerActivityProxy");
		for (String pluginName : pluginNames) {
			if (prime31Plugins.containsKey(pluginName)) {
				Log.w(TAG, "Prime31 Activiy Proxy Plugin named " + pluginName + " included twice - skipping");
			} else {
				try {
					// Proxy classes are only resolved, never instantiated or type-checked; their
					// callbacks are looked up on each call in InvokePrime31Callback.
					Class<?> klass = Class.forName(pluginName);
					prime31Plugins.put(pluginName, klass);
					Log.i(TAG, "Loaded Prime31 Activiy Proxy Plugin: " + pluginName + ".");
				} catch (ClassNotFoundException e) {
					Log.e(TAG, "Failed to load Prime31 Activiy Proxy Plugin: " + pluginName + ". Could get class for plugin name!");
				}
			}
		}
	}
}
