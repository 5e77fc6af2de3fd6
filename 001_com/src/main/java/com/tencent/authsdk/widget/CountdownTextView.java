/*
 * Shows a countdown as a fixed prefix followed by the remaining seconds in parentheses, ticking
 * through the view's own message queue. setCountdownText records the prefix and startCountdown
 * schedules the first tick after a delay. Each tick decrements the count and reschedules itself
 * until the count reaches zero, then stops and notifies the listener. stopCountdown cancels
 * pending ticks and restores the bare prefix.
 */
package com.tencent.authsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class CountdownTextView extends TextView {
    private int remainingSeconds;
    private long intervalMillis;
    private boolean running;
    private String countdownPrefix;
    private CountdownListener listener;

    /**
     * The count is decremented before it is shown, so a start of 3 shows prefix(2s) and then
     * prefix(1s). On the tick that reaches 0, the text is replaced at once by the bare prefix,
     * before the listener fires.
     */
    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // A tick that runs after running was cleared does nothing.
            if (running) {
                --remainingSeconds;
                setText(countdownPrefix + "(" + remainingSeconds + "s)");
                if (remainingSeconds > 0) {
                    postDelayed(this, intervalMillis);
                } else {
                    stopCountdown();
                    if (listener != null) {
                        listener.onCountdownFinished();
                    }
                }
            }
        }
    };

    public CountdownTextView(Context context) {
        super(context);
    }

    public CountdownTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CountdownTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCountdownText(CharSequence text) {
        setText(text);
        // The prefix is read back from getText, so a CharSequence and a string resource both end
        // up as a plain String.
        countdownPrefix = getText().toString();
    }

    public void setCountdownText(int resId) {
        setText(resId);
        countdownPrefix = getText().toString();
    }

    public void startCountdown(int seconds, long interval, long delay, CountdownListener listener) {
        remainingSeconds = seconds;
        intervalMillis = interval;
        running = true;
        this.listener = listener;
        // The first tick fires after delay milliseconds and later ticks every interval
        // milliseconds.
        postDelayed(tickRunnable, delay);
    }

    public void stopCountdown() {
        running = false;
        removeCallbacks(tickRunnable);
        setText(countdownPrefix);
    }

    public boolean isRunning() {
        return running;
    }

    public interface CountdownListener {
        void onCountdownFinished();
    }
}
