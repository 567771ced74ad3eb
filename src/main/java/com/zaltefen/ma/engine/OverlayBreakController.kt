/*
 * Shows break content in a system overlay window drawn over other apps, using a ComposeView hosted
 * outside any activity. prepare() creates the view and adds it to the WindowManager once as an
 * invisible, untouchable 1x1 window. show() and hide() then only resize and re-flag that same
 * window, and close() removes it. The `current` and `showing` fields are shared state, and a
 * detach listener keeps them consistent when the system removes the window. OverlayHost supplies
 * the lifecycle and saved-state owners that Compose needs without an activity.
 */
package com.zaltefen.ma.engine

import android.content.Context
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.os.Build
import android.provider.Settings
import android.view.Display
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.zaltefen.ma.core.model.DisplayMode
import com.zaltefen.ma.ma
import com.zaltefen.ma.ui.break_.BreakScreen
import com.zaltefen.ma.ui.theme.MaTheme

class OverlayBreakController(
    private val context: Context,
    private val detached: () -> Unit,
    private val passiveHint: Boolean = false,
    private val verificationCard: (@Composable () -> Unit)? = null,
) {
    /**
     * Groups everything needed to update or remove one added window, so that these parts are
     * always replaced or cleared together.
     */
    private data class Overlay(
        val manager: WindowManager,
        val view: ComposeView,
        val host: OverlayHost,
        val params: WindowManager.LayoutParams,
    )

    /**
     * Null means no window has been added, or it has been closed or detached; prepare() creates it
     * again on demand.
     */
    private var current: Overlay? = null
    var showing: Boolean = false
        private set

    /**
     * Idempotent: returns true at once if a window already exists. Otherwise it returns false when
     * overlay permission is missing, the default display is absent, or addView fails.
     */
    fun prepare(): Boolean {
        if (current != null) return true
        if (!Settings.canDrawOverlays(context)) return false
        val ma = context.ma
        // From R onward the window manager comes from a window context of type
        // TYPE_APPLICATION_OVERLAY on the default display, not from the plain context.
        val overlayContext = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val display = context.getSystemService(DisplayManager::class.java).getDisplay(Display.DEFAULT_DISPLAY)
                ?: return false
            context.createDisplayContext(display).createWindowContext(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null)
        } else context
        val manager = overlayContext.getSystemService(WindowManager::class.java)
        // The host is resumed before setContent, so composition can run as soon as the view is
        // attached.
        val host = OverlayHost().also { it.attach() }
        val view = ComposeView(overlayContext).also { view ->
            view.visibility = View.INVISIBLE
            view.setViewTreeLifecycleOwner(host)
            view.setViewTreeSavedStateRegistryOwner(host)
            view.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            view.setContent {
                val state by ma.engine.state.collectAsState()
                val settings by ma.settings.collectAsState()
                MaTheme(settings.theme) {
                    Box(
                        modifier = if (passiveHint) Modifier else Modifier.navigationBarsPadding(),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // invoke() returns Unit, which is non-null, so the elvis branch runs only
                        // when no verification card was given. In that case nothing is drawn
                        // unless a break is current.
                        verificationCard?.invoke()
                            ?: state.currentBreak?.let { breakState ->
                            BreakScreen(
                                value = breakState,
                                settings = settings,
                                exercises = ma.exercises,
                                fullscreen = settings.displayMode == DisplayMode.FULLSCREEN,
                                start = if (state.queuedBreak != null) this@OverlayBreakController::startBreak else null,
                                skip = { ma.engine.skipActiveBreak() },
                            )
                        }
                    }
                }
            }
        }
        // Added up front as an invisible 1x1 window; show() and hide() only update its layout.
        val params = WindowManager.LayoutParams(
            1,
            1,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            PixelFormat.TRANSLUCENT,
        ).apply {
            alpha = 0f
        }
        current = Overlay(manager, view, host, params)
        // Handles removal that close() did not start. It clears the shared state, destroys the
        // host and calls `detached` only if the overlay was visible.
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = Unit
            override fun onViewDetachedFromWindow(v: View) {
                val overlay = current ?: return
                // The identity check keeps a listener from an older view from clearing a newer
                // overlay.
                if (overlay.view === v) {
                    current = null
                    val wasShowing = showing
                    showing = false
                    overlay.host.detach()
                    if (wasShowing) detached()
                }
            }
        })
        // If the window cannot be added, close() clears `current`, so the next prepare() retries
        // from scratch.
        return try {
            manager.addView(view, params)
            true
        } catch (_: WindowManager.BadTokenException) {
            close()
            false
        } catch (_: WindowManager.InvalidDisplayException) {
            close()
            false
        } catch (_: SecurityException) {
            close()
            false
        }
    }

    fun show(): Boolean {
        // prepare() runs lazily here, so show() works even if prepare() was never called.
        if (!Settings.canDrawOverlays(context) || !prepare()) return false
        val overlay = current ?: return false
        val ma = context.ma
        // A verification card is never shown fullscreen, whatever the display mode setting says.
        val fullscreen = verificationCard == null &&
            ma.settings.value.displayMode == DisplayMode.FULLSCREEN
        overlay.params.apply {
            width = WindowManager.LayoutParams.MATCH_PARENT
            height = if (fullscreen) WindowManager.LayoutParams.MATCH_PARENT else WindowManager.LayoutParams.WRAP_CONTENT
            // For example, passiveHint gives TOP in every case, while a normal fullscreen break
            // gives CENTER and a banner gives BOTTOM.
            gravity = if (passiveHint) Gravity.TOP else if (fullscreen) Gravity.CENTER else Gravity.BOTTOM
            alpha = 1f
            flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            // A passive hint replaces the flags, so it cannot be touched and loses
            // FLAG_LAYOUT_IN_SCREEN. It is also drawn at 80% opacity.
            if (passiveHint) {
                flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                alpha = 0.8f
            }
            if (fullscreen) flags = flags or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            // The screen is kept on only while a break is active; startBreak() adds the same flag
            // later for a break opened by the user.
            if (ma.settings.value.keepScreenOn && ma.engine.state.value.activeBreak != null) {
                flags = flags or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            }
        }
        return try {
            overlay.manager.updateViewLayout(overlay.view, overlay.params)
            overlay.view.visibility = View.VISIBLE
            showing = true
            true
        } catch (_: IllegalArgumentException) {
            close()
            false
        } catch (_: SecurityException) {
            close()
            false
        }
    }

    /**
     * Shrinks the window back to its invisible 1x1 state instead of removing it, so the
     * composition and window stay alive for the next show().
     */
    fun hide() {
        val overlay = current ?: return
        if (!showing) return
        showing = false
        overlay.view.visibility = View.INVISIBLE
        overlay.params.apply {
            width = 1
            height = 1
            alpha = 0f
            flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        }
        runCatching { overlay.manager.updateViewLayout(overlay.view, overlay.params) }
            .onFailure { close() }
    }

    /**
     * Called from the break screen's open-now action. It tells the engine the break was presented,
     * and a failed layout update here is ignored rather than closing the overlay.
     */
    internal fun startBreak() {
        val overlay = current ?: return
        val ma = context.ma
        ma.engine.onBreakPresented()
        if (ma.settings.value.keepScreenOn) {
            overlay.params.flags = overlay.params.flags or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            runCatching { overlay.manager.updateViewLayout(overlay.view, overlay.params) }
        }
    }

    fun close() {
        val overlay = current ?: return
        // `current` is cleared before removal so the detach listener returns early; `detached` is
        // therefore never called for a close().
        current = null
        showing = false
        runCatching { overlay.manager.removeViewImmediate(overlay.view) }
        overlay.host.detach()
    }

    /**
     * Acts as the view-tree lifecycle and saved-state owner, since no activity or fragment hosts
     * this ComposeView.
     */
    private class OverlayHost : SavedStateRegistryOwner {
        private val registry = LifecycleRegistry(this)
        private val controller = SavedStateRegistryController.create(this)
        override val lifecycle: Lifecycle
            get() = registry
        override val savedStateRegistry: SavedStateRegistry
            get() = controller.savedStateRegistry

        /**
         * The controller must be attached before restoring; restoring with null starts with empty
         * saved state.
         */
        fun attach() {
            controller.performAttach()
            controller.performRestore(null)
            registry.currentState = Lifecycle.State.RESUMED
        }

        /**
         * Moving to DESTROYED disposes the composition through
         * DisposeOnViewTreeLifecycleDestroyed.
         */
        fun detach() {
            registry.currentState = Lifecycle.State.DESTROYED
        }
    }
}
