package net.torsaria.mobile

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object BlockedApps {
    // A reject rule holding only an action and a package_name list.
    fun isRule(value: Any?): Boolean {
        val rule = value as? JSONObject ?: return false
        // Any third key disqualifies the rule.
        return rule.length() == 2 && rule.optString("action") == "reject" &&
            rule.optJSONArray("package_name") != null
    }

    // Existing blocked-app rules first, then the prepended rules, then all other existing rules.
    @Throws(JSONException::class)
    fun rulesWith(prepended: JSONArray, existing: JSONArray): JSONArray = JSONArray().apply {
        // For example, existing [A blocked, X, B blocked] with prepended [P] gives [A, B, P, X].
        for (i in 0 until existing.length()) if (isRule(existing.opt(i))) put(existing[i])
        for (i in 0 until prepended.length()) put(prepended[i])
        for (i in 0 until existing.length()) if (!isRule(existing.opt(i))) put(existing[i])
    }
}
