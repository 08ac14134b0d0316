/*
 * Runs one of twenty-two jobs chosen by kind, and target and argument hold the objects that branch
 * casts and uses. Kinds 0 to 7 forward wear events to a WearCallbacks listener. Kinds 8 to 11
 * handle activity callbacks, activity recreation and swipe-dismiss polling. Kind 12 drains a queue
 * entry in batches. Kinds 13 to 15 deliver a typeface, a consumer value and fragment state. Kinds
 * 16 to 18 drive sign-in and authentication. Kinds 19 and above update a PendingTask's holder
 * while holding its lock. The four-argument constructor takes argument before target, the reverse
 * of the three-argument int constructor.
 */
package app.dispatch;

import JsonBuilder.CapabilityEvent;
import JsonBuilder.DataClassHelper;
import JsonBuilder.EntityUpdateEvent;
import JsonBuilder.MessageEvent;
import JsonBuilder.NodeMigrationEvent;
import JsonBuilder.NotificationEvent;
import JsonBuilder.PendingCallback;

import android.app.Application;
import android.graphics.Typeface;
import android.os.IBinder;
import android.os.IInterface;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.W_2;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.material.behavior.SwipeDismissBehavior;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import api.ClientKey;
import api.ClientMap;
import api.ClientRecord;
import api.CountdownHolder;
import api.SignInCallbacks;
import async.Consumer;
import auth.AuthCallbackImpl;
import auth.AuthHelper;
import auth.AuthHost;
import auth.AuthResult;
import clients.ClientBroker;
import common.ConnectionResult;
import compat.ActivityCallbacks;
import compat.ActivityRecreator;
import dispatcher.QueueScheduler;
import dispatcher.TaskLogger;
import fonts.FontCallback;
import internal.AccountAccessResponse;
import internal.AccountAccessor;
import internal.AccountAccessorProxy;
import internal.AccountConstants;
import internal.Checks;
import logging.LogTags;
import queues.QueueEntry;
import responses.SignInResponse;
import signin.SignInHelper;
import tasks.PendingTask;
import tasks.TaskQueue;
import tasks.WearReply2;
import util.ResultWrapper;
import widget.DragHelper;

