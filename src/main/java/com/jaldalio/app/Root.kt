/*
 * Builds the app's Compose UI from DownloadViewModel state. Root picks a palette from vm.theme and
 * lays it over a Material 3 scheme. It then shows a spinner until activation has been checked, and
 * after that either the key screen or the three-tab main screen. Screens read the view model's
 * fields and send user actions back through its methods. Downloads are started only through the
 * onDownloadClick callback handed in by the caller. Saved files and the update link open through a
 * VIEW intent that does nothing when no app can handle it.
 */
package com.jaldalio.app

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ===================== UI root ===============================================

private val DarkColors = AppColors(
    bg = Color(0xFF0E0F14), surface2 = Color(0xFF1A1C24), cardBg = Color(0xFF15171E),
    navBg = Color(0xFF111218), stroke = Color(0xFF2A2D38), accent = Color(0xFF7C5CFF),
    accentDim = Color(0xFF3B2F7A), textMain = Color(0xFFF2F2F7), muted = Color(0xFF9A9CAB),
    green = Color(0xFF3DDC84), red = Color(0xFFFF5A5F), isDark = true,
)
/**
 * Fills the same slots as the dark palette; isDark=false makes Root start from Material's light
 * scheme.
 */
private val LightColors = AppColors(
    bg = Color(0xFFF6F6FA), surface2 = Color(0xFFECECF3), cardBg = Color(0xFFFFFFFF),
    navBg = Color(0xFFFFFFFF), stroke = Color(0xFFD5D6E0), accent = Color(0xFF5B3DF5),
    accentDim = Color(0xFFDCD4FF), textMain = Color(0xFF15161C), muted = Color(0xFF636578),
    green = Color(0xFF1B8A4B), red = Color(0xFFC62828), isDark = false,
)

/**
 * The id is what selectTheme receives and what Root compares with "light"; the label is the chip's
 * text.
 */
private val themeOpts = listOf(
    ThemeOpt("dark", "Dark", Icons.Filled.Star),
    ThemeOpt("light", "Light", Icons.Filled.Face),
)

/**
 * The ids are the quality strings Engine.downloadYtDlp understands: "Best", a height such as
 * "720p", or "Audio". Each chip shows its id, and the subtitle appears below the row of chips.
 */
private val qualityOpts = listOf(
    QualityOpt("Best", "Highest quality available", Icons.Filled.Star),
    QualityOpt("1080p", "Full HD video", Icons.Filled.PlayArrow),
    QualityOpt("720p", "HD video", Icons.Filled.PlayArrow),
    QualityOpt("480p", "Smaller video", Icons.Filled.PlayArrow),
    QualityOpt("Audio", "MP3 audio only", Icons.Filled.Notifications),
)

/**
 * Maps a history entry's platform name to its icon; a name not listed, such as "Web", falls back
 * to the app logo.
 */
private fun brandIcon(platform: String): Int = when (platform) {
    "YouTube" -> R.drawable.ic_brand_youtube
    "TikTok" -> R.drawable.ic_brand_tiktok
    "Instagram" -> R.drawable.ic_brand_instagram
    "Facebook" -> R.drawable.ic_brand_facebook
    "X" -> R.drawable.ic_brand_x
    "Threads" -> R.drawable.ic_brand_threads
    "Reddit" -> R.drawable.ic_brand_reddit
    "Pinterest" -> R.drawable.ic_brand_pinterest
    "Snapchat" -> R.drawable.ic_brand_snapchat
    "TED" -> R.drawable.ic_brand_ted
    "Xiaohongshu" -> R.drawable.ic_brand_xiaohongshu
    else -> R.drawable.ic_logo
}

/**
 * Opens a saved download or a link in another app; when no activity can handle it, the tap just
 * does nothing.
 */
private fun open(ctx: Context, uri: String) {
    try {
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    } catch (_: ActivityNotFoundException) { }
}

