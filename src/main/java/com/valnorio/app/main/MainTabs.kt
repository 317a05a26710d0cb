/*
 * Defines the home and help bottom tabs, each pairing a title and icon with a navigator
 * configuration. mainTabs returns a new list on every read but reuses the same tab objects, and
 * the list order is the tab order.
 */
package com.valnorio.app.main

import com.valnorio.app.Demo
import com.valnorio.app.R
import dev.fenlario.navigation.navigator.NavigatorConfiguration
import dev.fenlario.navigation.tabs.FenlarioBottomTab

/**
 * Demo.current is read once, when this top-level property is first initialized, not each time
 * mainTabs is read.
 */
private val home = FenlarioBottomTab(
    title = "Home",
    iconResId = R.drawable.ic_tab_home,
    configuration = NavigatorConfiguration(
        name = "home",
        startLocation = "${Demo.current}/auth/apps",
        navigatorHostId = R.id.home_navigator_host
    )
)

// Help opens a fixed documentation URL.
private val help = FenlarioBottomTab(
    title = "Help",
    iconResId = R.drawable.ic_tab_help,
    configuration = NavigatorConfiguration(
        name = "help",
        startLocation = "https://app-demo.company.example/README",
        navigatorHostId = R.id.help_navigator_host
    )
)

val mainTabs: List<FenlarioBottomTab>
    get() = listOf(home, help)
