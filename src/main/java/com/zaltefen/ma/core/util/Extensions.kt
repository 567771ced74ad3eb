/*
 * Helpers for Compose and Context: current locale, installed version name, the notification
 * permission state, and opening system settings screens with a fallback message.
 */
package com.zaltefen.ma.core.util

import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import com.zaltefen.ma.R
import java.util.Locale

/**
 * Reads the first locale of the current configuration, so callers recompose when it changes.
 */
@Composable
fun currentLocale(): Locale =
    LocalConfiguration.current.locales[0]

@Composable
fun installedVersion(): String {
    val context = LocalContext.current
    // Remembered per context so the package lookup is not repeated on recomposition; a null
    // versionName becomes an empty string.
    return remember(context) {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        info.versionName ?: ""
    }
}

fun Context.notificationAllowed(): Boolean =
    getSystemService(NotificationManager::class.java).areNotificationsEnabled()

/**
 * With packageUri, a package: URI aims app-scoped screens at this app. App notification settings
 * also need EXTRA_APP_PACKAGE. When no activity handles the intent, a short toast shows instead of
 * a crash.
 */
fun Context.openSystemSetting(action: String, packageUri: Boolean = false) {
    val intent = Intent(action)
    if (packageUri) {
        intent.data = Uri.fromParts("package", packageName, null)
    }
    if (action == Settings.ACTION_APP_NOTIFICATION_SETTINGS) {
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
    }
    try {
        startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(this, R.string.permissions_missing_title, Toast.LENGTH_SHORT).show()
    }
}
