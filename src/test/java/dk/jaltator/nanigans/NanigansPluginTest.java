/*
 * Checks what NanigansPlugin hands to the Nanigans SDK by reading each SDK call back as the
 * message logged under NanigansEventManager.TAG. setUp resets the PluginManager singleton and
 * builds a TactilePlayerActivity, whose creation loads the plugin from the manifest. Each test
 * then calls the plugin or drives the activity lifecycle, and compares the ordered list of logged
 * calls.
 */
package dk.jaltator.nanigans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.nanigans.android.sdk.NanigansEventManager;

import dk.jaltator.player.PluginManager;
import dk.jaltator.player.TactilePlayerActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NanigansPluginTest {

    private ActivityController<TactilePlayerActivity> controller;
    private NanigansPlugin plugin;

    @Before
    public void setUp() throws Exception {
        ShadowLog.stream = System.out;
        // A new process starts with no PluginManager; Robolectric keeps statics between tests.
        Field instance = PluginManager.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // setup() runs create, start and resume, so the plugin is registered and has already seen
        // onCreate before the test body runs.
        controller = Robolectric.buildActivity(TactilePlayerActivity.class).setup();
        // The game's script reaches the plugin by its class name.
        plugin = (NanigansPlugin) PluginManager.instance().getPlugin("dk.jaltator.nanigans.NanigansPlugin");
    }

    /** What reached the SDK stand-in, in order. */
    private static List<String> sdkCalls() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(NanigansEventManager.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void initHandsTheRunningActivityToTheSdk() {
        plugin.init("42", "fb-app-1", true);

        // The event source "42" arrives as the int 42 together with the activity the controller
        // built, and setDebug is logged before it.
        assertEquals(Arrays.asList("setDebug true", "onActivityCreate " + controller.get() + " fb-app-1 42"), sdkCalls());
    }

    @Test
    public void nonNumericEventSourceLeavesThePluginUninitialized() {
        try {
            // "web" cannot be parsed as an int, so init throws; the destroy below then checks that
            // teardown does not reach the SDK when init failed.
            plugin.init("web", "fb-app-1", false);
            fail("init accepted a non-numeric event source");
        } catch (NumberFormatException expected) {
        }
        controller.pause().stop().destroy();

        assertFalse(sdkCalls().contains("onDestroy"));
    }

    @Test
    public void trackingCallsReachTheSdkWithTheirParameters() {
        plugin.trackAppLaunch("v1.2");
        // The JSON object becomes one parameter per key with numbers as text, so
        // {"level":3,"mode":"hard"} prints as [level=3, mode=hard], and "viral" selects VIRAL.
        plugin.trackEvent("viral", "share", "{\"level\":3,\"mode\":\"hard\"}");
        plugin.trackUserRegistration("user-9", "{\"source\":\"fb\"}");
        // Price 199 and quantity 2 reach the SDK as 199.0 and 2.0 in price, product, quantity
        // order, and a null JSON string gives a null parameter array.
        plugin.trackSingleProductPurchase("gems", 199, 2, null);

        assertEquals(Arrays.asList("trackAppLaunch v1.2", "trackNanigansEvent VIRAL share [level=3, mode=hard]",
            "trackUserRegistration user-9 [source=fb]", "trackPurchase 199.0 gems 2.0 null"), sdkCalls());
    }

    @Test
    public void eventTypesMatchExactlyAndFallBackToUser() {
        // Only exact lowercase names map to their enum value: "Purchase" differs in case and null
        // has no name, so both fall back to USER, giving seven calls in input order.
        for (String type : new String[] { "user", "install", "purchase", "visit", "viral", "Purchase", null }) {
            plugin.trackEvent(type, "e", "{}");
        }

        assertEquals(Arrays.asList("trackNanigansEvent USER e []", "trackNanigansEvent INSTALL e []",
            "trackNanigansEvent PURCHASE e []", "trackNanigansEvent VISIT e []", "trackNanigansEvent VIRAL e []",
            "trackNanigansEvent USER e []", "trackNanigansEvent USER e []"), sdkCalls());
    }

    @Test
    public void jsonParamsNullEmptyAndUnparsable() {
        plugin.trackUserRegistration("a", null);
        plugin.trackUserRegistration("b", "{}");
        // Truncated JSON does not throw; like null it yields a null array, while "{}" yields an
        // empty one.
        plugin.trackUserRegistration("c", "{\"level\":");

        assertEquals(Arrays.asList("trackUserRegistration a null", "trackUserRegistration b []",
            "trackUserRegistration c null"), sdkCalls());
    }

    @Test
    public void activityDestroyTearsDownTheSdkAfterInit() {
        plugin.init("42", "fb-app-1", false);
        controller.pause().stop().destroy();

        // After a successful init, destroying the activity makes onDestroy the last call the SDK
        // receives.
        assertEquals("onDestroy", sdkCalls().get(sdkCalls().size() - 1));
    }
}
