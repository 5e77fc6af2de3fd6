/*
 * Animates a loading label by appending one dot per interval to the text captured at construction,
 * until the configured duration has passed. startLoading resets the label and the elapsed time and
 * schedules the first tick; each tick adds a dot and reschedules itself. stopLoading, and hiding
 * the view, cancel pending ticks but leave the label as it is.
 */
package com.tencent.authsdk.widget;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.TextView;

public class LoadingTextView extends TextView {
    private long intervalMillis;
    private long durationMillis;
    private long elapsedMillis = 0;
    private String baseText;

    public LoadingTextView(Context context) {
        super(context);

        captureBaseText();
    }

    public LoadingTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        captureBaseText();
    }

    public LoadingTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        captureBaseText();
    }

    private void captureBaseText() {
        // This captures the text present when the constructor runs, such as an XML text attribute.
        // Text set later is not captured, and startLoading always restarts from this string.
        baseText =getText().toString();
    }

    public void startLoading(long interval, long duration) {
        intervalMillis = interval;
        durationMillis = duration;

        elapsedMillis = 0;
        setText(baseText);
        // The first dot appears one interval after start. A run still ticking is stopped first.
        removeCallbacks(tickRunnable);
        postDelayed(tickRunnable, intervalMillis);
    }

    public void stopLoading() {
        // getHandler returns null while the view is not attached to a window; the check avoids a
        // NullPointerException in that case.
        Handler handler = getHandler();
        if (handler != null) {
            handler.removeCallbacks(tickRunnable);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Hiding the view stops the animation; making it VISIBLE again does not restart it.
        if (visibility == GONE || visibility == INVISIBLE) {
            stopLoading();
        }
        super.setVisibility(visibility);
    }

    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // With interval 500 and duration 1500, the ticks at 500, 1000 and 1500 each add a dot.
            // The tick at 2000 returns without rescheduling, so three dots are shown.
            elapsedMillis += intervalMillis;
            if (elapsedMillis > durationMillis) {
                return;
            }

            // The dot is appended to the current text, so text a caller changes during a run is
            // kept and extended.
            String text = getText().toString();

            String newText = text + ".";
            setText(newText);

            postDelayed(tickRunnable, intervalMillis);
        }
    };
}
