/*
 * Shows an active break either as a fullscreen window over the lock screen or as a centered
 * dialog, choosing once at creation from the settings. The screen follows the engine state exposed
 * by BreakViewModel: onResume reports the break as presented and records it in presented, while
 * skip and close end the activity. close sets closedNormally so that onStop and onDestroy can tell
 * an exit driven by this screen from one where the break was hidden, in which case they settle the
 * break through hide.
 */
package com.zaltefen.ma.ui.break_

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.zaltefen.ma.R
import com.zaltefen.ma.ma
import com.zaltefen.ma.core.model.ActiveBreak
import com.zaltefen.ma.core.model.DisplayMode
import com.zaltefen.ma.ui.theme.MaTheme

import kotlinx.coroutines.delay

import kotlin.math.min

/**
 * 休憩画面。フルスクリーンと中央ダイアログの両方に対応する。
 */
class BreakActivity : AppCompatActivity() {
    /**
     * The model wraps the container reached through ma, so it shares that container's engine state.
     */
    private val model: BreakViewModel by viewModels {
        viewModelFactory { initializer { BreakViewModel(this@BreakActivity.ma) } }
    }

    /** この画面で表示した休憩（まだ表示していなければ null） */
    private var presented: ActiveBreak? = null
    /** スキップ確認ダイアログを表示中か */
    private var confirmSkip by mutableStateOf(false)
    /** finish() を自前の close() 経由で呼んだか（休憩の勝手な消え方と区別する） */
    private var closedNormally = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Settings are read once here, so the theme, layout and keep-screen-on flag stay fixed for
        // this instance even if settings change while it is shown.
        val settings = ma.settings.value
        val fullscreen = settings.displayMode == DisplayMode.FULLSCREEN
        // 表示方針に応じたテーマ（ウィンドウ属性はシステムがウィンドウ生成時に読むため、
        // super.onCreate() より前に適用する必要がある）
        setTheme(
            if (fullscreen)
                R.style.Theme_Ma_BreakFullscreen else R.style.Theme_Ma_BreakWindow
        )
        super.onCreate(savedInstanceState)
        // 画面外のタッチでは閉じない
        setFinishOnTouchOutside(false)

        if (fullscreen) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            WindowCompat.getInsetsController(window, window.decorView).apply {
                systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                hide(WindowInsetsCompat.Type.systemBars())
            }
            // ロック画面の上にも表示し、画面を点灯させる
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(true)
                setTurnScreenOn(true)
            }
        }
        // 設定に応じて休憩中は画面を消さない
        if (settings.keepScreenOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        // 戻る: 休憩がなければ閉じ、厳格な休憩は注意だけ出し、それ以外はスキップ確認を出す
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The decision uses currentBreak, the same field that triggers the delayed close,
                // not activeBreak.
                val shown = model.state.value.currentBreak
                when {
                    shown == null -> close()
                    shown.strict -> Toast.makeText(
                        this@BreakActivity, R.string.schedule_strict_note, Toast.LENGTH_SHORT
                    ).show()
                    else -> confirmSkip = true
                }
            }
        })

        setContent {
            val state by model.state.collectAsStateWithLifecycle()
            // The break screen is drawn while activeBreak is set, and the delayed close is keyed
            // separately on currentBreak.
            val active = state.activeBreak

            MaTheme(settings.theme) {
                if (active != null) {
                    // The skip button asks first, like the back button; the dialog's confirm skips.
                    BreakScreen(
                        value = active, settings = settings, exercises = ma.exercises,
                        fullscreen = fullscreen, skip = { confirmSkip = true },
                    )
                }
                // 休憩が決着したら完了表示を見せてから閉じる
                if (state.currentBreak == null) {
                    BreakComplete(show = settings.reduceMotion, close = ::close)
                    // Keyed on Unit, the effect starts once when currentBreak becomes null and is
                    // cancelled if it becomes non-null again within the 2.5 seconds.
                    LaunchedEffect(Unit) {
                        delay(2500)
                        close()
                    }
                }
                if (confirmSkip) {
                    // Confirming calls skip, which closes the activity only when the engine
                    // accepts the skip.
                    AlertDialog(
                        onDismissRequest = { confirmSkip = false },
                        title = { Text(stringResource(R.string.break_skip_confirm)) },
                        confirmButton = {
                            TextButton(onClick = ::skip) { Text(stringResource(R.string.break_skip)) }
                        },
                        dismissButton = {
                            TextButton(onClick = { confirmSkip = false }) {
                                Text(stringResource(R.string.common_cancel))
                            }
                        },
                    )
                }
            }
        }
        // After setContent, whose decor install resets a floating window's layout to wrap-content.
        if (!fullscreen) {
            // 幅 92%・上限 480dp の中央ダイアログ
            val dm = resources.displayMetrics
            // For example, 1080 px wide at density 2.625 gives min(993, 1260) = 993 px, while 2560
            // px at density 2 gives min(2355, 960) = 960 px.
            val width = min((dm.widthPixels * 0.92).toInt(), (480 * dm.density).toInt())
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            window.setGravity(Gravity.CENTER)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // 休憩中に画面がフォーカスを得たことを通知する
        if (hasFocus && model.state.value.currentBreak != null) {
            // The callback is optional; when the container has none, nothing happens.
            ma.breakActivityFocused?.invoke()
        }
    }

    override fun onResume() {
        super.onResume()
        // 休憩中でなければ表示はしない（まだ何も表示していなければ画面ごと閉じる）
        if (model.state.value.currentBreak == null) {
            // Returning before present keeps a resume after the break ended from reporting it
            // again; once a break was shown, the delayed close in setContent ends the screen
            // instead.
            if (presented == null) close()
            return
        }
        // Every resume during a break reports presentation again and refreshes presented with the
        // current activeBreak.
        model.present()
        presented = model.state.value.activeBreak
    }

    private fun skip() {
        if (model.skip()) close()
    }

    private fun close() {
        closedNormally = true  // 自前の終了なので onStop/onDestroy の「消えた休憩」救済を抑止
        finish()
    }

    override fun onStop() {
        super.onStop()
        val pm = getSystemService(PowerManager::class.java)
        val km = getSystemService(KeyguardManager::class.java)
        // 画面が点いてロックもされていないのに休憩画面が背景に回ったら（別アプリへの切り替え等）
        // 休憩が隠されたとみなし、決着させる。自前の終了や画面オフ・ロックでは決着しない。
        if (!isChangingConfigurations && !closedNormally && presented != null &&
            pm.isInteractive && !km.isKeyguardLocked && model.state.value.activeBreak != null
        ) {
            // hide is followed by close, which sets closedNormally so onDestroy does not settle
            // the same break a second time.
            model.hide()
            close()
        }
    }

    override fun onDestroy() {
        // onStop で決着しなかった終了でも、表示した休憩を取り残さない
        if (!isChangingConfigurations && !closedNormally && presented != null &&
            model.state.value.activeBreak != null
        ) {
            model.hide()
        }
        super.onDestroy()
    }

    companion object {
        /**
         * Builds the launch Intent, storing the break kind as its enum name alongside the duration
         * and strict flag.
         */
        fun intent(context: Context, active: ActiveBreak): Intent =
            Intent(context, BreakActivity::class.java)
                .putExtra("kind", active.kind.name)
                .putExtra("durationSec", active.durationSec)
                .putExtra("strict", active.strict)
    }
}
