package com.valnorio.app.bridge

import android.util.Log
import android.view.Menu
import android.view.MenuItem
import com.valnorio.app.R
import dev.fenlario.core.bridge.BridgeComponent
import dev.fenlario.core.bridge.BridgeDelegate
import dev.fenlario.core.bridge.Message
import dev.fenlario.navigation.destinations.FenlarioDestination
import kotlinx.serialization.Serializable

/**
 * OverflowMenuComponent - 原生能力组件
 *
 * 职责：
 * 当前页面设置一个右上角的菜单按钮
 *
 *
 * 消息流（Web ⇄ Native）：
 * - receive("connect") → 在右上角设置一个菜单，点击后进入表单页面
 *
 * @see BridgeComponent Fenlario Native Bridge 组件基类
 */
class OverflowMenuComponent(
  name: String,
  private val delegate: BridgeDelegate<FenlarioDestination>
) : BridgeComponent<FenlarioDestination>(name, delegate) {

  // 需要跳转的地址
  private var formUrl: String? = null

  private companion object {
    const val TAG = "OverflowMenuComponent"        // 日志标签
    /**
     * Differs from the right-button id, so removeItem here never drops that component's item.
     */
    const val MENU_ITEM_ID = 987367 // 右边按钮 id
    const val DEFAULT_FORM_URL = "https://printer-app.example/bluetooth/menus"    // 表单页面地址
  }

  /**
   * 接收来自 Web 端的消息
   *
   * 处理的事件：
   * - "connect": 添加右上角的菜单
   */
  override fun onReceive(message: Message) {
    // Any event other than "connect" is only logged and otherwise ignored.
    when (message.event) {
      "connect" -> handleConnectEvent(message)
      else -> Log.w(TAG, "Unknown event for message: $message")
    }
  }

  /**
   * 处理 "connect" 事件
   *
   * 有跳转地址时记下该地址
   * 然后在右边增加一个按钮，菜单加到当前导航的 Toolbar 上
   */
  private fun handleConnectEvent(message: Message) {
    // 原生方式解析 Bridge 消息数据
    val data = message.data<MessageData>() ?: return
    // A connect message without url keeps the previously stored address instead of resetting it.
    data.url?.let { this.formUrl = it }

    showOverflowMenuItem(data)
  }

  private fun showOverflowMenuItem(data: MessageData) {
    // With no navigation toolbar nothing is shown, but a url from the message has already been
    // stored.
    val toolbar = delegate.destination.toolbarForNavigation() ?: return

    // 避免重复添加：先移除旧的同名 item
    toolbar.menu.removeItem(MENU_ITEM_ID)

    // 添加一个带图标的 OverflowMenu
    val menuItem = toolbar.menu.add(Menu.NONE, MENU_ITEM_ID, Menu.NONE, data.label)
    menuItem.setIcon(R.drawable.outline_bluetooth_24)// 设置小菜单图标
    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS) // 总是显示 (Action Bar)

    // 设置点击监听器，点击时跳转到表单页面
    menuItem.setOnMenuItemClickListener {
      performClick()
      true
    }
  }

  /**
   * Kotlin 原生使用 Delegate 直接跳转
   */
  private fun performClick() {
    val navigator = delegate.destination.navigator
    // Falls back to the default page until some connect message has supplied a url.
    navigator.route(formUrl ?: DEFAULT_FORM_URL)
  }

  /**
   * 数据类：解析 connect 消息数据
   * label 是菜单名称， url 是跳转的地址
   */
  @Serializable
  private data class MessageData(val label: String, val url: String? = null)
}
