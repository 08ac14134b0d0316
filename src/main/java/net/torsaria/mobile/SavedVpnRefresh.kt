/*
 * Refreshes the saved manager record in manager.json, which allows a VPN start outside the app, in
 * two phases. capture reads the record under TorsaRiaVpnService.lifecycleGate and checks it
 * against the widget's current target. It then builds a plan holding the record, its SHA-256
 * digest and the service's operationRevision, loads the snapshot outside the lock and adds runtime
 * digests for each selection. commit later rereads the record under the same lock and writes the
 * new activation only if the revision, digest and target still match the plan. A mismatch found
 * along the way disarms the record instead of refreshing it.
 */
package net.torsaria.mobile

import android.content.Context
import org.json.JSONObject

object SavedVpnRefresh {
    fun capture(context: Context): JSONObject? = synchronized(TorsaRiaVpnService.lifecycleGate) {
        val manager = manager(context) ?: return null
        // With no resolvable target, the record is disarmed so it can no longer be used for a
        // system start; disarm returns Unit, which is mapped to null here.
        val target = target(context, manager) ?: return disarm(context, manager).let { null }
        // A paused record is left untouched, neither disarmed nor refreshed.
        if (paused(manager)) return null
        // The digest of the record's string form lets later steps detect any rewrite of
        // manager.json after this point, even one that keeps the same operationRevision.
        JSONObject().put("activation", manager)
            .put("managerDigest", sha256(manager.toString().toByteArray(Charsets.UTF_8)))
            .put("operationRevision", TorsaRiaVpnService.operationRevision.get())
            .put("runtimeSettingsMatch", NativeActions.runtimeSettingsMatch(context, manager))
            .put("targetId", target)
    }?.let { plan ->
        val store = PrivateStore(context)
        // The snapshot is loaded outside the lock, so every write after this point must first
        // recheck the record.
        val snapshot = store.loadSnapshot(plan.getJSONObject("activation"))
        val binding = snapshot.stringOrNull("network_auto_binding")
        val selection = snapshot.getJSONObject("selection")
        // The snapshot's identity is its network-auto binding when there is one, otherwise the
        // SHA-256 of its selection key; this is the same form that is compared against widget
        // target ids.
        val exact = binding ?: sha256(selection.getString("key").toByteArray(Charsets.UTF_8))
        if (exact != plan.getString("targetId")) {
            synchronized(TorsaRiaVpnService.lifecycleGate) {
                val latest = manager(context)
                // The record is disarmed only if neither operationRevision nor its digest changed
                // since the plan, so a record that another operation rewrote meanwhile is left as
                // it is.
                if (latest != null &&
                    TorsaRiaVpnService.operationRevision.get() == plan.getLong("operationRevision") &&
                    sha256(latest.toString().toByteArray(Charsets.UTF_8)) == plan.getString("managerDigest")
                ) {
                    disarm(context, latest)
                }
            }
            // A mismatch returns null whether or not the disarm took place.
            return null
        }
        val entries = JSONObject()
        // Each network-auto group adds one entry keyed by its selection key; a duplicate key
        // overwrites the earlier one, so the last group wins.
        NetworkAutoPolicy.groups(snapshot).forEach { group ->
            captureAdd(entries, group.getJSONObject("selection"))
        }
        // org.json's put with a null value removes the key, so networkAutoBinding is absent from
        // the plan for a pinned selection.
        plan.put("entries", entries)
            .put("requestedEngine", snapshot.getString("requested_engine"))
            .put("networkAutoBinding", binding)
    }

    private fun captureAdd(target: JSONObject, source: JSONObject) {
        val key = source.getString("key")
        // A selection without runtime_digest_v1 maps to an empty string instead of being skipped,
        // so every group key appears in the entries.
        target.put(key, source.stringOrNull("runtime_digest_v1") ?: "")
    }

