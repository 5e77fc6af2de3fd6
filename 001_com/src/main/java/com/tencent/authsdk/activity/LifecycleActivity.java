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
     * subclass onCreate after super.onCreate never gets onCreate2.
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
            listener.onCreate2(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Listeners run after super.onDestroy, when the exit receiver is already unregistered and
        // the dialogs are dismissed.
        super.onDestroy();
        for (LifecycleListener listener : listeners) {
            listener.onDestroy2(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (LifecycleListener listener : listeners) {
            listener.onStart2(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (LifecycleListener listener : listeners) {
            listener.onStop2(this);
        }
    }

    /**
     * No-op implementation, so callers override only the callbacks they need.
     */
    public static class LifecycleAdapter implements LifecycleListener {

        @Override
        public void onCreate2(LifecycleActivity activity) {
        }

        @Override
        public void onStart2(LifecycleActivity activity) {
        }

        @Override
        public void onStop2(LifecycleActivity activity) {
        }

        @Override
        public void onDestroy2(LifecycleActivity activity) {
        }
    }

    /**
     * Listener for monitoring changes to a LifecycleActivity
     */
    public interface LifecycleListener {

        void onCreate2(LifecycleActivity activity);

        void onStart2(LifecycleActivity activity);

        void onStop2(LifecycleActivity activity);

        void onDestroy2(LifecycleActivity activity);
    }
}
