// Stand-in for the Nanigans SDK, an ad-tracking service that is not rebuilt: it sends nothing
// anywhere and logs each call it receives with its arguments.
package com.nanigans.android.sdk;

import android.app.Activity;
import android.util.Log;

import java.util.Arrays;

/**
 * Keeps one lazily created shared instance behind getInstance; every other method only logs its
 * name and arguments under TAG and keeps no state, so setDebug changes nothing.
 */
public class NanigansEventManager {
    public static final String TAG = "com.nanigans.android.sdk.NanigansEventManager";

    public enum TYPE { USER, INSTALL, PURCHASE, VISIT, VIRAL }

    private static NanigansEventManager instance;

    public static NanigansEventManager getInstance() {
        if (instance == null) {
            instance = new NanigansEventManager();
        }
        return instance;
    }

    public void setDebug(boolean debug) {
        Log.i(TAG, "setDebug " + debug);
    }

    public void onActivityCreate(Activity activity, String fbAppId, int eventSource) {
        Log.i(TAG, "onActivityCreate " + activity + " " + fbAppId + " " + eventSource);
    }

    public void onDestroy() {
        Log.i(TAG, "onDestroy");
    }

    public void trackAppLaunch(String appInfo) {
        Log.i(TAG, "trackAppLaunch " + appInfo);
    }

    public void trackNanigansEvent(TYPE type, String name, NanigansEventParameter[] parameters) {
        Log.i(TAG, "trackNanigansEvent " + type + " " + name + " " + Arrays.toString(parameters));
    }

    public void trackUserRegistration(String userId, NanigansEventParameter[] parameters) {
        Log.i(TAG, "trackUserRegistration " + userId + " " + Arrays.toString(parameters));
    }

    public void trackPurchase(Float price, String productId, Double quantity, NanigansEventParameter[] parameters) {
        Log.i(TAG, "trackPurchase " + price + " " + productId + " " + quantity + " " + Arrays.toString(parameters));
    }
}
