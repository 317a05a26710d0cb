/*
 * Sets up the single activity that hosts bottom-tab navigation and asks for Bluetooth-related
 * runtime permissions at startup. onCreate switches on edge-to-edge before the superclass call,
 * inflates the layout and applies IME insets to the root view. It then builds the tab controller
 * and requests permissions. The same mainTabs list supplies both the tabs loaded into the
 * controller and the navigator configurations returned to FenlarioActivity, so those two views of
 * the tabs stay in step.
 */
package com.valnorio.app.main

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.valnorio.app.R
import dev.fenlario.navigation.activities.FenlarioActivity
import dev.fenlario.navigation.navigator.NavigatorConfiguration
import dev.fenlario.navigation.tabs.FenlarioBottomNavigationController
import dev.fenlario.navigation.tabs.navigatorConfigurations
import dev.fenlario.navigation.util.applyDefaultImeWindowInsets

class MainActivity : FenlarioActivity() {

    private lateinit var bottomNavigationController: FenlarioBottomNavigationController

    /**
     * Registered at construction time, because the Activity Result API requires registration
     * before the activity is started. The empty callback means a grant or denial changes nothing
     * here.
     */
    private val permissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and setContentView so the window is configured for
        // edge-to-edge before any content exists.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        val root = findViewById<View>(R.id.root)
        root.applyDefaultImeWindowInsets()

        initializeBottomTabs()
        requestBluetoothPermissions()
    }

    private fun initializeBottomTabs() {
        val bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottom_nav)
        bottomNavigationController = FenlarioBottomNavigationController(
            activity = this,
            bottomNavigationView = bottomNavigationView,
            enableFragmentReordering = true
        )
        // Loads the same list that navigatorConfigurations exposes.
        bottomNavigationController.load(mainTabs)
    }

    override fun navigatorConfigurations(): List<NavigatorConfiguration> = mainTabs.navigatorConfigurations

    private fun requestBluetoothPermissions() {
        // From Android 12 (S), scanning and connecting have their own runtime permissions. Older
        // versions gate Bluetooth scanning behind fine location instead.
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
            )
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        // Only permissions not yet granted are requested. When all are already granted, no dialog
        // is launched.
        val missing = permissions.filter {
            checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isNotEmpty()) {
            permissionLauncher.launch(missing.toTypedArray())
        }
    }
}
