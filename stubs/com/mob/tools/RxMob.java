/*
 * Stand-in for the tools library's small reactive helper: the work runs on the thread asked for
 * with subscribeOn, and the subscriber's calls arrive on the thread asked for with observeOn.
 */
package com.mob.tools;

import android.os.Handler;
import android.os.Looper;

public class RxMob {
    public enum Thread {
        IMMEDIATE, NEW_THREAD, UI_THREAD
    }

    public interface OnSubscribe {
        void call(Subscriber subscriber);
    }

    public abstract static class Subscriber {
        public void onStart() {
        }

        public void onNext(Object value) {
        }

        public void onCompleted() {
        }

        public void onError(Throwable t) {
        }
    }

    public static Subscribable create(OnSubscribe onSubscribe) {
        return new Subscribable(onSubscribe);
    }

    public static class Subscribable {
        private final OnSubscribe onSubscribe;
        private Thread subscribeThread = Thread.IMMEDIATE;
        private Thread observeThread = Thread.IMMEDIATE;

        Subscribable(OnSubscribe onSubscribe) {
            this.onSubscribe = onSubscribe;
        }

        public void subscribeOn(Thread thread) {
            subscribeThread = thread;
        }

        public void observeOn(Thread thread) {
            observeThread = thread;
        }

        public void subscribe(final Subscriber subscriber) {
            final Relay relay = new Relay(subscriber, observeThread == Thread.UI_THREAD);
            Runnable work = () -> {
                try {
                    onSubscribe.call(relay);
                } catch (Throwable t) {
                    relay.onError(t);
                }
            };
            if (subscribeThread == Thread.NEW_THREAD) {
                new java.lang.Thread(work).start();
            } else {
                work.run();
            }
        }
    }

    /** Hands each call on to the subscriber, through the main looper when asked. */
    private static class Relay extends Subscriber {
        private final Subscriber target;
        private final Handler handler;

        Relay(Subscriber target, boolean onUiThread) {
            this.target = target;
            handler = onUiThread ? new Handler(Looper.getMainLooper()) : null;
        }

        private void deliver(Runnable call) {
            if (handler == null) {
                call.run();
            } else {
                handler.post(call);
            }
        }

        public void onStart() {
            deliver(target::onStart);
        }

        public void onNext(Object value) {
            deliver(() -> target.onNext(value));
        }

        public void onCompleted() {
            deliver(target::onCompleted);
        }

        public void onError(Throwable t) {
            deliver(() -> target.onError(t));
        }
    }
}
