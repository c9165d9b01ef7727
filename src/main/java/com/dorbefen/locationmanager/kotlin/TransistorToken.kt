/*
 * Converts the token to and from the JSON object that the config editor keeps as its
 * authorization.
 */
package com.dorbefen.locationmanager.kotlin

import org.json.JSONObject

/** The authorization token that HTTP sync sends as a Bearer header. expires: epoch ms, -1 unknown. */
data class TransistorToken(
    val accessToken: String,
    val refreshToken: String = "",
    val expires: Long = -1
) {
    fun toJson(): JSONObject = JSONObject()
        .put("accessToken", accessToken)
        .put("refreshToken", refreshToken)
        .put("expires", expires)

    companion object {
        // accessToken is required, and getString throws JSONException when it is absent; a missing
        // refreshToken reads as empty and a missing expires as -1, the same as the defaults.
        fun fromJson(json: JSONObject) =
            TransistorToken(json.getString("accessToken"), json.optString("refreshToken"), json.optLong("expires", -1))
    }
}
