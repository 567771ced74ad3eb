/*
 * Draws a circular progress ring around caller content: a full track circle in the theme border
 * colour, then a coloured arc whose sweep follows an animated copy of progress. Dashed rings draw
 * as dashes, and a disabled ring skips the animation.
 */
package com.zaltefen.ma.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.zaltefen.ma.ui.theme.LocalMaColors

@Composable
fun MaRing(
    progress: Float,
    color: Color,
    ringSize: Dp,
    disabled: Boolean,
    dashed: Boolean = false,
    content: @Composable () -> Unit,
) {
    val track = LocalMaColors.current.border
    val layoutDirection = LocalLayoutDirection.current
    // The progress arc sweeps the other way in right-to-left layouts.
    val direction = if (layoutDirection == LayoutDirection.Rtl) -1f else 1f
    // Progress is clamped to 0..1 before it animates, so 1.4 draws a full circle and a negative
    // value draws nothing. When disabled, the 0 ms tween jumps straight to the target.
    val animated = animateFloatAsState(
        targetValue = progress.coerceIn(0f, 1f),
        animationSpec = tween(durationMillis = if (disabled) 0 else 260),
        label = "ring",
    )
    Box(contentAlignment = Alignment.Center) {
        // Both arcs start at -90 degrees, the top of the circle. They are inset by one stroke
        // width on each side so the stroke stays inside the canvas; for example, a 48 dp ring
        // gives a 36 dp arc box.
        Canvas(
            modifier = Modifier.size(ringSize),
            onDraw = {
                val strokeWidth = 6.dp.toPx()
                val stroke = Stroke(
                    width = strokeWidth,
                    cap = StrokeCap.Round,
                    pathEffect = if (dashed) {
                        // Each dash is one stroke width long and each gap is 1.6 times that, so
                        // with the 6 dp stroke the dashes are 6 dp and the gaps 9.6 dp.
                        PathEffect.dashPathEffect(floatArrayOf(strokeWidth, strokeWidth * 1.6f))
                    } else {
                        null
                    },
                )
                val inset = strokeWidth
                val arcSize = Size(size.width - inset * 2, size.height - inset * 2)
                drawArc(
                    color = track,
                    startAngle = -90f,
                    sweepAngle = 360f,
                    useCenter = false,
                    topLeft = Offset(inset, inset),
                    size = arcSize,
                    style = stroke,
                )
                drawArc(
                    color = color,
                    startAngle = -90f,
                    sweepAngle = direction * 360f * animated.value,
                    useCenter = false,
                    topLeft = Offset(inset, inset),
                    size = arcSize,
                    style = stroke,
                )
            },
        )
        // Content is drawn after the Canvas, so it sits on top of the ring, and the Box centres
        // it.
        content()
    }
}
