// Stands in for the Fenlario web framework (dev.fenlario.core), which no registry serves.
package dev.fenlario.core.bridge

import dev.fenlario.core.config.Fenlario

/** A native component that the page reaches by [name] through the bridge. */
abstract class BridgeComponent<D>(
    val name: String,
    private val delegate: BridgeDelegate<D>,
) {
    private val lastMessages = mutableMapOf<String, Message>()

    abstract fun onReceive(message: Message)

    open fun onStart() {}

    open fun onStop() {}

    internal fun didReceive(message: Message) {
        lastMessages[message.event] = message
        onReceive(message)
    }

    /** Answers the last message received under [event] with its own data. */
    fun replyTo(event: String): Boolean = reply(event) { it }

    /** Answers the last message received under [event] with [jsonData]. */
    fun replyTo(event: String, jsonData: String): Boolean = reply(event) { it.copy(jsonData = jsonData) }

    /** Answers the last message received under [event] with [data], encoded by the configured converter. */
    inline fun <reified T : Any> replyTo(event: String, data: T): Boolean =
        replyTo(event, encodeWithConfiguredConverter(data))

    private fun reply(event: String, answer: (Message) -> Message): Boolean {
        val message = lastMessages[event]
        if (message == null) {
            Fenlario.config.logger.warn("$name: no message received under $event to reply to")
            return false
        }
        return delegate.reply(answer(message))
    }
}