@Composable
fun Root(vm: DownloadViewModel, onDownloadClick: () -> Unit) {
    // Only the exact value "light" picks the light palette; any other value, unknown ones
    // included, gets dark.
    val c = if (vm.theme == "light") LightColors else DarkColors
    // Starts from the stock dark or light scheme and overrides only the roles the app's widgets
    // draw with.
    val scheme = (if (c.isDark) darkColorScheme() else lightColorScheme()).copy(
        primary = c.accent, onPrimary = Color.White, secondaryContainer = c.accentDim, background = c.bg,
        surface = c.cardBg, surfaceContainer = c.navBg, onSurface = c.textMain, onSurfaceVariant = c.muted,
        outline = c.stroke,
    )
    MaterialTheme(colorScheme = scheme) {
        Box(Modifier.fillMaxSize().background(c.bg).safeDrawingPadding()) {
            when {
                // The spinner shows until the stored activation has been checked; only then does
                // activated choose between the key screen and the main screen.
                !vm.activationChecked -> CircularProgressIndicator(Modifier.align(Alignment.Center), color = c.accent)
                !vm.activated -> ActivationScreen(vm, c)
                else -> MainScreen(vm, c, onDownloadClick)
            }
        }
        // The dialogs sit inside MaterialTheme but outside the Box, so they draw over whichever
        // screen is showing.
        if (vm.showWelcome) {
            // Keyed on Unit, so the sound plays once when the dialog enters composition, not on
            // each recomposition.
            LaunchedEffect(Unit) { Sfx.unlock() }
            AlertDialog(
                onDismissRequest = vm::dismissWelcome,
                confirmButton = { Button(onClick = vm::dismissWelcome) { Text("Start downloading") } },
                title = { Text("Welcome to JaldaLio") },
                text = { Text("Your key is active on this phone.") },
            )
        }
        // Join and Later call different view-model methods; tapping outside the dialog counts as
        // Later.
        if (vm.showTgPopup) AlertDialog(
            onDismissRequest = vm::dismissTgPopup,
            confirmButton = { Button(onClick = vm::joinTelegramForever) { Text("Join") } },
            dismissButton = { TextButton(onClick = vm::dismissTgPopup) { Text("Later") } },
            title = { Text("Join us on Telegram") },
            text = { Text("News and updates come first on our channel.") },
        )
    }
}

/**
 * Logo and app name, shared by the key screen and the download tab.
 */
@Composable
private fun Header(c: AppColors) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Image(painterResource(R.drawable.ic_logo), "JaldaLio logo", Modifier.size(40.dp))
        Text("JaldaLio", Modifier.padding(start = 12.dp), c.textMain, 24.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun ActivationScreen(vm: DownloadViewModel, c: AppColors) {
    // The typed key lives only in this composable; rememberSaveable keeps it across rotation.
    var key by rememberSaveable { mutableStateOf("") }
    Column(Modifier.fillMaxSize().padding(24.dp), Arrangement.spacedBy(16.dp, Alignment.CenterVertically)) {
        Header(c)
        Text("Enter your activation key to unlock the app.", color = c.muted)
        OutlinedTextField(key, { key = it }, Modifier.fillMaxWidth(), label = { Text("Activation key") }, singleLine = true)
        // Disabled while a check runs, so one key isn't sent twice. What a blank key does is left
        // to tryActivate.
        Button({ vm.tryActivate(key) }, Modifier.fillMaxWidth(), enabled = !vm.activating) {
            Text(if (vm.activating) "Activating…" else "Activate")
        }
        vm.activationMsg?.let { Text(it, color = c.red) }
    }
}

@Composable
private fun MainScreen(vm: DownloadViewModel, c: AppColors, onDownloadClick: () -> Unit) {
    // Tab 0 is Download, 1 is History and any other value is Settings; the value is saveable, so
    // rotation keeps the tab.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // A VIEW link asked for its download to start by itself.
    LaunchedEffect(vm.pendingAutoStart) {
        // The flag is cleared before the callback. The effect then reruns with false and does
        // nothing, so the same link isn't downloaded twice.
        if (vm.pendingAutoStart) { vm.pendingAutoStart = false; onDownloadClick() }
    }
    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the tab all the height left above the navigation bar.
        Box(Modifier.weight(1f).padding(16.dp)) {
            when (tab) {
                0 -> DownloadTab(vm, c, onDownloadClick)
                1 -> HistoryTab(vm, c)
                else -> SettingsTab(vm, c)
            }
        }
        NavigationBar(containerColor = c.navBg) {
            // Item positions must match the tab numbers in the when above.
            listOf("Download" to Icons.Filled.PlayArrow, "History" to Icons.Filled.List, "Settings" to Icons.Filled.Settings)
                .forEachIndexed { i, (label, icon) ->
                    NavigationBarItem(tab == i, { tab = i }, { Icon(icon, null) }, label = { Text(label) })
                }
        }
    }
}

