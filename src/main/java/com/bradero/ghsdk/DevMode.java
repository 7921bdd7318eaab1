/*
 * Turns on a hidden developer mode that is triggered by a touch pattern on the app's main view.
 * enable stores an optional view and notifies the native side. _initializeFromJni records a native
 * callback handle and, on the UI thread, attaches a touch listener to that view, or else to the
 * first GLSurfaceView found in the window. It also enables WebView content debugging.
 * GestureDetectorMulti classifies each finished touch sequence as a tap or swipe, keeps a timed
 * history and calls back into native code when five multi-finger taps arrive in close succession.
 */
package com.bradero.ghsdk;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

class DevMode
{
    /**
     * Stores the view before calling into native code, so a later initialization attaches to this
     * view instead of searching the hierarchy.
     */
    public static void enable(View mainView)
    {
        _mainView = mainView;
        BradeRoSdkLib.DevModeEnable();
    }

    /**
     * The handle is kept only to be passed back to DevModeOnGestureRecognized; the view work runs
     * on the UI thread because listeners and hierarchy traversal must happen there.
     */
    private static void _initializeFromJni(long callback)
    {
        _callback = callback;
        final Activity activity = Util.getMainActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                View mainView = _mainView;
                if (mainView == null)
                {
                    // Depth-first search with an explicit stack starting from the decor view.
                    // Children are pushed in index order, so the last child is examined first, and
                    // the loop stops at the first GLSurfaceView found.
                    View vwroot = activity.getWindow().getDecorView().getRootView();
                    Deque<View> stack = new ArrayDeque<View>();
                    stack.push(vwroot);
                    while ((!stack.isEmpty()) && mainView == null)
                    {
                        View vw = stack.pop();
                        if (vw instanceof ViewGroup)
                        {
                            ViewGroup vwgroup = (ViewGroup)vw;
                            for (int i = 0; i < vwgroup.getChildCount(); ++i)
                            {
                                stack.push(vwgroup.getChildAt(i));
                            }
                        }
                        else if (vw instanceof GLSurfaceView)
                        {
                            mainView = vw;
                        }
                    }
                }

                if (mainView != null)
                {
                    // The detector is static and created once, so repeated initialization reuses
                    // its history and gesture state.
                    if (_gestureDetector == null)
                    {
                        _gestureDetector = new GestureDetectorMulti();
                    }
                    mainView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event)
                        {
                            // onTouchEvent returns false on every path, so the listener never
                            // consumes events and the view keeps its normal touch handling.
                            return _gestureDetector.onTouchEvent(event);
                        }
                    });
                }

                // Setup the WebView debugging
                WebView.setWebContentsDebuggingEnabled(true);
            }
        });
    }

    /*
     * GestureDetectorMulti
     * Tracks taps and swipes (single or multi touch) and reports when the
     * recent gestures match the reference pattern
     */
    static class GestureDetectorMulti
    {
        public boolean onTouchEvent(MotionEvent event)
        {
            switch (event.getActionMasked())
            {
                // No break here on purpose: ACTION_DOWN resets the per-gesture state and then
                // falls through to the default block, which also counts pointers and stores the
                // last event.
                case MotionEvent.ACTION_DOWN:
                {
                    _firstEvent = MotionEvent.obtain(event);
                    _lastEvent = MotionEvent.obtain(event);
                    _activePointerId = event.getPointerId(0);
                    _totalDist = 0;
                    _pointerCount = 0;
                }
                default:
                {
                    // Keeps the largest pointer count seen since the last down, so a tap made with
                    // two fingers that lift one at a time still counts as multi-touch.
                    _pointerCount = Math.max(_pointerCount, event.getPointerCount());

                    switch (event.getActionMasked())
                    {
                        case MotionEvent.ACTION_UP:
                        {
                            GestureType gesture = GestureType.kUnknown;

                            // Check for single tap first
                            if (_totalDist < 50)
                            {
                                if (_pointerCount == 1)
                                {
                                    gesture = GestureType.kSingleTap;
                                }
                                else
                                {
                                    gesture = GestureType.kSingleTapMulti;
                                }
                            }
                            else
                            {
                                // Evaluate swipe
                                gesture = _evaluateSwipe(_firstEvent, event);
                            }
                            _addHistory(gesture);
                            break;
                        }

                        case MotionEvent.ACTION_MOVE:
                        {
                            int pointerIndex = event.findPointerIndex(_activePointerId);
                            if (pointerIndex >= 0)
                            {
                                // Movement is summed from consecutive events, so a path that
                                // wanders and returns still accumulates distance and will not
                                // count as a tap.
                                double dX = event.getX() - _lastEvent.getX();
                                double dY = event.getY() - _lastEvent.getY();
                                _totalDist += Math.sqrt(dX * dX + dY * dY);
                            }
                            break;
                        }

                    }

                    _lastEvent = MotionEvent.obtain(event);
                    return false;
                }
            }
        }

        public enum GestureType
        {
            kUnknown(-1),
            kDoubleTap(0),
            kSwipeLeft(1),
            kSwipeRight(2),
            kSwipeUp(3),
            kSwipeDown(4),
            kSingleTap(5),
            kSingleTapMulti(6),
            kDoubleTapMulti(7);

            GestureType(int t) {_type = t;}
            private int _type;
        };

        private static GestureType _evaluateSwipe(MotionEvent e1, MotionEvent e2)
        {
            float distanceX = e2.getX() - e1.getX();
            float distanceY = e2.getY() - e1.getY();
            float distanceXabs = Math.abs(distanceX);
            float distanceYabs = Math.abs(distanceY);

            // Check if the distance is vertical / horizontal enough to be considered a swipe
            if (distanceYabs / distanceXabs >= kMinSwipeSlopeRatio && distanceXabs / distanceYabs >= kMinSwipeSlopeRatio)
            {
                // Too diagonal to be a swipe
                return GestureType.kUnknown;
            }

            // A dominant axis still needs more than _minSwipeDistance of travel in that direction;
            // equal absolute distances, or a short move, give kUnknown.
            if (distanceXabs > distanceYabs)
            {
                if (distanceX < -_minSwipeDistance)
                {
                    return GestureType.kSwipeLeft;
                }
                else if (distanceX > _minSwipeDistance)
                {
                    return GestureType.kSwipeRight;
                }
            }
            else if (distanceYabs > distanceXabs)
            {
                if (distanceY < -_minSwipeDistance)
                {
                    return GestureType.kSwipeUp;
                }
                else if (distanceY > _minSwipeDistance)
                {
                    return GestureType.kSwipeDown;
                }
            }
            return GestureType.kUnknown;
        }

        /**
         * Converts the monotonic clock to milliseconds and reports whether less than 600 ms passed
         * since the previous gesture. The timestamp is updated on every call, so each gesture
         * restarts the window.
         */
        private boolean _isActionOnTime()
        {
            boolean ret = false;
            long curTime = System.nanoTime() / 1000000;
            if ((curTime - _lastTimeMs) < _timeBetweenActionsMs)
            {
                ret = true;
            }
            _lastTimeMs = curTime;
            return ret;
        }

        private boolean _addHistory(GestureType type)
        {
            // A gap of 600 ms or more clears the history, so the pattern must be entered as one
            // quick series.
            if (!_isActionOnTime())
            {
                _resetHistory();
            }
            _gestureHistory.add(type);
            return _gestureDetected();
        }

        private void _resetHistory ()
        {
            _gestureHistory.clear();
        }

        private boolean _gestureDetected()
        {
            boolean ret = false;
            // Cannot match the reference if its length is over that of the history
            if (_gestureHistory.size() < _gestureRef.size())
            {
                return ret;
            }

            // Compares only the newest entries with the reference. For example, a history of
            // [kSingleTap, then five kSingleTapMulti] yields subList(1, 6), which equals the
            // reference and fires the callback.
            List<GestureType> history = _gestureHistory.subList(_gestureHistory.size() - _gestureRef.size(), _gestureHistory.size());
            ret = history.equals(_gestureRef);
            if (ret)
            {
                // Gesture detected
                BradeRoSdkLib.DevModeOnGestureRecognized(_callback);
            }
            return ret;
        }

        private MotionEvent _firstEvent;
        private MotionEvent _lastEvent;
        private int _activePointerId;
        private double _totalDist;
        private int _pointerCount;

        private long  _lastTimeMs; // time in milliseconds of last gesture
        private List <GestureType> _gestureHistory = new ArrayList<GestureType>(); // history of gestures
        /**
         * Maximum gap, in milliseconds, between consecutive gestures for them to stay in one
         * history.
         */
        private static long _timeBetweenActionsMs = 600L;

        // Gesture pattern to detect
        private List <GestureType> _gestureRef = Arrays.asList(
                GestureType.kSingleTapMulti,
                GestureType.kSingleTapMulti,
                GestureType.kSingleTapMulti,
                GestureType.kSingleTapMulti,
                GestureType.kSingleTapMulti);

        /**
         * Minimum travel in pixels along the dominant axis for a swipe.
         */
        private static long _minSwipeDistance = 100;
        private final static double kMinSwipeSlopeRatio = 0.5; // if h is horizontal distance and v is vertical distance, minimum h/v or v/h ratio to be considered a swipe (ex: with 0.5, a swipe is 2 times more vertical/horizontal than opposed direction to be a swipe)
    } // class GestureDetectorMulti

    /**
     * Package-visible and shared by every touch listener this class installs.
     */
    static GestureDetectorMulti _gestureDetector = null;
    private static View _mainView = null;
    private static long _callback = 0;
}
