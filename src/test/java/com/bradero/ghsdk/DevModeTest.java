/*
 * Drives DevMode's gesture with synthetic MotionEvents on a GameActivity built by Robolectric. The
 * expected outcome is exactly one native callback record after five quick two-finger taps. Without
 * an explicit view, the taps go to the first child of the content frame. setUp clears the static
 * detector so each test starts counting from nothing.
 */
package com.bradero.ghsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DevModeTest {
    /**
     * The single call record expected on recognition, built with the callback id that
     * ShadowBradeRoSdkLib uses.
     */
    private static final String RECOGNIZED = "DevModeOnGestureRecognized[" + ShadowBradeRoSdkLib.DEV_MODE_CALLBACK + "]";

    private Activity _activity;
    private View _glView;

    @Before
    public void setUp() {
        ShadowBradeRoSdkLib.reset();
        // The detector is static and would otherwise carry a half-counted sequence over from an
        // earlier test.
        DevMode._gestureDetector = null;
        _activity = Robolectric.buildActivity(GameHostExample.GameActivity.class).setup().get();
        // The first child of the content frame is the view that enable(null) watches, as the first
        // test shows.
        _glView = ((ViewGroup) _activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void fiveQuickTwoFingerTapsOnTheGlViewAreRecognized() {
        DevMode.enable(null);
        for (int i = 0; i < 5; ++i) _tap(_glView, 2);

        assertEquals(Collections.singletonList(RECOGNIZED), ShadowBradeRoSdkLib.calls);
    }

    @Test
    public void aLateTapStartsANewSequence() throws Exception {
        DevMode.enable(null);
        for (int i = 0; i < 4; ++i) _tap(_glView, 2);
        // A 650 ms pause breaks the sequence. The fifth tap becomes the first of a new one, and
        // four more complete it.
        Thread.sleep(650);
        _tap(_glView, 2);
        assertTrue(ShadowBradeRoSdkLib.calls.isEmpty());

        for (int i = 0; i < 4; ++i) _tap(_glView, 2);
        assertEquals(Collections.singletonList(RECOGNIZED), ShadowBradeRoSdkLib.calls);
    }

    @Test
    public void oneFingerTapsAndSwipesBreakTheSequence() {
        View view = new View(_activity);
        DevMode.enable(view);
        for (int i = 0; i < 5; ++i) _tap(view, 1);
        for (int i = 0; i < 4; ++i) _tap(view, 2);
        _swipe(view);
        _tap(view, 2);
        // This lands on a view DevMode isn't watching, so it neither counts nor resets. The four
        // taps below bring the count started by the previous tap to five.
        _tap(_glView, 2);
        assertTrue(ShadowBradeRoSdkLib.calls.isEmpty());

        for (int i = 0; i < 4; ++i) _tap(view, 2);
        assertEquals(Collections.singletonList(RECOGNIZED), ShadowBradeRoSdkLib.calls);
    }

    /**
     * Fingers go down one after the other, then lift in reverse order.
     */
    private static void _tap(View view, int fingers) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; ++i) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 100 + 100 * i;
            coords[i].y = 300;
        }

        for (int count = 1; count <= fingers; ++count) {
            // The first finger sends ACTION_DOWN. Each later finger sends ACTION_POINTER_DOWN with
            // its pointer index in the index bits; the second finger, for example, puts 1 shifted
            // by ACTION_POINTER_INDEX_SHIFT.
            int action = count == 1 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN | ((count - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            _send(view, action, count, properties, coords);
        }
        for (int count = fingers; count >= 1; --count) {
            // Lifting mirrors the press. With two fingers, ACTION_POINTER_UP for index 1 goes
            // first, then ACTION_UP with one pointer left.
            int action = count == 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_POINTER_UP | ((count - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            _send(view, action, count, properties, coords);
        }
    }

    private static void _swipe(View view) {
        long now = SystemClock.uptimeMillis();
        for (int[] step : Arrays.asList(new int[] {MotionEvent.ACTION_DOWN, 100}, new int[] {MotionEvent.ACTION_MOVE, 250}, new int[] {MotionEvent.ACTION_UP, 400})) {
            // One pointer moving from x 100 through 250 to 400 at y 300, all with the same
            // timestamp.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, step[0], step[1], 300, 0));
        }
    }

    private static void _send(View view, int action, int count, MotionEvent.PointerProperties[] properties, MotionEvent.PointerCoords[] coords) {
        long now = SystemClock.uptimeMillis();
        // The pointer count limits the event to the first count entries of the arrays, so fingers
        // that are not yet down are left out.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
