/*
 * Exercises Util's static helpers. It checks device and app facts once a GameActivity sets the
 * main activity, and the advertising id both off and on the main thread. It also checks
 * sendHttpRequest against the JDK's HttpServer on a free local port, which echoes the method, two
 * headers and the body. The HTTP checks cover status, body, merged headers, HEAD, a timeout and a
 * stopped server. The server is stopped in finally, so a failed assertion doesn't leave it
 * running.
 */
package com.bradero.ghsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @Before
    public void setUp() {
        ShadowBradeRoSdkLib.reset();
    }

    @Test
    public void deviceAndAppFacts() {
        // With no main activity, the app id and the ad id both come back empty instead of failing.
        Util.setMainActivity(null);
        assertEquals("", Util.getAppId());
        assertEquals("", Util.getAdId());

        Robolectric.buildActivity(GameHostExample.GameActivity.class).setup();
        // Language, country and currency follow the default locale, so CANADA_FRENCH gives fr, ca
        // and CAD.
        Locale.setDefault(Locale.CANADA_FRENCH);
        assertEquals("fr", Util.getCurrentLanguageCode());
        assertEquals("ca", Util.getCurrentCountryCode());
        assertEquals("CAD", Util.getCurrentCurrency());
        assertEquals("ANDROID", Util.getPlatform());
        assertEquals("com.bradero.ghsdk", Util.getAppId());
        assertEquals("3.1.2", Util.getBradeRoSdkVersion());
        assertEquals(android.os.Build.VERSION.RELEASE, Util.getOsVersion());

        // The shared data path exists only while external storage is mounted. Otherwise it is
        // null.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(Util.getApplicationSharedDataPath().endsWith("/Android/data/com.bradero.ghsdk"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertNull(Util.getApplicationSharedDataPath());
    }

    @Test
    public void adIdOffTheMainThreadOnly() throws Exception {
        Robolectric.buildActivity(GameHostExample.GameActivity.class).setup();
        Logger.setLogLevel(Types.LogLevel.kLogLevelError);
        Callable<String> adId = new Callable<String>() {
            public String call() {
                return Util.getAdId();
            }
        };

        // Each call runs on its own executor thread, never the main thread, and both must return
        // the same non-empty id.
        String first = Executors.newSingleThreadExecutor().submit(adId).get();
        assertFalse(first.isEmpty());
        assertEquals(first, Executors.newSingleThreadExecutor().submit(adId).get());

        // On the main thread the id is empty, and an IllegalStateException is logged at level 2,
        // which the error level lets through.
        assertEquals("", Util.getAdId());
        assertTrue(ShadowBradeRoSdkLib.logs.get(0).startsWith("[2] platform: java.lang.IllegalStateException"));
    }

    @Test
    public void httpRequestsGiveStatusHeadersAndBody() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] request = exchange.getRequestBody().readAllBytes();
            // The reply joins the method, Content-Type, X-Game and the body with spaces. An absent
            // header prints as null, as the GET case shows.
            String reply = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
                    + " " + exchange.getRequestHeaders().getFirst("X-Game") + " " + new String(request, StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Reply", "a");
            // Two values under one header name, so the client has to merge them.
            exchange.getResponseHeaders().add("X-Reply", "b");
            boolean missing = exchange.getRequestURI().getPath().equals("/missing");
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends no body, which HEAD needs. /missing answers 404 but still with
            // the echo body.
            exchange.sendResponseHeaders(missing ? 404 : 200, exchange.getRequestMethod().equals("HEAD") ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!exchange.getRequestMethod().equals("HEAD")) out.write(body);
            }
        });
        CountDownLatch stalled = new CountDownLatch(1);
        server.createContext("/stalled", exchange -> {
            try {
                // Holds the response for up to five seconds, or until the latch is released in
                // finally.
                stalled.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();

        try {
            // The headers argument is a JSON object of extra request headers. The body goes out as
            // UTF-8 JSON, as the round trip of é shows.
            HttpResponse post = Util.sendHttpRequest(url + "/score", "{\"s\":\"\u00e9\"}", Types.HttpMethod.kHttpPost.toInt(), "{\"X-Game\":\"g1\"}", 2000);
            assertEquals(200, GameHostExample.field(post, "_code"));
            assertEquals("POST application/json; charset=UTF-8 g1 {\"s\":\"\u00e9\"}", new String((byte[]) GameHostExample.field(post, "_data"), StandardCharsets.UTF_8));
            // The merged value is looked up under X-reply. The two values arrive comma-joined in
            // either order.
            String joined = new JSONObject(post._getHeadersJSON()).getString("X-reply");
            assertTrue(joined, joined.equals("a,b") || joined.equals("b,a"));

            // A header string that isn't JSON and a timeout of -1 still give a request. A 404
            // comes back as a response with its body, not as a failure.
            HttpResponse get = Util.sendHttpRequest(url + "/missing", "", Types.HttpMethod.kHttpGet.toInt(), "not json", -1);
            assertEquals(404, GameHostExample.field(get, "_code"));
            assertEquals("GET null null ", new String((byte[]) GameHostExample.field(get, "_data"), StandardCharsets.UTF_8));

            HttpResponse head = Util.sendHttpRequest(url + "/", "", Types.HttpMethod.kHttpHead.toInt(), "", 2000);
            assertEquals(200, GameHostExample.field(head, "_code"));
            assertEquals(0, ((byte[]) GameHostExample.field(head, "_data")).length);

            // A 300 ms timeout against the stalled handler gives a response with code 0.
            HttpResponse stalledGet = Util.sendHttpRequest(url + "/stalled", "", Types.HttpMethod.kHttpGet.toInt(), "", 300);
            assertEquals(0, GameHostExample.field(stalledGet, "_code"));
        } finally {
            stalled.countDown();
            server.stop(0);
        }

        // Method code 7 gives null instead of a response, while the GET below still gets one.
        assertNull(Util.sendHttpRequest(url, "", 7, "", 2000));
        // With the server stopped, the refused connection gives code 0 and an empty headers
        // string.
        HttpResponse refused = Util.sendHttpRequest(url, "", Types.HttpMethod.kHttpGet.toInt(), "", 2000);
        assertEquals(0, GameHostExample.field(refused, "_code"));
        assertEquals("", refused._getHeadersJSON());
    }
}
