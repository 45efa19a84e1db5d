/*
 * Registration ignores null and repeated listeners. notifyListener copies the list under the lock
 * and calls the listeners outside it, so a callback may register or unregister without deadlock
 * and without changing the loop.
 */
package cn.com.quadarix.startprint.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps registered listeners and hands data to each of them through a CallbackAdapter. With a
 * single-callback adapter a listener is called once and then dropped.
 */
public class RegisterListenerHelper<L, D> {

    public interface CallbackAdapter<L, D> {
        boolean isSingleCallback();

        void call(D data, L listener, int index, int count);
    }

    private final List<L> mListeners = new ArrayList<>();
    private final CallbackAdapter<L, D> mCallbackAdapter;

    public RegisterListenerHelper(CallbackAdapter<L, D> callbackAdapter) {
        mCallbackAdapter = callbackAdapter;
    }

    public synchronized void registerListener(L listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public synchronized void unregisterListener(L listener) {
        mListeners.remove(listener);
    }

    public void notifyListener(D data) {
        List<L> listeners;
        synchronized (this) {
            listeners = new ArrayList<>(mListeners);
            if (mCallbackAdapter.isSingleCallback()) {
                // Only the snapshot is removed, so a listener registered during these callbacks
                // stays for the next notify.
                mListeners.removeAll(listeners);
            }
        }
        for (int i = 0; i < listeners.size(); i++) {
            // index and count describe the snapshot: with three listeners, the calls get 0, 1 and
            // 2, each with count 3.
            mCallbackAdapter.call(data, listeners.get(i), i, listeners.size());
        }
    }
}
