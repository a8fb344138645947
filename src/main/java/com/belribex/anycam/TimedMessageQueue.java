/*
 * Holds at most one current and one next TimedMessage, each tied weakly to a TimeoutCallback
 * owner. Their timeouts are posted as delayed messages on a main-looper Handler, and the
 * TimedMessage serves both as the message object and as the removal token. Public methods take the
 * lock, match the caller by identity against current or next, then cancel, reschedule, pause or
 * resume. dismiss moves next into current and drops it if its owner has been garbage collected.
 */
package com.belribex.anycam;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

// Schedules timeouts for the current and the next queued owner on the main looper.

final class TimedMessageQueue {

    private static TimedMessageQueue instance = null;
    private final Object              lock     = new Object();
    /**
     * Only messages with what 0 are handled here, and their obj must be a TimedMessage; any other
     * message returns false so the Handler processes it in its default way.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override public final boolean handleMessage(Message message) {
            if (message.what != 0) {
                return false;
            }
            handleTimeout((TimedMessage) message.obj);
            return true;
        }
    });

    private TimedMessage currentMessage;
    private TimedMessage nextMessage;

    static TimedMessageQueue getInstance() {
        if (instance == null) {
            instance = new TimedMessageQueue();
        }
        return instance;
    }

    private TimedMessageQueue() {
    }

    public final void show(TimeoutCallback callback) {
        synchronized (lock) {
            // Removes the pending timeout of the caller's message, whether it is current or next;
            // a callback that matches neither does nothing.
            if (isCurrentOwner(callback)) {
                cancelTimeout(currentMessage);
            } else if (isNext(callback)) {
                cancelTimeout(nextMessage);
            }
        }
    }

    public final void dismiss(TimeoutCallback callback) {
        synchronized (lock) {
            // Only the current owner can dismiss; after that, a queued next message takes its
            // place.
            if (isCurrentOwner(callback)) {
                currentMessage = null;
                if (nextMessage != null) {
                    showNext();
                }
            }
        }
    }

    public final void restartTimeout(TimeoutCallback callback) {
        synchronized (lock) {
            if (isCurrentOwner(callback)) {
                // scheduleTimeout removes any pending timeout first, so a restart never leaves two
                // pending.
                scheduleTimeout(currentMessage);
            }
        }
    }

    public final void pauseTimeout(TimeoutCallback callback) {
        synchronized (lock) {
            if (isCurrentOwner(callback) && !currentMessage.paused) {
                currentMessage.paused = true;
                // Removing by token clears exactly this message's timeout, because scheduleTimeout
                // posts with obj set to the message.
                handler.removeCallbacksAndMessages(currentMessage);
            }
        }
    }

    public final void resumeTimeout(TimeoutCallback callback) {
        synchronized (lock) {
            // Checking paused first means a second resume does not reschedule.
            if (isCurrentOwner(callback) && currentMessage.paused) {
                currentMessage.paused = false;
                scheduleTimeout(currentMessage);
            }
        }
    }

    public final boolean isCurrent(TimeoutCallback callback) {
        synchronized (lock) {
            // True for the queued next owner as well as the current one.
            return isCurrentOwner(callback) || isNext(callback);
        }
    }

    private void showNext() {
        if (nextMessage != null) {
            currentMessage = nextMessage;
            nextMessage = null;
            TimeoutCallback callback = currentMessage.ownerRef.get();
            // The owner was garbage collected, so both slots end up empty; promotion itself never
            // schedules a timeout.
            if (callback == null) {
                currentMessage = null;
            }
        }
    }

    private boolean cancelTimeout(TimedMessage message) {
        // Removal happens only while the owner is still reachable; the return value tells whether
        // it did, and the callers shown ignore it.
        if (message.ownerRef.get() != null) {
            handler.removeCallbacksAndMessages(message);
            return true;
        }
        return false;
    }

    private boolean isCurrentOwner(TimeoutCallback callback) {
        if (currentMessage == null || !currentMessage.isOwnedBy(callback)) {
            return false;
        }
        return true;
    }

    private boolean isNext(TimeoutCallback callback) {
        return nextMessage != null && nextMessage.isOwnedBy(callback);
    }

    private void scheduleTimeout(TimedMessage message) {
        // Duration codes: -2 means no timeout, -1 means 1500 ms, a positive value is used as
        // milliseconds, and anything else (0 or below -2) gives 2750 ms.
        if (message.duration == -2) {
            // Do nothing - no timeout
            return;
        }
        int delay = 2750;
        if (message.duration > 0) {
            delay = message.duration;
        } else if (message.duration == -1) {
            delay = 1500;
        }
        handler.removeCallbacksAndMessages(message);
        handler.sendMessageDelayed(Message.obtain(handler, 0, message), (long) delay);
    }

    /**
     * Runs on the main thread when a delay expires; a message that is no longer current or next is
     * ignored.
     */
    final void handleTimeout(TimedMessage message) {
        synchronized (lock) {
            if (currentMessage == message || nextMessage == message) {
                cancelTimeout(message);
            }
        }
    }

    interface TimeoutCallback {
    }

    static final class TimedMessage {
        int duration;
        boolean paused;
        WeakReference<TimeoutCallback> ownerRef;

        final boolean isOwnedBy(TimeoutCallback callback) {
            // Identity comparison: a null callback, or an owner that has been garbage collected,
            // never matches.
            return callback != null && this.ownerRef.get() == callback;
        }
    }
}
