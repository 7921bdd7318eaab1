/*
 * Checks the AppsFlyer wrapper against the events map that the library singleton records. Each
 * tracking call must land under its event name with exactly the listed keys and values. Validation
 * must register its listener once and log every refusal. A library class that can't be loaded must
 * turn each call into one error line. setUp clears the recorded logs and the shared events map, so
 * no test sees another's events.
 */
package com.bradero.ghsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerTest {
    /**
     * Read once from the singleton. Clearing it in setUp clears the same map the wrapper writes
     * to.
     */
    private final Map<String, Map<String, Object>> _events = AppsFlyerLib.getInstance().events;

    @Before
    public void setUp() {
        ShadowBradeRoSdkLib.reset();
        Logger.setLogLevel(Types.LogLevel.kLogLevelInfo);
        _events.clear();
    }

    @Test
    public void eventsArriveWithTheirKeysAndValues() {
        AppsFlyer.trackInitiatedCheckout("gems", 1.99, "EUR");
        AppsFlyer.trackPurchase("gems", 1.99, "EUR", "inapp");
        // The arguments map in order to module, url, last_error, last_http_code, next_retry_number
        // and next_retry_wait_ms, as the expected map below shows.
        AppsFlyer.trackBackendError("store", "https://api.game.example", "timeout", 504, 2, 3000L);

        Map<String, Object> checkout = new HashMap<String, Object>();
        checkout.put("af_content_id", "gems");
        checkout.put("af_price", 1.99);
        checkout.put("af_currency", "EUR");
        assertEquals(checkout, _events.get("af_initiated_checkout"));

        Map<String, Object> purchase = new HashMap<String, Object>();
        purchase.put("af_content_id", "gems");
        purchase.put("af_revenue", 1.99);
        purchase.put("af_currency", "EUR");
        purchase.put("af_content_type", "inapp");
        assertEquals(purchase, _events.get("af_purchase"));

        Map<String, Object> backendError = new HashMap<String, Object>();
        backendError.put("module", "store");
        backendError.put("url", "https://api.game.example");
        backendError.put("last_error", "timeout");
        backendError.put("last_http_code", 504);
        backendError.put("next_retry_number", 2);
        backendError.put("next_retry_wait_ms", 3000L);
        assertEquals(backendError, _events.get("ghsdk_backend_error"));
    }

    @Test
    public void validationRegistersOnceAndLogsTheRefusal() {
        AppsFlyer.validateAndTrackInAppPurchase(null, "key", "sig", "{}", "1.99", "EUR");
        AppsFlyer.validateAndTrackInAppPurchase(null, "key", "sig", "{}", "1.99", "EUR");

        assertEquals(1, AppsFlyerLib.getInstance().validatorListeners.size());
        int refusals = 0;
        for (String line : ShadowBradeRoSdkLib.logs) {
            // Both calls must log this exact line, prefixed with level 3, so the count must be 2.
            if (line.equals("[3] appsflyer: validateAndTrackInAppPurchase error: purchase not validated: no validation server")) ++refusals;
        }
        assertEquals(2, refusals);
    }

    @Test
    public void aMissingLibraryOnlyLogsItsError() {
        AppsFlyer.setAppsFlyerLibClassName("com.appsflyer.Missing");
        try {
            // Cleared after switching the class name, so the count below covers only the three
            // tracking calls.
            ShadowBradeRoSdkLib.reset();
            AppsFlyer.trackInitiatedCheckout("gems", 1.99, "EUR");
            AppsFlyer.trackPurchase("gems", 1.99, "EUR", "inapp");
            AppsFlyer.trackBackendError("store", "", "", 0, 0, 0);

            assertTrue(_events.isEmpty());
            assertEquals(3, ShadowBradeRoSdkLib.logs.size());
            for (String line : ShadowBradeRoSdkLib.logs) {
                assertTrue(line.startsWith("[2] appsflyer: java.lang.ClassNotFoundException: com.appsflyer.Missing"));
            }
        } finally {
            // Restored in finally, so a failed assertion can't leave later tests pointing at the
            // missing class.
            AppsFlyer.setAppsFlyerLibClassName("com.appsflyer.AppsFlyerLib");
        }
    }
}
