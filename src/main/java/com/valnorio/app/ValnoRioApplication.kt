/*
 * Sets up the Fenlario navigation framework when the process starts, then prepares the Bluetooth
 * printer manager. onCreate calls configureFenlario first. That loads path configuration from a
 * bundled asset and from the server chosen by Demo.current, and registers the web fragment
 * destinations. It also registers five bridge components keyed by name and installs route decision
 * handlers in the listed order. Last, it sets web view, JSON and logging options.
 * BluetoothPrinterManager.initialize runs only after all of that registration is done.
 */
package com.valnorio.app

import android.app.Application
import android.content.pm.ApplicationInfo

import com.valnorio.app.bridge.AppleSignInComponent
import com.valnorio.app.bridge.BluetoothComponent
import com.valnorio.app.bridge.OverflowMenuComponent
import com.valnorio.app.bridge.RightButtonComponent
import com.valnorio.app.bridge.ScanComponent
import com.valnorio.app.bt.BluetoothPrinterManager
import com.valnorio.app.features.web.WebBottomSheetFragment
import com.valnorio.app.features.web.WebFragment
import com.valnorio.app.routing.ExternalRouteDecisionHandler

import dev.fenlario.core.bridge.BridgeComponentFactory
import dev.fenlario.core.bridge.KotlinXJsonConverter
import dev.fenlario.core.config.Fenlario
import dev.fenlario.core.logging.FenlarioLogLevel
import dev.fenlario.core.turbo.config.PathConfiguration
import dev.fenlario.navigation.config.registerBridgeComponents
import dev.fenlario.navigation.config.registerFragmentDestinations
import dev.fenlario.navigation.config.registerRouteDecisionHandlers
import dev.fenlario.navigation.config.setDefaultFragmentDestination
import dev.fenlario.navigation.routing.AppNavigationRouteDecisionHandler
import dev.fenlario.navigation.routing.SystemNavigationRouteDecisionHandler

/**
 * Application.onCreate runs before any activity, so all Fenlario registration below exists before
 * the first destination is created.
 */
class ValnoRioApplication : Application() {

    /**
     * super.onCreate runs before any setup, so the base Application is initialized before Fenlario
     * or Bluetooth code uses this context.
     */
    override fun onCreate() {
        super.onCreate()
        configureFenlario()
        // Called after configureFenlario, once per process, with the application context.
        BluetoothPrinterManager.initialize(this)
    }

    /**
     * Each step writes global Fenlario state. The remote configuration URL is built from
     * Demo.current, so with the present settings it points at the remote service's
     * configurations/android_v1.json path.
     */
    private fun configureFenlario() {
        // 1. Path Configuration：assets 本地文件与远程地址
        Fenlario.loadPathConfiguration(
            context = this,
            location = PathConfiguration.Location(
                assetFilePath = "path-configuration.json",
                remoteFileUrl = "${Demo.current}/configurations/android_v1.json",
            ),
        )

        // 2. 设置默认 Fragment 类型
        Fenlario.setDefaultFragmentDestination(WebFragment::class)
        // 注册可用的 Fragment 目标，包括 Bottom Sheet
        Fenlario.registerFragmentDestinations(
            WebFragment::class,
            WebBottomSheetFragment::class,
        )

        // 3. 注册 Bridge Components
        Fenlario.registerBridgeComponents(
            BridgeComponentFactory("scan", ::ScanComponent),
            BridgeComponentFactory("bluetooth", ::BluetoothComponent),
            BridgeComponentFactory("right-button", ::RightButtonComponent),
            BridgeComponentFactory("apple-sign-in", ::AppleSignInComponent),
            BridgeComponentFactory("overflow-menu", ::OverflowMenuComponent),
        )

        // 4. Route Decision Handler
        Fenlario.registerRouteDecisionHandlers(
            ExternalRouteDecisionHandler(),
            SystemNavigationRouteDecisionHandler(),
            AppNavigationRouteDecisionHandler(),
        )

        // 5. Fenlario 配置
        Fenlario.config.applicationUserAgentPrefix = "Fenlario"
        // Only debuggable builds open their web views to remote debugging.
        Fenlario.config.webViewDebuggingEnabled =
            applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        // Bridge messages are converted with kotlinx.serialization, which the bridge components'
        // @Serializable reply types rely on.
        Fenlario.config.jsonConverter = KotlinXJsonConverter()
        // Logging is set to DEBUG in every build type, unlike web view debugging above, which
        // depends on the debuggable flag.
        Fenlario.config.logger.logLevel = FenlarioLogLevel.DEBUG
    }
}
