/*
 * Packages every input of one wear-bridge answer: the two futures, context, timeout, request,
 * tunnel, JSON body and a map of extras. WearBridge.runAnswerTask can then run them later in a
 * single call.
 */
package net.torsaria.mobile;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.torsaria.wear.protocol.WearRequest;

import org.json.JSONObject;

public final class WearBridgeTask implements Runnable {
    public final CompletableFuture resultFuture;
    public final CompletableFuture completion;
    public final Context context;
    /**
     * Kept in milliseconds and passed on unchanged.
     */
    public final long timeoutMillis;
    public final WearRequest request;
    public final WearBridge.Tunnel tunnel;
    public final JSONObject json;
    /**
     * Declared as Object but assigned only from the Map constructor argument, so the cast back to
     * Map in run cannot fail.
     */
    public final Object extras;

    public WearBridgeTask(CompletableFuture resultFuture, CompletableFuture completion, Context context, long timeoutMillis, WearRequest request, WearBridge.Tunnel tunnel, JSONObject json, Map extras) {
        this.resultFuture = resultFuture;
        this.completion = completion;
        this.context = context;
        this.timeoutMillis = timeoutMillis;
        this.request = request;
        this.tunnel = tunnel;
        this.json = json;
        this.extras = extras;
    }

    @Override
    public final void run() {
        WearBridge.runAnswerTask(this.resultFuture, this.completion, this.context, this.timeoutMillis, this.request, this.tunnel, this.json, (Map) this.extras);
    }
}