@Composable
private fun DownloadTab(vm: DownloadViewModel, c: AppColors, onDownloadClick: () -> Unit) {
    // Keyed on the message text, so a new non-null error plays the sound once. Coming back to this
    // tab while a message still shows plays it again.
    LaunchedEffect(vm.error) { if (vm.error != null) Sfx.error() }
    LaunchedEffect(vm.done) { if (vm.done != null) Sfx.success() }
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Header(c)
        if (vm.tgBannerVisible) Row(Modifier.fillMaxWidth().background(c.surface2).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Join our Telegram channel for news", Modifier.weight(1f), c.textMain)
            TextButton(vm::dismissTgBanner) { Text("Close") }
        }
        OutlinedTextField(
            vm.url, { vm.url = it }, Modifier.fillMaxWidth(), label = { Text("Paste video link") },
            singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
        )
        // Horizontal scrolling lets all five chips fit on a narrow screen.
        Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(6.dp)) {
            qualityOpts.forEach { q ->
                FilterChip(vm.quality == q.id, { vm.quality = q.id }, { Text(q.id) },
                    leadingIcon = { Icon(q.icon, null, Modifier.size(16.dp)) })
            }
        }
        // Nothing is shown when vm.quality matches none of the options.
        qualityOpts.firstOrNull { it.id == vm.quality }?.let { Text(it.subtitle, color = c.muted) }
        // Disabled while busy, so a second download can't be started from this button.
        Button(onDownloadClick, Modifier.fillMaxWidth(), enabled = !vm.busy) { Text("Download") }
        if (vm.busy) {
            Text(vm.phase, color = c.textMain)
            // A negative progress gives the moving bar for unknown progress. Otherwise the bar
            // reads vm.progress from 0 to 1; for example, 0.25 fills a quarter.
            if (vm.progress < 0f) LinearProgressIndicator(Modifier.fillMaxWidth(), color = c.accent)
            else LinearProgressIndicator({ vm.progress }, Modifier.fillMaxWidth(), color = c.accent)
            if (vm.progressText.isNotEmpty()) Text(vm.progressText, color = c.muted)
        }
        vm.error?.let { Text(it, color = c.red) }
        vm.done?.let { Text(it, color = c.green) }
        // The engine error shows here and also in Settings.
        vm.engineError?.let { Text(it, color = c.red) }
        Text("Today: ${vm.dayCount} / ${vm.dailyLimit} downloads", color = c.muted)
    }
}

@Composable
private fun HistoryTab(vm: DownloadViewModel, c: AppColors) {
    val ctx = LocalContext.current
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("History", Modifier.weight(1f), c.textMain, 20.sp, fontWeight = FontWeight.Bold)
            // Disabled when the history is empty.
            TextButton(vm::clearHistory, enabled = vm.history.isNotEmpty()) { Text("Clear all") }
        }
        // The empty-state text and the list are both composed; the list simply has no rows.
        if (vm.history.isEmpty()) Text("No downloads yet", color = c.muted)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(vm.history) { e ->
                Row(
                    Modifier.fillMaxWidth().background(c.cardBg).clickable { open(ctx, e.uri) }.padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Image(painterResource(brandIcon(e.platform)), e.platform, Modifier.size(36.dp))
                    Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                        Text(e.title, color = c.textMain, maxLines = 2)
                        Text("${e.quality} · ${e.date}", color = c.muted, fontSize = 12.sp)
                    }
                    // removeHistory receives the entry itself, not its position.
                    TextButton({ vm.removeHistory(e) }) { Text("Remove") }
                }
            }
        }
    }
}

@Composable
private fun SettingsTab(vm: DownloadViewModel, c: AppColors) {
    val ctx = LocalContext.current
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Theme", color = c.textMain, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The choice goes through selectTheme; AppTest shows it survives a restart.
            themeOpts.forEach { t ->
                FilterChip(vm.theme == t.id, { vm.selectTheme(t.id) }, { Text(t.label) },
                    leadingIcon = { Icon(t.icon, null, Modifier.size(16.dp)) })
            }
        }
        Text("Engine", color = c.textMain, fontWeight = FontWeight.Bold)
        Text("yt-dlp ${vm.ytdlpVer}", color = c.muted)
        // Enabled only once the engine reports ready.
        Button(vm::updateEngine, enabled = vm.engineReady) { Text("Update engine") }
        vm.engineMsg?.let { Text(it, color = c.textMain) }
        vm.engineError?.let { Text(it, color = c.red) }
        Text("App", color = c.textMain, fontWeight = FontWeight.Bold)
        Text("Version ${AppUpdate.CURRENT}", color = c.muted)
        Button(vm::checkForAppUpdate, enabled = !vm.updateChecking) { Text("Check for updates") }
        // The message is green when an update is available, otherwise the normal text color.
        vm.updateMsg?.let { Text(it, color = if (vm.updateAvailable) c.green else c.textMain) }
        // Opens updateChannel with the same VIEW intent used for history entries.
        if (vm.updateAvailable) Button({ open(ctx, vm.updateChannel) }) {
            Image(painterResource(R.drawable.ic_brand_telegram), null, Modifier.size(20.dp))
            Text("Get the update", Modifier.padding(start = 8.dp))
        }
    }
}
