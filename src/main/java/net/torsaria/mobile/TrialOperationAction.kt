/*
 * A callable action that saves a chosen runtime setup to the controller's store. It sets the
 * runtime transport, location, server and variant id on state, marks account_runtime_settled
 * false, and writes the result.
 */
package net.torsaria.mobile

import org.json.JSONObject

internal class TrialOperationAction(
    private val state: JSONObject,
    private val transport: JSONObject,
    private val location: Long,
    private val server: Long,
    private val plan: JSONObject,
    private val controller: DynamicConfigController,
) : () -> Unit {
    override fun invoke() {
        // put changes state in place, so the caller's object changes too. A plan without an id
        // stores JSONObject.NULL, because putting null would remove the key.
        DynamicConfigController.write(
            controller.store,

            state.put(
                "runtime_transport",
                DynamicConfigController.copy(
                    transport,
                ),
            ).put(
                "runtime_location",
                location,
            ).put(
                "runtime_server",
                server,
            ).put(
                "runtime_variant_id",
                plan.opt("id") ?: JSONObject.NULL,
            ).put(
                "account_runtime_settled",
                false,
            ),
        )
    }
}
