/*
 * The game's part, run under Robolectric by the README's start command: the game's Activity, the
 * device's billing service (its stand-in, with a small catalogue) and the native core's start-up
 * calls, with reflection standing in for JNI. What comes back through the native core's stand-in
 * is printed as it arrives.
 */
package com.bradero.ghsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.android.vending.billing.PlayBillingService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameHostExample {
    /**
     * The game's Activity: its GL view is the content, and it hands itself and its results to the
     * SDK.
     */
    public static class GameActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(new GLSurfaceView(this));
            Util.setMainActivity(this);
            InAppPurchase.instance();
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (!InAppPurchase.instance().onActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }

        @Override
        protected void onDestroy() {
            InAppPurchase.instance().onActivityDestroy();
            super.onDestroy();
        }
    }

    @Test
    public void run() throws Exception {
        PlayBillingService store = PlayBillingService.bind(RuntimeEnvironment.getApplication());
        store.addProduct("gems_100", "inapp", "100 gems", "A pouch of gems", 1990000, "EUR");
        store.addProduct("vip_month", "subs", "VIP month", "A month of VIP perks", 4990000, "EUR");

        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();

        // The native core starts the SDK
        Logger.setLogLevel(Types.LogLevel.kLogLevelInfo);
        // The game ships its own Play Console key; this placeholder makes every purchase fail its check.
        callJni(InAppPurchase.class, "_initializeFromJNI", "GAME_PUBLIC_KEY_FROM_PLAY_CONSOLE");
        callJni(InAppPurchase.class, "_setInAppPurchaseEventHandlerFromJNI", 1L, 2L);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowBradeRoSdkLib.calls.contains("InAppPurchaseOnRestoreCompleted[1, 2]");
            }
        });

        System.out.println("products: " + callJni(InAppPurchase.class, "_getProductInformationFromJNI", "[\"gems_100\",\"vip_month\"]"));

        DevMode.enable(null);

        Object webView = callJni(WebViewController.class, "_createObjectFromJni");
        idleUntil(null);
        // Robolectric's WebView loads no page: it reports each load as finished
        shadowOf((WebView) field(webView, "_webView")).performSuccessfulPageLoadClientCallbacks();
        callJni(webView, "_navigateFromJni", "https://game.example/news", 7L, 9L);
        idleUntil(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        System.out.println("web view shown: " + ((WebView) field(webView, "_webView")).isShown()
                + ", close button hidden: " + ((FloatingActionButton) field(webView, "_closeButton")).isHidden());

        game.destroy();
    }

    /**
     * Calls a method of the SDK's as the native core does through JNI, which ignores Java access:
     * the static one of a class, or the one of an object.
     */
    static Object callJni(Object target, String name, Object... args) throws Exception {
        Class<?> cls = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method method : cls.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                return method.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * Runs the main looper's due work, until done says so when given, letting the billing
     * helper's background threads post back.
     */
    static void idleUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500; ++i) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done == null || done.call()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}
