/*
 * Shows the statistics page. rememberStats gets a StatsViewModel and turns its summary flow into
 * Compose state. StatsScreen renders that summary as today's counts through DailyStats, a bar
 * chart of the week drawn on a Canvas, a streak line and an empty-week message. Counts use the
 * locale's integer format and week dates use its medium date style. DailyStats can also be called
 * with compact set, which swaps its labels.
 */
package com.zaltefen.ma.ui.stats

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zaltefen.ma.R
import com.zaltefen.ma.core.format.DurationFormat
import com.zaltefen.ma.core.util.currentLocale
import com.zaltefen.ma.data.AppContainer
import com.zaltefen.ma.data.DayStats
import com.zaltefen.ma.data.StatsSummary
import com.zaltefen.ma.ui.components.MaCard
import com.zaltefen.ma.ui.components.MaPage
import com.zaltefen.ma.ui.theme.LocalMaColors
import java.text.NumberFormat
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

@Composable fun rememberStats(app: AppContainer): StatsSummary {
    // The factory lambda runs only when no StatsViewModel is already stored for this owner, so
    // app.stats is read just once per stored instance.
    val vm: StatsViewModel = viewModel { StatsViewModel(app.stats) }
    // Collection pauses while the lifecycle is below STARTED, and each new summary recomposes the
    // caller.
    return vm.summary.collectAsStateWithLifecycle().value
}

@Composable fun StatsScreen(summary: StatsSummary) {
    val locale = currentLocale()
    val fmt = NumberFormat.getIntegerInstance(locale)
    val colors = LocalMaColors.current
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // Canvas coordinates are not mirrored in RTL, so the list is reversed to put the first day on
    // the right. The spoken weekSummary follows the same reversed order.
    val days = if (rtl) summary.week.reversed() else summary.week
    val dayStyle = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale)
    val weekSummary = days.joinToString(" · ") { (day, count) ->
        day.format(dayStyle) + " " + fmt.format(count)
    }
    MaPage(stringResource(R.string.stats_title)) {
        Text(stringResource(R.string.stats_today), style = MaterialTheme.typography.titleLarge)
        DailyStats(summary.today)
        MaCard {
            Text(stringResource(R.string.stats_week), style = MaterialTheme.typography.titleLarge)
            // Bar chart: one slot per day, bars scaled to the busiest day above a thin baseline.
            Canvas(Modifier.fillMaxWidth().height(112.dp).semantics {
                contentDescription = weekSummary
            }) {
                // The coerceAtLeast(1) keeps the divisor at 1 or more, so a week with all counts
                // at zero divides by 1.
                val peak = days.maxOf { it.second }.coerceAtLeast(1)
                val slot = size.width / days.size
                val baseline = size.height - 2.dp.toPx()
                drawLine(
                    color = colors.border,
                    start = Offset(0f, baseline),
                    end = Offset(size.width, baseline),
                    strokeWidth = 1.dp.toPx(),
                )
                days.forEachIndexed { index, (_, count) ->
                    if (count == 0) return@forEachIndexed
                    // A 4dp gap is kept above the tallest bar. For example, at 112dp the baseline
                    // is at 110dp, and a count of 3 against a peak of 6 gives (110 − 4) × 3 / 6 =
                    // 53dp.
                    val barHeight = (baseline - 4.dp.toPx()) * count / peak
                    // Each bar starts 0.2 slot in from its slot's left edge and is 0.6 slot wide,
                    // which centres it with equal gaps on both sides.
                    drawRoundRect(
                        color = colors.micro,
                        topLeft = Offset(slot * (index + 0.2f), baseline - barHeight),
                        size = Size(slot * 0.6f, barHeight),
                        cornerRadius = CornerRadius(4.dp.toPx()),
                    )
                }
            }
        }
        MaCard { Text(stringResource(R.string.stats_streak) + " · " + fmt.format(summary.streak) + " " + stringResource(R.string.stats_days)) }
        // The check reads summary.week directly because the RTL reversal does not change it.
        if (summary.week.all { it.second <= 0 }) Text(stringResource(R.string.stats_empty))
    }
}

/**
 * When compact is true, the labels come from the home strings and the missed row is hidden.
 */
@Composable fun DailyStats(day: DayStats, compact: Boolean = false) {
    val locale = currentLocale()
    val fmt = NumberFormat.getIntegerInstance(locale)
    val taken = stringResource(if (compact) R.string.home_today_breaks else R.string.stats_taken)
    val skipped = stringResource(if (compact) R.string.home_today_skipped else R.string.stats_skipped)
    MaCard {
        Text(taken + " · " + fmt.format(day.completed))
        Text(skipped + " · " + fmt.format(day.skipped))
        if (!compact) Text(stringResource(R.string.stats_missed) + " · " + fmt.format(day.missed))
        Text(
            stringResource(if (compact) R.string.home_today_focus else R.string.stats_focus) +
                " · " + DurationFormat.localized(day.active.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(), locale),
        )
    }
}
