/*
 * Runs one of three deferred jobs, chosen by the kind fixed in its constructor, using the three
 * untyped fields source, listener and helper. Kind 0 passes an incoming message to a wear
 * listener's request handler and routes the reply to a response callback. Kind 1 runs a callable
 * and posts its result to a consumer through a handler. Kind 2 sets up a view's layer for an
 * animation listener and then starts an animator. The no-argument constructor leaves all three
 * fields null, so a caller must assign them before run.
 */
package app.dispatch;

import JsonBuilder.MessageEvent;
import JsonBuilder.ResponseCallback;

import android.animation.ValueAnimator;
import android.os.Handler;
import android.view.View;

import async.CallableTask;
import async.Consumer;
import compat.AnimationListener;
import executors.TaskExecutor;
import tasks.PendingResultTask;
import tasks.PendingTask;
import tasks.WearReply2;
import tasks.WorkerPools;
import util.ResultWrapper;
import viewcompat.AnimationUtils;
import viewcompat.ViewCompatHelper;

public final class DeferredTask implements Runnable {
    /**
     * Selects the branch in run; each constructor fixes it, so the casts in run match the
     * constructor that was used.
     */
    public final int kind;
    public Object listener;
    public Object helper;
    public Object source;

    /**
     * Kind 1: source must be set to a CallableTask, listener to a Consumer and helper to a Handler
     * before run, or the casts fail.
     */
    public DeferredTask() {
        this.kind = 1;
    }

    public DeferredTask(WearCallbacks wearCallbacks, MessageEvent messageEvent, ResponseCallback responseCallback) {
        this.kind = 0;
        this.source = wearCallbacks;
        this.listener = messageEvent;
        this.helper = responseCallback;
    }

    public DeferredTask(View view, AnimationUtils animationUtils, AnimationListener animationListener, ValueAnimator valueAnimator) {
        this.kind = 2;
        this.source = view;
        this.listener = animationListener;
        this.helper = valueAnimator;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Object obj;
        switch (this.kind) {
            case 0:
                final WearCallbacks wearCallbacks = (WearCallbacks) this.source;
                MessageEvent messageEvent = (MessageEvent) this.listener;
                final ResponseCallback responseCallback = (ResponseCallback) this.helper;
                // The listener's handler returns the pending reply, or null when it gives no
                // answer.
                WearReply2 onRequest = wearCallbacks.listener.onRequest(messageEvent.nodeId, messageEvent.path, messageEvent.payload);
                if (onRequest == null) {
                    // A null reply is answered at once with a false, empty response.
                    WearCallbacks.respond(responseCallback, false, null);
                    return;
                } else {
                    // The callback is wrapped and registered as a listener on the reply, to run on
                    // the shared worker pool; flushListeners is called after the add so the newly
                    // added listener is processed.
                    ResultWrapper resultWrapper = new ResultWrapper(2, responseCallback);
                    PendingResultTask pendingResultTask = (PendingResultTask) onRequest;
                    TaskExecutor pool = WorkerPools.pool;
                    PendingTask pendingTask = new PendingTask(pool, resultWrapper);
                    pendingResultTask.listeners.add(pendingTask);
                    pendingResultTask.flushListeners();
                    return;
                }
            case 1:
                obj = null;
                // Any exception from the callable is swallowed, so the consumer then receives
                // null.
                try {
                    obj = ((CallableTask) this.source).call();
                } catch (Exception ignored) {
                }
                Consumer consumer = (Consumer) this.listener;
                ((Handler) this.helper).post(new TaskRunnable(consumer, obj, 14, false));
                return;
            default:
                // Default handles kind 2, and any kind other than 0 or 1.
                ViewCompatHelper.applyLayer((View) this.source, (AnimationListener) this.listener);
                ((ValueAnimator) this.helper).start();
                return;
        }
    }
}
