package com.valnorio.app.bridge

import android.view.Menu
import android.view.MenuItem
import dev.fenlario.core.bridge.BridgeComponent
import dev.fenlario.core.bridge.BridgeDelegate
import dev.fenlario.core.bridge.Message
import dev.fenlario.navigation.destinations.FenlarioDestination
import kotlinx.serialization.Serializable

/**
 * RightButtonComponent - 原生能力组件
 *
 * 职责：
 * 当前页面设置一个右上角的按钮
 *
 *
 * 消息流（Web ⇄ Native）：
 * - receive("connect") → 在右上角设置一个按钮
 *
 * @see BridgeComponent Fenlario Native Bridge 组件基类
 */
class RightButtonComponent(
  name: String,
  private val delegate: BridgeDelegate<FenlarioDestination>
) : BridgeComponent<FenlarioDestination>(name, delegate) {

  private companion object {
    /**
     * Removing by this id on each message keeps a single button showing the latest title.
     */
    const val MENU_ITEM_ID = 726896 // 右边按钮 id
  }


  /**
   * Every event is handled the same way; data that fails to decode adds no button.
   */
  override fun onReceive(message: Message) {
    val data = message.data<MessageData>() ?: return
    addButton(data)
  }

  private fun addButton(data: MessageData) {
    val toolbar = delegate.destination.toolbarForNavigation() ?: return

    // 避免重复添加：先移除旧的同名 item
    toolbar.menu.removeItem(MENU_ITEM_ID)

    // 添加一个文字按钮
    val menuItem = toolbar.menu.add(Menu.NONE, MENU_ITEM_ID, Menu.NONE, data.title)
    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS) // 总是显示 (Action Bar)

    // 设置点击监听器，点击时回复 "connect" 事件到 Web 端
    menuItem.setOnMenuItemClickListener {
      // Answers the page under the "connect" event to report the tap.
      replyTo("connect")
      true
    }
  }


  /**
   * 数据类：解析 connect 消息数据
   */
  @Serializable
  private data class MessageData(val title: String)
}
