/*
 * Wraps the Nanigans event SDK for calls from the game. init sets up the SDK's singleton event
 * manager with the activity, the app ID and a numeric event source. The track methods turn a type
 * string and a JSON object string into the SDK's event type and parameter array, then pass them
 * on. A flag set by init decides whether onDestroy also shuts down the SDK.
 */
package dk.jaltator.nanigans;

import android.util.Log;

import com.nanigans.android.sdk.NanigansEventManager;
import com.nanigans.android.sdk.NanigansEventParameter;

import dk.jaltator.player.Plugin;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class NanigansPlugin extends Plugin {
    public static final String TAG = "dk.jaltator.nanigans.NanigansPlugin";

    /**
     * Set only after init completes; if parseInt throws, it stays false and onDestroy leaves the
     * SDK alone.
     */
    private boolean initialized = false;

    @Override
    protected void onDestroy() {
        if (this.initialized) {
            NanigansEventManager.getInstance().onDestroy();
        }
    }

    public void init(String eventSource, String FBAppID, boolean isTestDevice) {
        NanigansEventManager.getInstance().setDebug(isTestDevice);
        // eventSource must be a decimal integer string: "12" gives 12, while "abc" throws
        // NumberFormatException before the flag is set.
        NanigansEventManager.getInstance().onActivityCreate(getActivity(), FBAppID, Integer.parseInt(eventSource));

        this.initialized = true;
    }

    public void trackAppLaunch(String appInfo) {
        NanigansEventManager.getInstance().trackAppLaunch(appInfo);
    }

    private NanigansEventManager.TYPE getTypeFromString(String typeString) {
        // Matching is exact and case-sensitive, so null or any other string, such as "Purchase",
        // falls back to USER.
        return "user".equals(typeString) ? NanigansEventManager.TYPE.USER :
            "install".equals(typeString) ? NanigansEventManager.TYPE.INSTALL :
            "purchase".equals(typeString) ? NanigansEventManager.TYPE.PURCHASE :
            "visit".equals(typeString) ? NanigansEventManager.TYPE.VISIT :
            "viral".equals(typeString) ? NanigansEventManager.TYPE.VIRAL :
                NanigansEventManager.TYPE.USER;
    }

    /**
     * Returns null for null input or on any JSON error, even after some keys were read, so the SDK
     * never receives a partial list. An input of "{}" gives an empty array rather than null.
     */
    private NanigansEventParameter[] parametersFromJson(String jsonParams) {
        NanigansEventParameter[] parameters = null;

        if (jsonParams != null) {
            ArrayList<NanigansEventParameter> list = new ArrayList<NanigansEventParameter>();

            try {
                JSONObject jObject = new JSONObject(jsonParams);
                Iterator<String> keys = jObject.keys();

                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = jObject.getString(key);
                    list.add(new NanigansEventParameter(key, value));
                }
            } catch (JSONException e) {
                Log.e(TAG, "Failed to parse parameters: " + e.toString());
                return parameters;
            }

            parameters = list.toArray(new NanigansEventParameter[list.size()]);
        }

        return parameters;
    }

    public void trackEvent(String type, String eventName, String jsonParams) {
        NanigansEventManager.getInstance().trackNanigansEvent(getTypeFromString(type), eventName, parametersFromJson(jsonParams));
    }

    public void trackUserRegistration(String userID, String jsonParams) {
        NanigansEventManager.getInstance().trackUserRegistration(userID, parametersFromJson(jsonParams));
    }

    public void trackSingleProductPurchase(String productID, int price, int quantity, String jsonParams) {
        // Price and quantity are widened without change: price 199 is passed as 199.0f and
        // quantity 2 as 2.0.
        NanigansEventManager.getInstance().trackPurchase(Float.valueOf(price), productID, Double.valueOf(quantity), parametersFromJson(jsonParams));
    }
}
