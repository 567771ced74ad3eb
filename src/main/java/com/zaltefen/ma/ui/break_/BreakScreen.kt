/*
 * Renders the break countdown screen and the completion confirmation in Jetpack Compose.
 * BreakScreen picks the exercise candidates that match the break length and shuffles their order
 * once per break kind and duration. It shows one exercise at a time, steps through them on
 * request, and draws the remaining time inside a ring. FittedCountdown shrinks the countdown text
 * until it fits that ring. BreakComplete is shown separately and draws an animated checkmark with
 * a done button.
 */
package com.zaltefen.ma.ui.break_

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaltefen.ma.R
import com.zaltefen.ma.core.format.DurationFormat
import com.zaltefen.ma.core.model.ActiveBreak
import com.zaltefen.ma.core.model.BreakKind
import com.zaltefen.ma.core.model.MaSettings
import com.zaltefen.ma.core.util.currentLocale
import com.zaltefen.ma.data.ExerciseRepository
import com.zaltefen.ma.ui.components.MaCard
import com.zaltefen.ma.ui.components.MaRing
import com.zaltefen.ma.ui.theme.LocalMaColors

/** Break interface showing the countdown and an exercise suggestion. */
@Composable
fun BreakScreen(
    value: ActiveBreak,
    settings: MaSettings,
    exercises: ExerciseRepository,
    fullscreen: Boolean,
    start: (() -> Unit)? = null,
    skip: () -> Unit,
) {
    val palette = LocalMaColors.current
    val isMicro = value.kind == BreakKind.MICRO
    val locale = currentLocale()
    // Keyed only on the duration, so the repository is queried again only when the break length
    // changes, not on every countdown tick.
    val candidates = remember(value.durationSec) {
        exercises.forDuration(value.durationSec)
    }
    // A shuffled permutation of candidate indices, kept as an ArrayList so rememberSaveable can
    // store it. The same break keeps its order across configuration changes, and a new kind or
    // duration reshuffles it and starts again at its first entry.
    val order = rememberSaveable(value.kind.name, value.durationSec) { ArrayList(candidates.indices.shuffled()) }
    var current by rememberSaveable(value.kind.name, value.durationSec) { mutableIntStateOf(0) }
    // Reads through the permutation. With three candidates, order [2, 0, 1] and current 0, the
    // first exercise shown is candidates[2].
    val exercise = candidates[order[current]]
    val heading = stringResource(if (isMicro) R.string.break_micro else R.string.break_long)
    val remaining = DurationFormat.countdown(value.remainingSec, locale)
    // The announced duration only changes once the last ten seconds begin.
    val accessibleRemaining = if (value.remainingSec <= 10) minOf(10, value.durationSec)
        else value.durationSec
    val announcement = stringResource(
        R.string.break_accessible,
        heading,
        DurationFormat.localized(accessibleRemaining, locale),
        exercises.localized(exercise.title, locale),
    )

    // Fullscreen fills the window with a faint accent radial gradient and pads for system bars and
    // cutouts. Embedded mode only stretches to the available width.
    val background = if (fullscreen) {
        Modifier
            .fillMaxSize()
            .background(Brush.radialGradient(listOf(palette.accent.copy(alpha = 0.06f), palette.background)))
            .safeDrawingPadding()
    } else {
        Modifier.fillMaxWidth()
    }

    Box(modifier = background, contentAlignment = Alignment.Center) {
        Surface(
            modifier = Modifier.widthIn(max = if (fullscreen) 560.dp else 480.dp),
            shape = RoundedCornerShape(24.dp),
            color = palette.surface,
        ) {
            // Vertical scrolling keeps the skip and start buttons reachable when the screen is too
            // short for the ring and the card.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The visible heading carries the full spoken announcement as its content
                // description. The polite live region lets accessibility services read it when the
                // announcement text changes.
                Text(
                    heading,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.semantics {
                        liveRegion = LiveRegionMode.Polite
                        contentDescription = announcement
                    },
                )
                val ringSize = if (fullscreen) 176.dp else 96.dp
                // Fill is remaining over total, so 15 seconds left of 20 draws a ring that is 0.75
                // full.
                MaRing(
                    progress = value.remainingSec.toFloat() / value.durationSec,
                    color = if (isMicro) palette.micro else palette.accent,
                    ringSize = ringSize,
                    disabled = settings.reduceMotion,
                ) { FittedCountdown(remaining, ringSize, fullscreen) }

                MaCard {
                    Text(
                        exercises.category(exercise, locale),
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Text(exercises.localized(exercise.title, locale), style = MaterialTheme.typography.titleLarge)
                    Text(exercises.localized(exercise.instruction, locale))
                    // Advancing stops at the last permutation entry and does not wrap. With three
                    // exercises the button disappears once current reaches 2.
                    if (current + 1 < order.size) {
                        TextButton(onClick = { current += 1 }) {
                            Text(stringResource(R.string.break_next_idea))
                        }
                    }
                    // Position dots, such as "· ● ·" for the second of three. Their semantics are
                    // cleared so screen readers skip the decorative symbols.
                    if (order.size > 1) {
                        Text(
                            List(order.size) { index -> if (index == current) "●" else "·" }
                                .joinToString(" "),
                            modifier = Modifier.clearAndSetSemantics { },
                        )
                    }
                }

                // The start action is optional, so the button appears only when a caller supplies
                // one.
                if (start != null) {
                    Button(onClick = start) { Text(stringResource(R.string.common_start)) }
                }
                // A strict break replaces the skip button with a note, so the user cannot dismiss
                // it from this screen.
                if (value.strict) {
                    Text("🔒 " + stringResource(R.string.schedule_strict_note))
                } else {
                    TextButton(onClick = skip) { Text(stringResource(R.string.break_skip)) }
                }
            }
        }
    }
}

