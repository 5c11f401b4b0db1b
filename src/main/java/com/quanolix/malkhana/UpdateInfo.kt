/*
 * Update details: version, code, APK URL, release notes, mandatory flag.
 */
package com.quanolix.malkhana

data class UpdateInfo(
    val version: String,
    val versionCode: Int,
    val apkUrl: String,
    val mandatory: Boolean,
    val releaseDate: String,
    val releaseNotes: String
)
