package com.syrelor.velora.shared

import kotlinx.serialization.Serializable

/** Información de una versión del APK. */
@Serializable
data class AppRelease(
    val versionCode: Int,
    val versionName: String,
    val url: String,
    val sha256: String,
    val notes: String? = null,
)