/**
 * Finds a font size that fits the countdown in a box 70% wide and 42% tall of the ring, then draws
 * it on one line. For a 96dp ring at density 2, the box is 134 by 81 pixels. The size starts at
 * 54sp in fullscreen or 24sp otherwise and drops by 1sp until the text no longer overflows. It
 * stops at 10sp even if the text still overflows.
 */
@Composable
private fun FittedCountdown(text: String, size: Dp, fullscreen: Boolean) {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val base = MaterialTheme.typography.displayLarge
    // Recomputed whenever the text changes, so each countdown tick may re-measure up to 44 sizes.
    val fontSize = remember(text, size, fullscreen, density, base, measurer) {
        val constraints = Constraints(
            maxWidth = with(density) { (size * 0.7f).roundToPx() },
            maxHeight = with(density) { (size * 0.42f).roundToPx() },
        )
        var candidate = if (fullscreen) 54 else 24
        // Measuring without wrapping on a single line makes hasVisualOverflow reflect only size,
        // so a too-wide string cannot escape by breaking onto another line.
        while (candidate > 10 && measurer.measure(
                text,
                base.copy(fontSize = candidate.sp, lineHeight = candidate.sp),
                softWrap = false,
                maxLines = 1,
                constraints = constraints,
            ).hasVisualOverflow
        ) {
            candidate -= 1
        }
        candidate.sp
    }
    // Hidden from accessibility because the heading's live announcement already conveys the
    // remaining time.
    Text(
        text,
        modifier = Modifier.clearAndSetSemantics { },
        maxLines = 1,
        style = base.copy(fontSize = fontSize, lineHeight = fontSize),
    )
}

/**
 * The first composition starts the checkmark's visibility at show. The effect then sets it to
 * true, so with show false the checkmark animates in. With show true it appears at once without an
 * enter animation.
 */
@Composable
fun BreakComplete(show: Boolean, close: () -> Unit) {
    val palette = LocalMaColors.current
    var animated by remember { mutableStateOf(show) }
    LaunchedEffect(Unit) { animated = true }
    Surface(color = palette.surface) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            AnimatedVisibility(visible = animated) {
                // Two strokes of 4dp form a checkmark from fixed fractions of the canvas. On the
                // 56dp canvas they run from (11.2, 26.3)dp down to (25.2, 39.2)dp and up to (47.0,
                // 15.7)dp.
                Canvas(modifier = Modifier.size(56.dp)) {
                    val stroke = 4.dp.toPx()
                    val start = Offset(size.width * 0.2f, size.height * 0.47f)
                    val middle = Offset(size.width * 0.45f, size.height * 0.7f)
                    val end = Offset(size.width * 0.84f, size.height * 0.28f)
                    drawLine(palette.micro, start, middle, stroke)
                    drawLine(palette.micro, middle, end, stroke)
                }
            }
            // The polite live region has accessibility services announce completion without
            // interrupting current speech.
            Text(
                stringResource(R.string.break_complete),
                style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
            Button(onClick = close) { Text(stringResource(R.string.common_done)) }
        }
    }
}
