/*
 * Turns a second count into either a zero-padded timer string or a locale-aware spelled-out
 * duration; both clamp negative input to zero.
 */
package com.zaltefen.ma.core.format

import android.icu.text.MeasureFormat
import android.icu.util.Measure
import android.icu.util.MeasureUnit
import java.text.NumberFormat
import java.util.Locale

/** 経過時間の表示整形。 */
object DurationFormat {
    /** タイマー用の `MM:SS`。 */
    fun countdown(seconds: Int, locale: Locale): String {
        // Minutes are not capped at 59, so 3725 seconds gives 62:05.
        val safe = seconds.coerceAtLeast(0)
        val m = safe / 60
        val s = safe % 60
        val fmt = NumberFormat.getIntegerInstance(locale).apply {
            // Grouping is off so that large minute counts stay unsplit.
            isGroupingUsed = false
            minimumIntegerDigits = 2
        }
        return "${fmt.format(m)}:${fmt.format(s)}"
    }

    /**
     * ロケールに応じた人が読む経過時間（例: `5 分`、`1 時間 12 分`）。
     * 他の単位がある場合、0 秒は省く。
     */
    fun localized(seconds: Int, locale: Locale): String {
        val total = seconds.coerceAtLeast(0)
        val measures =
            buildList {
                val h = total / 3600
                val m = (total % 3600) / 60
                val s = total % 60
                if (h >= 1) add(Measure(h, MeasureUnit.HOUR))
                // Checking the hour remainder skips zero minutes, so 3600 gives only hours and
                // 3660 adds one minute.
                if ((total % 3600) >= 60) add(Measure(m, MeasureUnit.MINUTE))
                // Seconds appear when nonzero or when nothing else was added, so 0 still formats.
                if (s != 0 || isEmpty()) add(Measure(s, MeasureUnit.SECOND))
            }
        val fmt = MeasureFormat.getInstance(locale, MeasureFormat.FormatWidth.WIDE)
        return fmt.formatMeasures(*measures.toTypedArray())
    }
}
