/*
 * Plays a full-screen, self-ending credits scroll of a local HTML page. The activity keeps the
 * screen on and forwards lifecycle events to DroidView: start on onStart and onResume, and stop on
 * onPause. DroidView draws the page shifted up by an amount computed from elapsed time,
 * invalidating itself each frame until the content has scrolled past, and then finishes the
 * hosting activity. Time spent paused is added to the start time, so scrolling resumes where it
 * stopped.
 */
package com.google.android.googleapps;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.OrientationListener;
import android.view.WindowManager;
import android.webkit.WebView;

/**
 * Activity to display the contributers in a fullscreen scrolling web view that
 * ends automatically.
 */
public class SettingsTeamActivity extends Activity {

    private static final String DEFAULT_TEAM_PATH = "file:///system/etc/contributors.html";

    private DroidView mDroidView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.settings_team_activity);
        mDroidView = findViewById(R.id.wvteam);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart and onResume both call start; a second call with no stop in between only
        // invalidates again.
        mDroidView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mDroidView.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mDroidView.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDroidView = null;
    }

    public static class DroidView extends WebView {

        /**
         * 0.00000003 pixels per nanosecond is 30 pixels per second, so 10 seconds of drawing
         * scrolls 300 pixels.
         */
        private static final float SPEED = 0.00000003f;  // pixels per nano-second

        private DroidOrientation mDroidOrientation;
        private int mOrientation = 0; // last reported orientation, in degrees
        /**
         * Zero until the first draw after loading; onDraw treats zero as the sign that it must
         * measure the page first.
         */
        private int mContentHeight;
        /**
         * Scroll origin in nanoseconds, shifted forward after each pause so that paused time never
         * counts.
         */
        private long mTime;
        /**
         * Nonzero only while paused, holding the time at which stop was first called.
         */
        private long mStopTime;

        public DroidView(Context context) {
            super(context);
            init(context);
        }

        public DroidView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init(context);
        }

        public DroidView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init(context);
        }

        private void init(Context context) {
            loadUrl(DEFAULT_TEAM_PATH);
            setVerticalScrollBarEnabled(false);
            setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
            setFocusable(false);
            setFocusableInTouchMode(false);

            // setup for scrolling methods
            mDroidOrientation = new DroidOrientation(context);
            // Enabled once here; the listener disables itself after its first reading.
            mDroidOrientation.enable();
            mTime = System.nanoTime();
            mStopTime = 0L;
        }

        @Override
        public void onDraw(Canvas canvas) {
            if (mContentHeight == 0) {
                // this is the first onDraw() after the page is loaded.
                // Find the content height and redraw.
                mContentHeight = getContentHeight();
                invalidate();
            } else {
                // this is a scroll onDraw().  Scroll at a uniform rate until the content
                // has been completely scrolled off the screen.
                long time = System.nanoTime();
                // Elapsed time since the shifted origin, times SPEED; 20 seconds gives 600 pixels.
                int scroll = (int) (SPEED * (time - mTime));
                int contentHeight = mContentHeight;
                // Readings from 170 to 190 degrees count as upside down. A 2000-pixel page held
                // normally stops at 1280 pixels, about 43 seconds in.
                if (mOrientation < 170 || mOrientation > 190) {
                    // not turned upside down, so stop scrolling 720 pixels earlier
                    contentHeight -= 720;
                }
                if (scroll < contentHeight) {
                    // scroll by the required amount and keep scrolling
                    Matrix matrix = canvas.getMatrix();
                    // Translating the canvas up by the scroll amount moves the drawn page without
                    // changing the WebView's scroll position.
                    matrix.preTranslate(0, -scroll);
                    canvas.setMatrix(matrix);
                    super.onDraw(canvas);
                    // While paused, the frame is drawn but no further invalidate is queued, so the
                    // scroll freezes until start invalidates again.
                    if (mStopTime == 0L) {
                        // the scroll is still running, so invalidate to 
                        // trigger another scroll draw
                        invalidate();
                    }
                } else {
                    // all done scrolling - so close this view
                    Context c = getContext();
                    if (c instanceof Activity) {
                        ((Activity) c).finish();
                    }
                }
            }
        }

        private void start() {

            if (mStopTime != 0L) {
                // if we're restarting then increment the saved 
                // time by the time scroll's been paused
                long time = System.nanoTime();
                // After a 5-second pause the origin moves 5 seconds later, so the next computed
                // scroll matches the one at pause time.
                mTime += time - mStopTime;
                mStopTime = 0L;
            }
            invalidate();
        }

        private void stop() {
            if (mStopTime == 0L) {
                mStopTime = System.nanoTime();
            }
        }

        class DroidOrientation extends OrientationListener {
            public DroidOrientation(Context context) {
                super(context);
            }

            @Override
            public void onOrientationChanged(int orientation) {
                // Only the first reading is kept, since the listener disables itself right away.
                // Until it arrives, the orientation stays 0, which counts as not upside down.
                mOrientation = orientation;
                disable();
            }
        }
    }
}
