/*
 * Hosts the Compose UI and feeds URLs from incoming intents into DownloadViewModel. handleShare
 * runs at creation and again from onNewIntent when the activity receives a new intent. Shared text
 * sets only vm.url, while a VIEW link also sets pendingAutoStart. Download clicks go through
 * startDownload, which below Android Q first asks for write storage permission and starts vm only
 * once it is granted.
 */
package com.jaldalio.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels

class MainActivity : ComponentActivity() {

    private val vm: DownloadViewModel by viewModels()

    /**
     * Registered in a property initializer so that registration happens before the activity
     * starts, as the Activity Result API requires; a denial leaves the download unstarted.
     */
    private val storagePerm = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> if (granted) vm.start() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Sfx.init(this)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT)
        )
        handleShare(intent)
        // Made before the first composition: state that the view model's background work sets
        // while that composition's snapshot is still open would be lost.
        val model = vm
        setContent {
            Root(vm = model, onDownloadClick = ::startDownload)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleShare(intent)
    }

    private fun handleShare(intent: Intent?) {
        when (intent?.action) {
            Intent.ACTION_SEND -> {
                // Shared text: take the first http(s) link in it
                val text = intent.getStringExtra(Intent.EXTRA_TEXT) ?: return
                val urlRegex = Regex("https?://\\S+")
                val match = urlRegex.find(text)
                if (match != null) vm.url = match.value
            }
            Intent.ACTION_VIEW -> {
                // Link carrying the video URL in its "url" query parameter
                val uri = intent.data ?: return
                val urlParam = uri.getQueryParameter("url") ?: return
                // Values that do not start with http leave url and pendingAutoStart untouched.
                if (urlParam.startsWith("http")) {
                    vm.url = urlParam
                    vm.pendingAutoStart = true // Request the download to start automatically
                }
            }
        }
    }

    fun startDownload() {
        Sfx.tap()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            storagePerm.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else vm.start()
    }
}
