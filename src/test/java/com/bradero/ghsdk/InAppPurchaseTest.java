/*
 * Drives InAppPurchase through its JNI entry points against a PlayBillingService bound in setUp
 * that offers the inapp product gems and the subs product vip. Results are read from the native
 * calls and log lines recorded by ShadowBradeRoSdkLib. Most entry points need _start first: it
 * initializes with a key, registers handler ids 1 and 2, and waits for the restore to complete.
 * The static instance is cleared in setUp, so every test begins uninitialized.
 */
package com.bradero.ghsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.vending.billing.PlayBillingService;
import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {
    private PlayBillingService _store;
    private ActivityController<GameHostExample.GameActivity> _game;

    @Before
    public void setUp() throws Exception {
        ShadowBradeRoSdkLib.reset();
        Logger.setLogLevel(Types.LogLevel.kLogLevelDebug);
        // The instance is static. The first assertions of the setup and reset tests depend on it
        // being gone here.
        InAppPurchase._instance = null;
        _store = PlayBillingService.bind(RuntimeEnvironment.getApplication());
        // Prices are in millionths: 1990000 is reported as 1.99 and 4990000 as 4.99 below.
        _store.addProduct("gems", "inapp", "Gems", "A pouch of gems", 1990000, "EUR");
        _store.addProduct("vip", "subs", "VIP", "A month of VIP", 4990000, "EUR");
        _game = Robolectric.buildActivity(GameHostExample.GameActivity.class).setup();
    }

    @Test
    public void setupRestoresThenGivesProductInformation() throws Exception {
        assertFalse((Boolean) _jni("_isReadyFromJNI"));
        // Before initialization, a product query returns an error object instead of products.
        assertEquals("{\"error\":\"IAP error\"}", _jni("_getProductInformationFromJNI", "[\"gems\"]"));
        _start();
        assertTrue((Boolean) _jni("_isReadyFromJNI"));

        // Products come back in the order the ids were asked for. An id the store doesn't know
        // comes back with only its id.
        JSONArray products = new JSONObject((String) _jni("_getProductInformationFromJNI", "[\"gems\",\"vip\",\"nope\"]")).getJSONArray("products");
        assertEquals("{\"id\":\"gems\",\"title\":\"Gems\",\"description\":\"A pouch of gems\",\"localizedPrice\":\"1.99 EUR\",\"price\":1.99,\"currencyCode\":\"EUR\"}",
                products.getJSONObject(0).toString());
        assertEquals("VIP", products.getJSONObject(1).getString("title"));
        assertEquals(4.99, products.getJSONObject(1).getDouble("price"), 0);
        assertEquals("{\"id\":\"nope\"}", products.getJSONObject(2).toString());
        assertEquals("EUR", _jni("_getStoreCurrencyFromJNI"));
    }

    @Test
    public void unpaidPurchaseFailsWithTheStoreCode() throws Exception {
        _start();
        // An unknown sku is refused at once and reports nothing, so every call checked below comes
        // from the gems purchase.
        assertFalse((Boolean) _jni("_purchaseProductFromJNI", "nope", 5L, 6L));
        assertTrue((Boolean) _jni("_purchaseProductFromJNI", "gems", 5L, 6L));

        // Index 0 holds the restore completion from _start. The purchase then reports its start
        // and its failure to handler pair 1, 2, with store code 1, which IabResult names User
        // Canceled.
        assertEquals(Arrays.asList("InAppPurchaseOnPurchaseStarted[1, 2, gems, 1.99, EUR]", "InAppPurchaseOnPurchaseFailed[1, 2, gems, 1.99, EUR, 1]"),
                ShadowBradeRoSdkLib.calls.subList(1, 3));
        // The per-purchase callback goes to the ids 5, 6 given to the purchase call, with success
        // false and the same code.
        assertTrue(ShadowBradeRoSdkLib.calls.get(3).startsWith("InAppPurchasePurchasedProductCallback[5, 6, false, 1, Unable to buy item"));
        // Starting a purchase also sends the initiated-checkout event with the product's id and
        // price.
        Map<String, Object> checkout = AppsFlyerLib.getInstance().events.get(AFInAppEventType.INITIATED_CHECKOUT);
        assertEquals("gems", checkout.get(AFInAppEventParameterName.CONTENT_ID));
        assertEquals(1.99, checkout.get(AFInAppEventParameterName.PRICE));
    }

    @Test
    public void paidPurchaseIsRefusedByTheSignatureCheck() throws Exception {
        _start();
        _store.setPaid(true);
        assertTrue((Boolean) _jni("_purchaseProductFromJNI", "gems", 5L, 6L));
        // The intent of the store screen the purchase started is fed back as the activity result.
        Intent storeResult = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A result for any other request code isn't handled and returns false.
        assertFalse(InAppPurchase.instance().onActivityResult(InAppPurchase.RC_REQUEST + 1, Activity.RESULT_OK, storeResult));
        assertTrue(InAppPurchase.instance().onActivityResult(InAppPurchase.RC_REQUEST, Activity.RESULT_OK, storeResult));

        // -1003 is one of the helper's negative codes. It is reported with the message Signature
        // verification failed.
        assertEquals("InAppPurchaseOnPurchaseFailed[1, 2, gems, 1.99, EUR, -1003]", ShadowBradeRoSdkLib.calls.get(2));
        assertTrue(ShadowBradeRoSdkLib.calls.get(3).startsWith("InAppPurchasePurchasedProductCallback[5, 6, false, -1003, Signature verification failed."));

        // The store now reports the unsigned purchase as owned; the restore does not take it.
        ShadowBradeRoSdkLib.reset();
        // 0 means the refresh started. Only the completion follows, so the owned purchase that
        // failed the check is not delivered.
        assertEquals(0, _jni("_refreshInventoryFromJNI"));
        _idleUntil("InAppPurchaseOnRestoreCompleted[1, 2]");
        assertEquals(1, ShadowBradeRoSdkLib.calls.size());
    }

    @Test
    public void resetPurchasesConsumesAndDestroyUnbinds() throws Exception {
        // Before _start, the refresh returns the kUninitialized code instead of starting.
        assertEquals(Types.ErrorCode.kUninitialized.toInt(), _jni("_refreshInventoryFromJNI"));
        _start();
        assertEquals(0, _jni("_resetPurchasesFromJNI"));
        // Consuming finishes asynchronously, so the test waits for its level-5 log line, which the
        // debug level from setUp lets through.
        GameHostExample.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowBradeRoSdkLib.logs.contains("[5] iap: Consume finished");
            }
        });

        // Destroying the activity unbinds the billing service once. After that, even the matching
        // request code is no longer handled.
        _game.destroy();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        assertFalse(InAppPurchase.instance().onActivityResult(InAppPurchase.RC_REQUEST, Activity.RESULT_OK, new Intent()));
    }

    @Test
    public void aRefreshDuringAnotherFailsWithItsOwnCode() throws Exception {
        _start();
        ShadowBradeRoSdkLib.reset();
        _jni("_refreshInventoryFromJNI");
        // Started while the first refresh is still running, this one fails by itself with code
        // 268435457, and the first still completes.
        _jni("_refreshInventoryFromJNI");
        _idleUntil("InAppPurchaseOnRestoreCompleted[1, 2]");
        assertEquals(Arrays.asList("InAppPurchaseOnRestoreFailed[1, 2, 268435457]", "InAppPurchaseOnRestoreCompleted[1, 2]"), ShadowBradeRoSdkLib.calls);
    }

    @Test
    public void webBridgeGivesProductInformationAndPurchaseResults() throws Exception {
        _start();
        // Created through the controller's static JNI entry, as the native core would create it.
        Object controller = GameHostExample.callJni(WebViewController.class, "_createObjectFromJni");
        GameHostExample.idleUntil(null);
        WebView webView = (WebView) GameHostExample.field(controller, "_webView");
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // Bridge answers have the form: callback name, a space, then the JSON in parentheses. The
        // regex strips that wrapper.
        JSONArray info = new JSONArray(_bridge(client, webView, "/iap/getproductinfo?callback=cb&id=%5B%22gems%22%5D").replaceAll("^cb \\((.*)\\)$", "$1"));
        assertEquals("Gems", info.getJSONObject(0).getString("title"));
        // An empty id array counts as missing. An id that isn't a JSON array is rejected as not
        // well formed.
        assertEquals("cb ({ \"result\": false, \"message\": \"Missing 'ids' parameter\" })", _bridge(client, webView, "/iap/getproductinfo?callback=cb&id=%5B%5D"));
        assertEquals("cb ({ \"result\": false, \"message\": \"Not well-formed request\" })", _bridge(client, webView, "/iap/getproductinfo?callback=cb&id=gems"));

        // A bridge purchase of a known product fails with store code 1 inside an error object. An
        // unknown id gets only a message.
        JSONObject purchase = new JSONObject(_bridge(client, webView, "/iap/purchase?callback=cb&id=gems").replaceAll("^cb \\((.*)\\)$", "$1"));
        assertFalse(purchase.getBoolean("result"));
        assertEquals(1, purchase.getJSONObject("error").getInt("code"));
        assertEquals("cb ({ \"result\": false, \"message\": \"Purchase error\" })", _bridge(client, webView, "/iap/purchase?callback=cb&id=nope"));
        assertEquals("cb ({ \"result\": false, \"message\": \"Missing 'id' parameter\" })", _bridge(client, webView, "/iap/purchase?callback=cb"));
    }

    private static String _bridge(WebViewClient client, WebView webView, String path) {
        // The controller's client answers these paths itself, and the body is read back as a
        // string.
        return Util.convertStreamToString(client.shouldInterceptRequest(webView, "http://localhost.webbridge.example" + path).getData());
    }

    /**
     * The native core's start-up: the SDK binds the store and, with the handler registered,
     * restores what is owned.
     */
    private static void _start() throws Exception {
        assertTrue((Boolean) _jni("_initializeFromJNI", "GAME_PUBLIC_KEY"));
        _jni("_setInAppPurchaseEventHandlerFromJNI", 1L, 2L);
        // Setup finishes asynchronously. Only once this call is recorded does the ready check in
        // the first test pass.
        _idleUntil("InAppPurchaseOnRestoreCompleted[1, 2]");
    }

    /**
     * Waits, through GameHostExample.idleUntil, until the given native call appears among the
     * recorded calls.
     */
    private static void _idleUntil(final String call) throws Exception {
        GameHostExample.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowBradeRoSdkLib.calls.contains(call);
            }
        });
    }

    /**
     * Calls InAppPurchase's JNI entry of that name with the given arguments and returns what it
     * returns.
     */
    private static Object _jni(String name, Object... args) throws Exception {
        return GameHostExample.callJni(InAppPurchase.class, name, args);
    }
}
