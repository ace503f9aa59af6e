package com.eldetro.player.domain.model

import org.json.JSONObject

data class Channel(
    val name: String,
    val category: String,
    val streamUrl: String,
    val logoUrl: String? = null,
    val tvgId: String = "",
    val hasArchive: Boolean = false,
    val catchupSource: String? = null,
    val catchupDays: Int = 0,
    val catchupType: String? = null,
    val isVod: Boolean = false
) {
    /**
     * Null optional fields are left out instead of written, so fromJson can treat a missing key as
     * null.
     */
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("name", name)
            put("category", category)
            put("streamUrl", streamUrl)
            if (logoUrl != null) put("logoUrl", logoUrl)
            put("tvgId", tvgId)
            put("hasArchive", hasArchive)
            if (catchupSource != null) put("catchupSource", catchupSource)
            put("catchupDays", catchupDays)
            if (catchupType != null) put("catchupType", catchupType)
            put("isVod", isVod)
        }
    }

    companion object {
        /**
         * Returns null when the JSON is malformed or name, category or streamUrl is missing,
         * instead of throwing.
         */
        fun fromJson(jsonStr: String): Channel? {
            return try {
                val obj = JSONObject(jsonStr)
                Channel(
                    name = obj.getString("name"),
                    category = obj.getString("category"),
                    streamUrl = obj.getString("streamUrl"),
                    logoUrl = obj.optString("logoUrl", "null").let { if (it == "null") null else it },
                    tvgId = obj.optString("tvgId", ""),
                    hasArchive = obj.optBoolean("hasArchive", false),
                    catchupSource = obj.optString("catchupSource", "null").let { if (it == "null") null else it },
                    catchupDays = obj.optInt("catchupDays", 0),
                    catchupType = obj.optString("catchupType", "null").let { if (it == "null") null else it },
                    isVod = obj.optBoolean("isVod", false)
                )
            } catch (e: Exception) {
                null
            }
        }
    }
}
