/*
 * Carries an update's version, APK address, force flag and the text shown for it.
 */
package com.eldetro.player.utils

data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val forceUpdate: Boolean,
    val title: String,
    val message: String,
    val changelog: List<String>
)
