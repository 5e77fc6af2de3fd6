/*
 * Runs a repeating autofocus loop on a camera whose current focus mode is auto or macro. For any
 * other mode it does nothing. requestAutoFocus starts a focus pass. onAutoFocus then starts a pool
 * task that sleeps two seconds and calls requestAutoFocus again. The camera callback and the pool
 * thread share focusing, disposed and autoFocusTask, so every method that touches them locks the
 * instance. cancel stops the loop for good.
 */
package com.tencent.authsdk.camera;

import android.hardware.Camera;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.RejectedExecutionException;

public class AutoFocusManager implements Camera.AutoFocusCallback {

    private static final Collection<String> FOCUS_MODES =
            new ArrayList<String>(2);

    static {
        FOCUS_MODES.add(Camera.Parameters.FOCUS_MODE_AUTO);
        FOCUS_MODES.add(Camera.Parameters.FOCUS_MODE_MACRO);
    }

    private boolean focusing;
    private final boolean autoFocusSupported;
    private final Camera camera;
    private AsyncTask<?, ?, ?> autoFocusTask;
    private boolean disposed;

    public AutoFocusManager(Camera camera) {
        this.camera = camera;
        String currentFocusMode = camera.getParameters().getFocusMode();
        // Checked only here, so a continuous focus mode makes every later call a no-op.
        autoFocusSupported = FOCUS_MODES.contains(currentFocusMode);
        requestAutoFocus();
    }

    @Override
    public synchronized void onAutoFocus(boolean success, Camera camera) {
        focusing = false;
        startAutoFocusTask();
    }

    private synchronized void startAutoFocusTask() {
        // At most one task is pending at a time, and nothing new is scheduled once disposed.
        if (!disposed && autoFocusTask == null) {
            AutoFocusTask newTask = new AutoFocusTask();
            try {
                newTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                autoFocusTask = newTask;
            } catch (RejectedExecutionException ree) {
                // On rejection autoFocusTask stays null, so no retry is pending until
                // requestAutoFocus is called again.
                ree.printStackTrace();
            }
        }
    }

    public synchronized void requestAutoFocus() {
        if (autoFocusSupported) {
            // Clears the slot so the task now calling in can be replaced by the next one.
            autoFocusTask = null;
            if (!disposed && !focusing) {
                try {
                    camera.autoFocus(this);
                    focusing = true;
                } catch (RuntimeException re) {
                    // A failed autoFocus call is retried two seconds later through the task.
                    re.printStackTrace();
                    startAutoFocusTask();
                }
            }
        }
    }

    private synchronized void cancelAutoFocusTask() {
        if (autoFocusTask != null) {
            if (autoFocusTask.getStatus() != AsyncTask.Status.FINISHED) {
                autoFocusTask.cancel(true);
            }
            autoFocusTask = null;
        }
    }

    public synchronized void cancel() {
        // Set first, so a sleeping task or a late callback finds the flag and stops.
        disposed = true;
        if (autoFocusSupported) {
            cancelAutoFocusTask();
            try {
                camera.cancelAutoFocus();
            } catch (RuntimeException re) {
                re.printStackTrace();
            }
        }
    }

    /**
     * 自动聚焦
     */
    private final class AutoFocusTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected Object doInBackground(Object... voids) {
            try {
                // cancel(true) interrupts this sleep, and the following requestAutoFocus then sees
                // disposed and only clears the task slot.
                Thread.sleep(1000 * 2);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            requestAutoFocus();
            return null;
        }
    }
}
