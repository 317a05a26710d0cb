/*
 * Picks the server address; current always returns remote, so isLocal is always false.
 */
package com.valnorio.app

/**
 * 服务端地址配置。
 */
object Demo {

    const val remote: String = "https://printer-service.example"
    const val local: String = "http://localhost:3000"

    val isLocal: Boolean
        get() = current == local

    val current: String
        get() = remote
}