public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object target;
    /**
     * Not final because kind 12 swaps in each task it polls from the queue.
     */
    public Object argument;

    public TaskRunnable(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    /**
     * Kind 15: the list and operation are stored; run applies the operation's state only if the
     * operation is still in the list.
     */
    public TaskRunnable(androidx.fragment.app.i controller, ArrayList arrayList, W_2 operation) {
        this.kind = 15;
        this.argument = arrayList;
        this.target = operation;
    }

    /**
     * Kind 11: run keeps reposting itself on the view while the behaviour's drag helper reports a
     * drag.
     */
    public TaskRunnable(SwipeDismissBehavior swipeDismissBehavior, View view, boolean z) {
        this.kind = 11;
        this.target = swipeDismissBehavior;
        this.argument = view;
    }

    /**
     * Argument comes first here, unlike the int-first constructor, so callers must pass values in
     * this order.
     */
    public TaskRunnable(Object argument, Object target, int kind, boolean flag) {
        this.kind = kind;
        this.argument = argument;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                WearCallbacks wearCallbacks = (WearCallbacks) this.target;
                wearCallbacks.listener.onConnectedNodes((List) this.argument);
                return;
            case 1:
                ((WearCallbacks) this.target).listener.onCapabilityChanged((CapabilityEvent) this.argument);
                return;
            case 2:
                ((WearCallbacks) this.target).listener.onNotificationReceived((NotificationEvent) this.argument);
                return;
            case 3:
                ((WearCallbacks) this.target).listener.onEntityUpdate((EntityUpdateEvent) this.argument);
                return;
            case 4:
                PendingCallback pendingCallback = (PendingCallback) this.argument;
                WearCallbacks dispatchCallbacks = (WearCallbacks) this.target;
                pendingCallback.deliverTo(dispatchCallbacks.listener);
                // The same pending callback is delivered twice: first to the listener, then to the
                // channel callback that WearListenerService derives from it.
                pendingCallback.deliverTo(WearListenerService.channelCallbackOf(dispatchCallbacks.listener));
                return;
            case 5:
                final WearCallbacks migrationCallbacks = (WearCallbacks) this.target;
                final NodeMigrationEvent nodeMigrationEvent = (NodeMigrationEvent) this.argument;
                // The channel is wrapped so that it is closed whether onNodeMigrated returns or
                // throws.
                final ChannelCloser channelCloser = new ChannelCloser(nodeMigrationEvent.channel);
                try {
                    migrationCallbacks.listener.onNodeMigrated(nodeMigrationEvent.nodeId, channelCloser);
                } catch (Throwable failure) {
                    // On failure the channel is still closed; a failure during close is attached
                    // to the original error as suppressed, and the original error is rethrown.
                    try {
                        channelCloser.close();
                    } catch (Throwable closeFailure) {
                        // Attach the close failure to the original one via reflection
                        try {
                            Object[] suppressedArgs = {closeFailure};
                            Class<?>[] parameterTypes = {Throwable.class};
                            // addSuppressed is looked up by reflection; if that lookup or call
                            // fails, the close failure is dropped.
                            Throwable.class.getDeclaredMethod("addSuppressed", parameterTypes).invoke(failure, suppressedArgs);
                        } catch (Exception ignored) {
                        }
                    }
                    throw failure;
                }
                channelCloser.close();
                return;
            case 6:
                // The data holder is wrapped, and the finally block releases it even if
                // onDataChanged throws.
                ActionRunnable actionRunnable = new ActionRunnable((DataHolder) this.argument);
                try {
                    ((WearCallbacks) this.target).listener.onDataChanged(actionRunnable);
                    return;
                } finally {
                    actionRunnable.release();
                }
            case 7:
                ((WearCallbacks) this.target).listener.onMessageReceived((MessageEvent) this.argument);
                return;
            case 8:
                ((ActivityCallbacks) this.argument).value = this.target;
                return;
            case 9:
                ((Application) this.argument).unregisterActivityLifecycleCallbacks((ActivityCallbacks) this.target);
                return;
            case 10:
                Object thread = this.argument;
                Object token = this.target;
                try {
                    // The variant that takes a reason string is used when it was found; otherwise
                    // the two-argument performStop is called.
                    Method method = ActivityRecreator.performStopWithReason;
                    if (method != null) {
                        method.invoke(thread, token, Boolean.FALSE, "AppCompat recreation");
                    } else {
                        ActivityRecreator.performStop.invoke(thread, token, Boolean.FALSE);
                    }
                    return;
                } catch (RuntimeException e) {
                    // Only a plain RuntimeException whose message starts with "Unable to stop" is
                    // rethrown; subclasses and other messages are dropped, and other throwables
                    // are logged.
                    if (e.getClass() == RuntimeException.class && e.getMessage() != null && e.getMessage().startsWith("Unable to stop")) {
                        throw e;
                    }
                    return;
                } catch (Throwable error) {
                    Log.e("ActivityRecreator", "Exception while invoking performStopActivity", error);
                    return;
                }
            case 11:
                DragHelper dragHelper = ((SwipeDismissBehavior) this.target).a;
                // While a drag is in progress the runnable reposts itself for the next animation
                // frame, polling until the drag ends.
                if (dragHelper != null && dragHelper.isDragging()) {
                    ((View) this.argument).postOnAnimation(this);
                    return;
                }
                return;
            case 12:
                QueueEntry queueEntry = (QueueEntry) this.target;
                QueueScheduler queueScheduler = queueEntry.queue;
                int i = 0;
                while (true) {
                    // A failing task is logged, and the loop goes on to the next queued task.
                    try {
                        ((Runnable) this.argument).run();
                    } catch (Throwable error) {
                        TaskLogger.logError(LogTags.TAG, error);
                    }
                    Runnable poll = queueEntry.poll();
                    if (poll != null) {
                        this.argument = poll;
                        i++;
                        // After 16 tasks, hand the thread back if the scheduler asks for it
                        if (i >= 16) {
                            if (queueScheduler.shouldYield(queueEntry)) {
                                queueScheduler.reschedule(queueEntry, this);
                                return;
                            }
                        }
                    } else {
                        return;
                    }
                }
            case 13:
                ResultWrapper resultWrapper = (ResultWrapper) this.argument;
                Typeface typeface = (Typeface) this.target;
                FontCallback fontCallback = (FontCallback) resultWrapper.callback;
                // With no callback the typeface is dropped.
                if (fontCallback != null) {
                    fontCallback.onTypefaceRetrieved(typeface);
                    return;
                }
                return;
            case 14:
                ((Consumer) this.argument).accept(this.target);
                return;
            case 15:
                ArrayList arrayList = (ArrayList) this.argument;
                W_2 operation = (W_2) this.target;
                // The list check means the state is applied at most once per operation, even if
                // this runnable runs again.
                if (arrayList.contains(operation)) {
                    arrayList.remove(operation);
                    DataClassHelper.applyState(operation.c.N, operation.a_2);
                    return;
                }
                return;
            case 16:
                final ClientBroker client = (ClientBroker) ((SignInHelper) this.target).client;
                ClientRecord clientRecord = (ClientRecord) ((ClientMap) ((SignInHelper) this.target).clientMap).entries.get((ClientKey) ((SignInHelper) this.target).key);
                // With no client record for the key, the result is dropped.
                if (clientRecord == null) {
                    return;
                }
                // A zero code marks the helper as connected before the connection attempt.
                if (((ConnectionResult) this.argument).code == 0) {
                    ((SignInHelper) this.target).connected = true;
                    // When the client is ready, it connects only if an accessor was already
                    // stored, which kind 17 does on sign-in success.
                    if (client.isReady()) {
                        SignInHelper signInHelper = (SignInHelper) this.target;
                        AccountAccessor accountAccessor;
                        if (signInHelper.connected && (accountAccessor = (AccountAccessor) signInHelper.accountAccessor) != null) {
                            client.connectRemote(accountAccessor, (Set) signInHelper.scopes);
                            return;
                        }
                        return;
                    }
                    try {
                        // A client that is not ready connects with no accessor and its own
                        // required scopes; a SecurityException is reported to the record as result
                        // code 10.
                        client.connectRemote(null, client.requiredScopes());
                        return;
                    } catch (SecurityException e) {
                        Log.e("GoogleApiManager", "Failed to get service from broker. ", e);
                        client.failConnect("Failed to get service from broker.");
                        clientRecord.onResult(new ConnectionResult(10), null);
                        return;
                    }
                }
                // A nonzero code is passed unchanged to the client record.
                clientRecord.onResult((ConnectionResult) this.argument, null);
                return;
            case 17:
                SignInCallbacks signInCallbacks = (SignInCallbacks) this.target;
                SignInResponse signInResponse = (SignInResponse) this.argument;
                ConnectionResult connectionResult = signInResponse.status;
                if (connectionResult.code == 0) {
                    AccountAccessResponse accountAccessResponse = signInResponse.accountResponse;
                    Checks.requireNonNull(accountAccessResponse);
                    ConnectionResult resolveResult = accountAccessResponse.connectionResult;
                    // A sign-in that succeeded with a nonzero resolve code fails the helper with
                    // that code, and then finishes and returns.
                    if (resolveResult.code != 0) {
                        String valueOf = String.valueOf(resolveResult);
                        Log.wtf("SignInCoordinator", "Sign-in succeeded with resolve account failure: ".concat(valueOf), new Exception());
                        signInCallbacks.helper.fail(resolveResult);
                        signInCallbacks.finisher.finish();
                        return;
                    } else {
                        SignInHelper helper = signInCallbacks.helper;
                        IBinder iBinder = accountAccessResponse.accountBinder;
                        AccountAccessor accessor;
                        if (iBinder == null) {
                            accessor = null;
                        } else {
                            int flags = AccountConstants.FLAGS;
                            // An in-process binder yields its local accessor directly; otherwise
                            // calls go through a proxy over the binder.
                            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.IAccountAccessor");
                            accessor = queryLocalInterface instanceof AccountAccessor ? (AccountAccessor) queryLocalInterface : new AccountAccessorProxy(iBinder);
                        }
                        Set set = signInCallbacks.scopes;
                        // Accessor and scopes are stored so that a later kind 16 can connect with
                        // them; the connection is made now only if the helper is already
                        // connected.
                        if (accessor != null && set != null) {
                            helper.accountAccessor = accessor;
                            helper.scopes = set;
                            if (helper.connected) {
                                ((ClientBroker) helper.client).connectRemote(accessor, set);
                            }
                        } else {
                            Log.wtf("GoogleApiManager", "Received null response from onSignInSuccess", new Exception());
                            // A missing accessor or missing scopes fails the helper with result
                            // code 4.
                            helper.fail(new ConnectionResult(4));
                        }
                    }
                } else {
                    signInCallbacks.helper.fail(connectionResult);
                }
                // Reached after success, a missing accessor, or a failed status; the
                // resolve-failure path finishes on its own.
                signInCallbacks.finisher.finish();
                return;
            case 18:
                AuthHelper authHelper = ((AuthHost) this.target).authHelper;
                // The callback is created on first use, so onAuthenticationSucceeded always has a
                // receiver.
                if (authHelper.callback == null) {
                    authHelper.callback = new AuthCallbackImpl();
                }
                authHelper.callback.onAuthenticationSucceeded((AuthResult) this.argument);
                return;
            case 19:
                // The reply is queued while holding the PendingTask lock, so it does not race
                // other updates to the same task.
                synchronized (((PendingTask) this.target).lock) {
                    ((TaskQueue) ((PendingTask) this.target).target).enqueue((WearReply2) this.argument);
                }
                return;
            case 20:
                synchronized (((PendingTask) this.target).lock) {
                    CountdownHolder countdownHolder = (CountdownHolder) ((PendingTask) this.target).target;
                    // The result is checked to be non-null before the latch is counted down.
                    Object result = ((WearReply2) this.argument).getResult();
                    Checks.requireNonNull(result);
                    ((CountDownLatch) countdownHolder.latch).countDown();
                }
                return;
            // The default branch covers kind 21 and any other unlisted kind: it reads the
            // exception and counts the latch down.
            default:
                synchronized (((PendingTask) this.target).lock) {
                    CountdownHolder failureHolder = (CountdownHolder) ((PendingTask) this.target).target;
                    ((WearReply2) this.argument).getException();
                    ((CountDownLatch) failureHolder.latch).countDown();
                }
                return;
        }
    }
}
