/*
 * Builds every notification the engine posts and creates the three channels they use. The ongoing
 * notification is built by session and reposted by updateSession under SESSION_ID. Reminders flow
 * from preNotice to showBreak, which replaces the pre-notice, and clearBreak removes both. Each
 * tap or button is a PendingIntent, either from open (which launches the activity) or from command
 * (which sends a broadcast to AlarmReceiver), and each has its own request code. Text is read
 * through the language context, so channel labels and notification text follow the current app
 * language. reminderPermissionsGranted counts a missing channel as blocked, so it returns false
 * until createChannels has run.
 */
package com.zaltefen.ma.engine

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.zaltefen.ma.MainActivity
import com.zaltefen.ma.R
import com.zaltefen.ma.core.format.DurationFormat
import com.zaltefen.ma.core.model.ActiveBreak
import com.zaltefen.ma.core.model.BreakKind
import com.zaltefen.ma.core.model.SessionState
import com.zaltefen.ma.ma
import com.zaltefen.ma.i18n.LocaleController

/**
 * Builds the ongoing session notification and the break reminder
 * notifications, and owns their channels.
 *
 * Reminder channels (standard and strict) are IMPORTANCE_HIGH; the session
 * channel is IMPORTANCE_LOW.
 */
class NotificationFactory(private val context: Context) {

    /**
     * Shared by every method, so a notify or cancel with the same ID replaces or removes the same
     * notification.
     */
    private val manager = context.getSystemService(NotificationManager::class.java)
    /**
     * This is a getter, not a stored value, so every string lookup goes through LocaleController
     * again and picks up a language change without a new factory.
     */
    private val language: Context
        get() = LocaleController.context(context)

    /** Reminder channels are enabled and strong enough to notify on this device. */
    fun reminderPermissionsGranted(): Boolean {
        if (!manager.areNotificationsEnabled()) return false
        // A channel that doesn't exist yet falls back to IMPORTANCE_NONE and fails this check. The
        // session channel is not checked.
        return listOf(BREAKS, STRICT).all {
            (manager.getNotificationChannel(it)?.importance
                ?: NotificationManager.IMPORTANCE_NONE) > NotificationManager.IMPORTANCE_NONE
        }
    }

    /** The temporary foreground notification shown only during background setup verification. */
    fun setupVerification(): Notification = base(SESSION)
        .setContentTitle(language.getString(R.string.app_name))
        .setContentText(language.getString(R.string.onboarding_background_test))
        .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
        .setOnlyAlertOnce(true)
        .setSilent(true)
        .setOngoing(true)
        .build()

    /**
     * Create the channels with names and descriptions in the current app
     * language; calling it again refreshes them. Importance is fixed per
     * channel (HIGH/HIGH/LOW).
     */
    fun createChannels() {
        // The standard and strict channels share one name and description, so they are labelled
        // alike in system settings.
        val reminder = language.getString(R.string.notif_channel_breaks)
        val session = language.getString(R.string.notif_channel_session)
        // Android updates the name and description of channels that already exist, so a repeated
        // call refreshes their labels.
        manager.createNotificationChannels(
            listOf(
                NotificationChannel(BREAKS, reminder, NotificationManager.IMPORTANCE_HIGH)
                    .apply { description = reminder },
                NotificationChannel(STRICT, reminder, NotificationManager.IMPORTANCE_HIGH)
                    .apply { description = reminder },
                NotificationChannel(SESSION, session, NotificationManager.IMPORTANCE_LOW)
                    .apply { description = session },
            ),
        )
    }

