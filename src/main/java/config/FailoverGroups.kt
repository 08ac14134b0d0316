package config

import org.json.JSONObject

object FailoverGroups {
    // A failover chain starts with the snapshot itself: network_auto and dynamic_config groups
    // are never combined with failover (NetworkAutoPolicy.validateFailover).
    fun primaryGroups(config: JSONObject): List<JSONObject> = listOf(config)
}
