/*
 * Takes a fresh snapshot of notification, overlay and exact-alarm permission state on each call.
 */
package com.zaltefen.ma.engine

import android.content.Context
import android.provider.Settings

fun setupRequirements(context: Context) =
    SetupRequirements(
        NotificationFactory(context).reminderPermissionsGranted(),
        Settings.canDrawOverlays(context),
        AlarmScheduler(context).exactAllowed
    )
