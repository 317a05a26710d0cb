package com.valnorio.app.bt

import kotlinx.serialization.Serializable

/**
 * Serializable device entry; the name is optional
 */
@Serializable
data class DeviceInfo(
    val name: String? = null,
    val address: String
)
