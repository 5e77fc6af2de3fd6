package com.tencent.authsdk.activity;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Activity that notifies an arbitrary number of listeners of changes to its own state in
 * onCreate, onStart, onStop and onDestroy.
 */
public abstract class LifecycleActivity extends BaseTitleActivity {

    /**
     * Only listeners in the list when a callback loop runs are notified. A listener added in a
     * subclass onCreate after super.onCreate never gets onActivityCreated.
     */
    private final ArrayList<LifecycleListener> listeners = new ArrayList<>();

    /**
     * Duplicates, by equals, are ignored, so each listener is called at most once per event.
     */
    public void addListener(LifecycleListener listener) {
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
    }

    public void removeListener(LifecycleListener listener) {
        listeners.remove(listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list is iterated directly, so listeners must not add or remove listeners inside a
        // callback.
        for (LifecycleListener listener : listeners) {
            listener.onActivityCreated(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Listeners run after super.onDestroy, when the exit receiver is already unregistered and
        // the dialogs are dismissed.
        super.onDestroy();
        for (LifecycleListener listener : listeners) {
            listener.onActivityDestroyed(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (LifecycleListener listener : listeners) {
            listener.onActivityStarted(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (LifecycleListener listener : listeners) {
            listener.onActivityStopped(this);
        }
    }

    /**
     * No-op implementation, so callers override only the callbacks they need.
     */
    public static class LifecycleAdapter implements LifecycleListener {

        @Override
        public void onActivityCreated(LifecycleActivity activity) {
        }

        @Override
        public void onActivityStarted(LifecycleActivity activity) {
        }

        @Override
        public void onActivityStopped(LifecycleActivity activity) {
        }

        @Override
        public void onActivityDestroyed(LifecycleActivity activity) {
        }
    }

    /**
     * Listener for monitoring changes to a LifecycleActivity
     */
    public interface LifecycleListener {

        void onActivityCreated(LifecycleActivity activity);

        void onActivityStarted(LifecycleActivity activity);

        void onActivityStopped(LifecycleActivity activity);

        void onActivityDestroyed(LifecycleActivity activity);
    }
}