    private fun open(
        request: Int,
        action: String? = null,
    ): PendingIntent {
        val intent =
            Intent(context, MainActivity::class.java).apply {
                // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of
                // stacking a new one. NEW_TASK is needed because context need not be an activity.
                flags =
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK
                // The action is part of the intent's identity, so the plain open and the
                // BREAK_OPEN open never share a PendingIntent.
                this.action = action
            }
        // A later call with the same request code and a matching intent reuses the existing
        // PendingIntent, and UPDATE_CURRENT replaces its extras. FLAG_IMMUTABLE stops the receiver
        // of the PendingIntent from altering it.
        return PendingIntent.getActivity(
            context,
            request,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /**
     * Sets the icon and accent colour shared by every notification; callers add text, intents and
     * flags on top.
     */
    private fun base(channel: String) =
        NotificationCompat
            .Builder(context, channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ContextCompat.getColor(context, R.color.beyond6m_moss))

    // ── Ongoing session notification ─────────────────────────────────────────

    fun session(notice: SessionNotice): Notification {
        // The first matching case wins, so the order sets precedence: a break in progress beats a
        // user pause, which beats the screen-off state. For example, inBreak true with PAUSED_USER
        // shows the break-in-progress text.
        val state =
            when {
                notice.inBreak -> R.string.home_break_in_progress
                notice.session == SessionState.PAUSED_USER -> R.string.home_status_paused
                !notice.interactive -> R.string.notif_screen_paused
                notice.session == SessionState.PAUSED_IDLE -> R.string.home_status_idle
                notice.kind == BreakKind.MICRO -> R.string.notif_next_micro
                notice.kind == BreakKind.LONG -> R.string.notif_next_long
                notice.session == SessionState.RUNNING -> R.string.home_no_schedule
                else -> R.string.home_status_paused
            }
        // For notices made by SessionNotice.from, remainingSec is set only together with a MICRO
        // or LONG kind. The countdown therefore fills the placeholder of a next-break string, and
        // every other string is read without arguments.
        val text =
            if (notice.remainingSec != null) {
                // The countdown is formatted for the first locale of the language context, so it
                // matches the language of the surrounding text.
                val locale = language.resources.configuration.locales[0]
                language.getString(
                    state,
                    DurationFormat.countdown(notice.remainingSec, locale),
                )
            } else {
                language.getString(state)
            }

        val builder =
            base(SESSION)
                .setContentTitle(language.getString(R.string.app_name))
                .setContentText(text)
                // Tapping only opens the app, without an action.
                .setContentIntent(open(REQUEST_SESSION))
                .setShowWhen(false)
                .setOnlyAlertOnce(true)
                .setSilent(true) // no re-alerting on updates
                .setOngoing(true)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
        // Pause is a broadcast to AlarmReceiver rather than an activity launch, so pausing doesn't
        // open the app.
        if (notice.canPause) {
            val pauseIntent = command(SessionService.PAUSE, REQUEST_SESSION_ACTION)
            builder.addAction(action(R.string.home_pause, pauseIntent))
        }
        return builder.build()
    }

    // ── Reminder notifications ───────────────────────────────────────────────

    /**
     * Posts the reminder for [value] on the standard or strict channel. Returns
     * false when notifications are off in settings, disabled for the app, or
     * the channel is blocked. The reminder token is baked into the Skip action
     * so a delayed tap only skips the break it was shown for.
     */
    fun showBreak(
        value: ActiveBreak,
        repeated: Boolean = false,
    ): Boolean {
        // The channel is chosen before the checks, so a blocked strict channel stops only strict
        // reminders.
        val channelId = if (value.strict) STRICT else BREAKS
        val app = context.ma
        if (!app.settings.value.notifications) return false
        if (!manager.areNotificationsEnabled()) return false
        val channel = manager.getNotificationChannel(channelId)
        // Unlike reminderPermissionsGranted, this check lets a missing channel through.
        if (channel != null && channel.importance == NotificationManager.IMPORTANCE_NONE) return false

        val micro = value.kind == BreakKind.MICRO
        val title =
            language.getString(
                if (micro) R.string.notif_micro_title else R.string.notif_long_title,
            )
        // The strict body appears only on a repeated strict reminder; a first strict reminder uses
        // the ordinary micro or long body.
        val body =
            language.getString(
                if (value.strict && repeated) {
                    R.string.notif_strict_body
                } else if (micro) {
                    R.string.notif_micro_body
                } else {
                    R.string.notif_long_body
                },
            )

        // Tapping the reminder (or its Start action) opens the app with the break-open action.
        val startIntent = open(REQUEST_BREAK, SessionService.OPEN_BREAK)
        // Strict reminders are ongoing and don't cancel on tap, so they stay until clearBreak runs
        // or another notify replaces them. Ordinary reminders disappear when tapped.
        val builder =
            base(channelId)
                .setContentTitle(title)
                .setContentText(body)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(startIntent)
                .setAutoCancel(!value.strict)
                .setOngoing(value.strict)
                .addAction(action(R.string.notif_action_start, startIntent))
        // Strict reminders get only the Start button, with no Skip.
        if (!value.strict) {
            val skipIntent =
                command(
                    SessionService.SKIP,
                    REQUEST_SKIP,
                    token = value.reminderToken,
                )
            builder.addAction(action(R.string.notif_action_skip, skipIntent))
        }
        manager.cancel(PRE_ID) // the pre-notice is superseded by this one
        manager.notify(BREAK_ID, builder.build()) // single reminder — never stacked
        return true
    }

    /**
     * A silent, auto-cancelling pre-notice that a break of [kind] is coming
     * soon. Posted only when notifications are on in settings and enabled for
     * the app.
     */
    fun preNotice(kind: BreakKind) {
        if (!context.ma.settings.value.notifications) return
        if (!manager.areNotificationsEnabled()) return
        val body =
            language.getString(
                if (kind == BreakKind.MICRO) R.string.notif_pre_micro else R.string.notif_pre_long,
            )
        manager.notify(
            PRE_ID,
            base(BREAKS)
                .setContentTitle(language.getString(R.string.app_name))
                .setContentText(body)
                .setContentIntent(open(REQUEST_PRE))
                .setSilent(true)
                .setAutoCancel(true)
                .build(),
        )
    }

    /**
     * This reuses the foreground ID, so each call replaces the ongoing notification in place.
     */
    fun updateSession(notice: SessionNotice) = manager.notify(SESSION_ID, session(notice))

    /**
     * Both IDs are cancelled because either may be showing; cancelling an ID that isn't posted has
     * no effect.
     */
    fun clearBreak() {
        manager.cancel(BREAK_ID)
        manager.cancel(PRE_ID)
    }

    /**
     * The icon argument is 0, so the button carries no icon of its own, and its label follows the
     * app language.
     */
    private fun action(
        label: Int,
        pending: PendingIntent,
    ) = NotificationCompat.Action
        .Builder(
            0,
            language.getString(label),
            pending,
        ).build()

    private fun command(
        action: String,
        request: Int,
        token: Long? = null,
    ): PendingIntent {
        // Vary the code per reminder so Skip follows the notification being tapped.
        val code = request + (token?.hashCode() ?: 0)
        // Example: Skip with token 7 gets code 5 + 7 = 12, because a small non-negative Long
        // hashes to itself. Pause has no token and keeps code 4.
        return PendingIntent.getBroadcast(
            context,
            code,
            Intent(context, AlarmReceiver::class.java).setAction(action).apply {
                // The token is added as the Long extra "break_token" only when one is given, so
                // Pause carries none.
                token?.let { putExtra(SessionService.BREAK_TOKEN, it) }
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /**
     * Channel IDs are how the system identifies channels, so a changed ID creates a new channel.
     * The request codes keep each PendingIntent separate.
     */
    companion object {
        private const val SESSION = "session"
        private const val BREAKS = "breaks"
        private const val STRICT = "breaks_strict"
        /**
         * Unlike the other IDs this one is public, and updateSession posts under it.
         */
        const val SESSION_ID = 1000
        private const val BREAK_ID = 1002
        private const val PRE_ID = 1003
        private const val REQUEST_SESSION = 2
        private const val REQUEST_SESSION_ACTION = 4
        private const val REQUEST_SKIP = 5
        private const val REQUEST_BREAK = 3
        private const val REQUEST_PRE = 6
    }
}
