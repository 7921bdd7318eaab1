/*
 * Tests WebViewController through the views it adds to a GameActivity's content frame, its
 * WebViewClient and WebChromeClient, and the JavaScript interface registered as bradero. The main
 * looper is advanced by hand. setUp creates the controller through its JNI entry, runs the looper
 * once, and reads the private WebView and close button by reflection. Each navigation passes ids 7
 * and 9, which return as the last two values of WebViewOnClosed. The first value of
 * WebViewOnClosed is 0 after done, 1 after a cancel or the close button, and 2 after failed.
 */
package com.bradero.ghsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WebViewControllerTest {
    private static final String URL = "https://game.example/offer";

    private Activity _activity;
    private ViewGroup _content;
    private Object _controller;
    private WebView _webView;
    private WebViewClient _client;
    private WebViewController.GhSdkJsInterface _js;
    private FloatingActionButton _closeButton;

    @Before
    public void setUp() throws Exception {
        ShadowBradeRoSdkLib.reset();
        _activity = Robolectric.buildActivity(GameHostExample.GameActivity.class).setup().get();
        _content = (ViewGroup) _activity.findViewById(android.R.id.content);
        _controller = GameHostExample.callJni(WebViewController.class, "_createObjectFromJni");
        // The controller builds its views on the main looper, which must run before the fields
        // below are read.
        _idle(Duration.ZERO);
        _webView = (WebView) GameHostExample.field(_controller, "_webView");
        _client = shadowOf(_webView).getWebViewClient();
        _js = (WebViewController.GhSdkJsInterface) shadowOf(_webView).getJavascriptInterface("bradero");
        _closeButton = (FloatingActionButton) GameHostExample.field(_controller, "_closeButton");
    }

    @Test
    public void spinnerThenPageWithCloseButtonThatCloses() throws Exception {
        _navigate();
        // While the page loads, the topmost child of the content frame is the spinner overlay held
        // in _relLayout.
        View spinnerOverlay = _content.getChildAt(_content.getChildCount() - 1);
        assertSame(spinnerOverlay, GameHostExample.field(_controller, "_relLayout"));
        assertEquals(URL, shadowOf(_webView).getLastLoadedUrl());
        assertTrue(_closeButton.isHidden());

        _pageFinished();
        // Finishing the page removes the overlay, shows the WebView, and puts the close button
        // topmost.
        assertNull(spinnerOverlay.getParent());
        assertTrue(_webView.isShown());
        assertFalse(_closeButton.isHidden());
        assertSame(_closeButton, _content.getChildAt(_content.getChildCount() - 1));

        _closeButton.performClick();
        _idle(Duration.ZERO);
        // The close button reports 1 with code 0, an empty result and an empty id map, the same as
        // cancel below.
        assertEquals(Collections.singletonList("WebViewOnClosed[1, 0, , {}, 7, 9]"), ShadowBradeRoSdkLib.calls);
        assertFalse(_webView.isShown());
        assertNull(_closeButton.getParent());
    }

    @Test
    public void jsBridgeClosesWithItsResult() throws Exception {
        _navigate();
        _pageFinished();
        // The pairs come in as an array of name and value objects and are reported as one object
        // keyed by name.
        _js.setGlobalIdConfiguration("[{\"name\":\"player\",\"value\":\"p1\"}]");
        // The result given to done is reported with outcome 0 once the view is closed.
        _js.done("ok");
        _closeButton.performClick();
        _idle(Duration.ZERO);

        _navigate();
        // failed closes by itself, reporting 2 and its code, here 5.
        _js.failed(5);
        _idle(Duration.ZERO);

        _navigate();
        // cancel closes by itself and reports 1.
        _js.cancel();
        _idle(Duration.ZERO);
        assertEquals(Arrays.asList("WebViewOnClosed[0, 0, ok, {\"player\":\"p1\"}, 7, 9]", "WebViewOnClosed[2, 5, , {}, 7, 9]",
                "WebViewOnClosed[1, 0, , {}, 7, 9]"), ShadowBradeRoSdkLib.calls);
    }

    @Test
    public void closeButtonShowsAfterSixSecondsUnlessJsChoseIt() throws Exception {
        _navigate();
        // The button appears six seconds after navigating: still hidden at 5.9 seconds, shown at
        // 6.
        _idle(Duration.ofMillis(5900));
        assertTrue(_closeButton.isHidden());
        _idle(Duration.ofMillis(100));
        assertFalse(_closeButton.isHidden());

        _closeButton.performClick();
        _navigate();
        _js.closeButton("show");
        // Once JavaScript has set the button, the last value, hide, holds past the six-second
        // mark.
        _js.closeButton("hide");
        _idle(Duration.ofSeconds(7));
        assertTrue(_closeButton.isHidden());
    }

    @Test
    public void clearLoadsTheBlackPage() throws Exception {
        ((WebViewController) _controller).clear();
        _idle(Duration.ZERO);
        // clear loads an inline black page instead of a URL.
        assertEquals("<html><body style='background-color:black'></body></html>", shadowOf(_webView).getLastLoadData().data);
    }

    @Test
    public void jsAlertShowsADialogThatConfirms() {
        final boolean[] confirmed = {false};
        JsResult result = new JsResult(new JsResult.ResultReceiver() {
            public void onJsResultComplete(JsResult r) {
                confirmed[0] = true;
            }
        });
        // Returning true means the alert is handled by the controller's own dialog.
        assertTrue(shadowOf(_webView).getWebChromeClient().onJsAlert(_webView, URL, "Hello", result));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence appName = _activity.getPackageManager().getApplicationLabel(_activity.getApplicationInfo());
        // The dialog's title is the application label. Its positive button confirms the JsResult.
        assertEquals(appName, shadowOf(dialog).getTitle());
        assertEquals("Hello", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        _idle(Duration.ZERO);
        assertTrue(confirmed[0]);
    }

    @Test
    public void storeAndContactLinksLeaveTheView() {
        // Store, phone and mail links, and links carrying forceopenindefaultbrowser=yes, go out as
        // ACTION_VIEW intents with the link as data.
        for (String link : Arrays.asList("market://details?id=game", "tel:123", "mailto:a@game.example", "https://game.example/faq?forceopenindefaultbrowser=yes")) {
            assertTrue(_client.shouldOverrideUrlLoading(_webView, link));
            Intent intent = shadowOf(_activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(link, intent.getDataString());
        }

        assertTrue(_client.shouldOverrideUrlLoading(_webView, "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
        Intent intent = shadowOf(_activity).getNextStartedActivity();
        assertEquals("zxing://scan/", intent.getDataString());
        assertEquals("com.example.scanner", intent.getPackage());
        shadowOf(_activity.getApplication()).checkActivities(true);
        // With activity checking on, no activity resolves tel:, so starting one fails. The client
        // still returns true without the failure escaping.
        assertTrue(_client.shouldOverrideUrlLoading(_webView, "tel:123"));

        // An ordinary https link is loaded in the same WebView by the client, which still returns
        // true.
        assertTrue(_client.shouldOverrideUrlLoading(_webView, "https://game.example/next"));
        assertNull(shadowOf(_activity).getNextStartedActivity());
        assertEquals("https://game.example/next", shadowOf(_webView).getLastLoadedUrl());
    }

    @Test
    public void cachedUrlsAreServedFromTheirFiles() throws Exception {
        File dir = Files.createTempDirectory("cache").toFile();
        Files.write(new File(dir, "logo.bin").toPath(), "PNG-bytes".getBytes("UTF-8"));
        // The fileName in each cache entry is looked up in the directory passed as the second
        // argument.
        GameHostExample.callJni(WebViewController.class, "_syncCacheDataFromJni",
                "{\"cache\":[{\"url\":\"https://cdn.game.example/logo.png\",\"encoding\":\"binary\",\"mimeType\":\"image/png\",\"fileName\":\"logo.bin\"}]}", dir.getPath());

        // Only listed URLs are served, with the listed mime type and the file's bytes. Any other
        // URL gets null, so the WebView loads it itself.
        WebResourceResponse cached = _client.shouldInterceptRequest(_webView, "https://cdn.game.example/logo.png");
        assertEquals("image/png", cached.getMimeType());
        assertEquals("PNG-bytes", Util.convertStreamToString(cached.getData()));
        assertNull(_client.shouldInterceptRequest(_webView, "https://cdn.game.example/other.png"));

        // The dev bridge returns the cache list as stored, with slashes escaped by the JSON
        // writer.
        assertEquals("cb ([{\"url\":\"https:\\/\\/cdn.game.example\\/logo.png\",\"encoding\":\"binary\",\"mimeType\":\"image\\/png\",\"fileName\":\"logo.bin\"}])",
                _bridge("/dev/get?action=cache&callback=cb"));
        // Setting the cache action empties the list, after which the URL is no longer intercepted.
        assertEquals("cb ({ \"result\": true })", _bridge("/dev/set?action=cache&callback=cb"));
        assertEquals("cb ([])", _bridge("/dev/get?action=cache&callback=cb"));
        assertNull(_client.shouldInterceptRequest(_webView, "https://cdn.game.example/logo.png"));
    }

    @Test
    public void devBridgeAnswersLogsPurchasesAndErrors() {
        Logger.setLogLevel(Types.LogLevel.kLogLevelInfo);
        Logger.info("game", "level 3 done");
        // The logs action returns the recorded lines, level prefix included, as a JSON array.
        assertEquals("cb ([\"[4] game: level 3 done\"])", _bridge("/dev/get?action=logs&callback=cb"));
        assertEquals("cb ({ \"result\": true })", _bridge("/dev/set?action=purchases&callback=cb"));
        // An unknown action is rejected by name. A missing action parameter gets its own message.
        assertEquals("cb ({ \"result\": false, \"message\": \"Unknown action coins\" })", _bridge("/dev/get?action=coins&callback=cb"));
        assertEquals("cb ({ \"result\": false, \"message\": \"Missing 'action' parameter\" })", _bridge("/dev/set?callback=cb"));
    }

    private String _bridge(String path) {
        return Util.convertStreamToString(_client.shouldInterceptRequest(_webView, "https://localhost.webbridge.example" + path).getData());
    }

    private void _navigate() throws Exception {
        // Called on the controller instance, with 7 and 9 as the ids that WebViewOnClosed reports
        // last.
        GameHostExample.callJni(_controller, "_navigateFromJni", URL, 7L, 9L);
        _idle(Duration.ZERO);
    }

    private void _pageFinished() {
        _client.onPageStarted(_webView, URL, null);
        // The page events are sent to the client by hand, started before finished.
        _client.onPageFinished(_webView, URL);
        // 350 ms of looper time lets what the client posts after the page finishes run before the
        // checks.
        _idle(Duration.ofMillis(350));
    }

    private static void _idle(Duration duration) {
        // Runs main-looper tasks due within the duration. Duration.ZERO runs only those already
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
