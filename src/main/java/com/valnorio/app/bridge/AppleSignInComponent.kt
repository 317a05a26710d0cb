package com.valnorio.app.bridge

import android.util.Log

import dev.fenlario.core.bridge.BridgeComponent
import dev.fenlario.core.bridge.BridgeDelegate
import dev.fenlario.core.bridge.Message
import dev.fenlario.navigation.destinations.FenlarioDestination

import kotlinx.serialization.Serializable

/**
 * apple-sign-in：Android 不支持 Apple 登录，直接回复提示信息。
 */
class AppleSignInComponent(
    name: String,
    private val delegate: BridgeDelegate<FenlarioDestination>,
) : BridgeComponent<FenlarioDestination>(name, delegate) {

    @Serializable
    private data class UserData(
        val success: Boolean,
        val cancelled: Boolean,
        val error: String,
    )

    /**
     * signIn replies with success = false and cancelled = false, and the notice is carried in
     * error. Other events get no reply and are only logged.
     */
    override fun onReceive(message: Message) {
        when (message.event) {
            "signIn" -> replyTo(
                "signIn",
                UserData(
                    success = false,
                    cancelled = false,
                    error = "Android 暂不支持 Apple 登录，请使用其他登录方式",
                ),
            )
            else -> Log.w(TAG, "Unknown event for message: $message")
        }
    }

    companion object {
        private const val TAG = "AppleSignInComponent"
    }
}