    /**
     * args must carry the activation to write and an expected object holding the plan's
     * operationRevision, managerDigest and targetId; the method returns false without writing when
     * any of these no longer matches.
     */
    fun commit(context: Context, args: JSONObject): Boolean {
        val store = PrivateStore(context)
        val snapshot = store.loadSnapshot(args.getJSONObject("activation"))
        val expected = args.getJSONObject("expected")
        val binding = snapshot.stringOrNull("network_auto_binding")
        // The identity is recomputed from the new activation's snapshot, so a snapshot bound to a
        // different target cannot be committed.
        val exact = binding ?: sha256(
            snapshot.getJSONObject("selection").getString("key").toByteArray(Charsets.UTF_8),
        )
        val committed = synchronized(TorsaRiaVpnService.lifecycleGate) {
            val current = manager(context)
            val digest = current?.let { sha256(it.toString().toByteArray(Charsets.UTF_8)) }
            // capture's conditions are repeated under the lock, because the record, the revision
            // or the widget target may have changed between capture and commit.
            if (current == null ||
                paused(current) ||
                TorsaRiaVpnService.operationRevision.get() != expected.getLong("operationRevision") ||
                digest != expected.getString("managerDigest") ||
                target(context, current) != expected.getString("targetId") ||
                exact != expected.getString("targetId")
            ) return@synchronized false
            val activation = args.getJSONObject("activation")
            // settings may be null; the two runtime fields are then written as JSON null instead
            // of being removed.
            val settings = store.snapshotPreparation(activation)
            // The current record object is updated in place and keeps the fields not set here.
            // subscriptionRefreshActive holds the running activation's generation, path and hash
            // only while the service reports connected; otherwise the null removes the key, and
            // followsActive then returns false.
            current.put("generation", activation.getLong("generation"))
                .put("relativePath", activation.getString("relativePath"))
                .put("sha256", activation.getString("sha256"))
                .put("runtimeSettingsBinding", settings?.stringOrNull("settingsBinding") ?: JSONObject.NULL)
                .put("runtimeGeoDirectory", settings?.stringOrNull("geoDirectory") ?: JSONObject.NULL)
                .put("networkAutoBinding", binding)
                .put("systemStartAllowed", true)
                .put(
                    "subscriptionRefreshActive",
                    TorsaRiaVpnService.activation
                        ?.takeIf { TorsaRiaVpnService.status(context).optString("status") == "connected" }
                        ?.let { active ->
                            JSONObject().put("generation", active.getLong("generation"))
                                .put("relativePath", active.getString("relativePath"))
                                .put("sha256", active.getString("sha256"))
                        },
                )
            store.jsonWriteVerified("manager.json", current)
            true
        }
        // The network policy and system actions are refreshed only after a successful write,
        // outside the lock; instance is null-checked because the service may not be running.
        if (committed) {
            TorsaRiaVpnService.instance?.refreshNetworkPolicy()
            SystemActions.refresh(context)
        }
        return committed
    }

    /**
     * Example: a marker of generation 7, relativePath p and sha256 h matches an active 7, p, h. If
     * either side lacks generation, the defaults -1 and -2 differ, so two missing values never
     * match.
     */
    fun followsActive(saved: JSONObject, active: JSONObject): Boolean =
        saved.optJSONObject("subscriptionRefreshActive")?.let { marker ->
            marker.optLong("generation", -1) == active.optLong("generation", -2) &&
                marker.stringOrNull("relativePath") != null &&
                marker.stringOrNull("relativePath") == active.stringOrNull("relativePath") &&
                marker.stringOrNull("sha256") != null &&
                marker.stringOrNull("sha256") == active.stringOrNull("sha256")
        } == true

    /**
     * Clears armed and systemStartAllowed on the given object and persists it. If the write
     * throws, manager.json is deleted before the error is rethrown, so no earlier armed copy stays
     * on disk.
     */
    internal fun disarm(context: Context, activation: JSONObject) {
        val store = PrivateStore(context)
        activation.put("armed", false).put("systemStartAllowed", false)
        try {
            store.jsonWriteVerified("manager.json", activation)
        } catch (error: Exception) {
            store.delete("manager.json")
            throw error
        }
    }

    private fun manager(context: Context): JSONObject? {
        val status = TorsaRiaVpnService.status(context).optString("status")
        // Any status other than connected or disconnected returns null, so capture and commit do
        // nothing while a connection is changing.
        if (status !in listOf("connected", "disconnected")) return null
        return PrivateStore(context).json("manager.json")
    }

    /**
     * manualPause counts by its presence alone, even when its value is false; the other two flags
     * must be true.
     */
    private fun paused(activation: JSONObject): Boolean =
        activation.has("manualPause") || activation.optBoolean("sleepPaused") || activation.optBoolean("coldStartOnly")

    /**
     * Returns the id the widget would start, or null. In network-auto mode this is the widget's
     * binding, valid only when it equals the record's binding. In pinned mode the record must have
     * no binding, the selected id must head recents, and its catalog entry must be runnable.
     */
    private fun target(context: Context, activation: JSONObject): String? {
        val actions = WidgetState.actions(context)
        if (!actions.optBoolean("authenticated")) return null
        if (actions.optBoolean("networkAuto")) {
            val selected = actions.stringOrNull("networkAutoBinding") ?: return null
            return selected.takeIf {
                WidgetState.validId(it) && it == activation.stringOrNull("networkAutoBinding")
            }
        }
        if (activation.stringOrNull("networkAutoBinding") != null) return null
        val selected = actions.stringOrNull("selectedId") ?: return null
        if (actions.optJSONArray("recents")?.optString(0) != selected) return null
        return WidgetState.catalog(actions)
            .firstOrNull { it.id == selected && it.runnable }
            ?.id
    }
}
