/*
 * Draws an animated circular power button whose look depends on a VpnState, grouped as connected,
 * transitional (connecting or disconnecting) or any other state, which gets the idle look. One
 * infinite transition drives looping angles and phases that the Canvas reads on every frame.
 * Separate state-driven animations handle the press shrink, a bounce after each state change and a
 * 0-to-1 fill shown while connected. The Canvas paints back to front: glow, ripples, rings, orbit
 * dots, the body ring or spinner arcs, the filled core with its progress arc, then the power
 * glyph. drawRipple paints one expanding ring from a phase in [0, 1].
 */
package com.brivofen.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun PowerButton(
    state: VpnState,
    color: Color,
    enabled: Boolean,
    onClick: () -> Unit,
    diameter: Dp = 240.dp,
) {
    val connected = state == VpnState.CONNECTED
    // Only these two states take the spinner look; any state that is neither connected nor
    // transitional falls through to the idle branches below.
    val transitional = state == VpnState.CONNECTING || state == VpnState.DISCONNECTING

    // All looping values share this one transition, so they keep running whatever the state; each
    // branch below only chooses which of them to read.
    val infinite = rememberInfiniteTransition(label = "power")

    // spinFast makes a full turn every 1.1 s. The spinner arcs read it directly, and the dashed
    // ring reads it reversed at a third of the speed.
    val spinFast by infinite.animateFloat(
        initialValue = 0f, targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(1100, easing = LinearEasing)),
        label = "spinFast"
    )
    val spinSlow by infinite.animateFloat(
        initialValue = 0f, targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(9000, easing = LinearEasing)),
        label = "spinSlow"
    )
    val orbit by infinite.animateFloat(
        initialValue = 0f, targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(6000, easing = LinearEasing)),
        label = "orbit"
    )
    // breath eases from 0.45 to 1 and back over 2.2 s each way, so alphas scaled by it pulse
    // without ever reaching zero.
    val breath by infinite.animateFloat(
        initialValue = 0.45f, targetValue = 1f,
        animationSpec = infiniteRepeatable(
            tween(2200, easing = FastOutSlowInEasing), RepeatMode.Reverse,
        ),
        label = "breath"
    )
    // wave and waveFast restart at 0 after reaching 1. They are ripple phases, not angles.
    val wave by infinite.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(2600, easing = LinearEasing)),
        label = "wave"
    )
    val waveFast by infinite.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1200, easing = LinearEasing)),
        label = "waveFast"
    )

    val interaction = remember { MutableInteractionSource() }
    // The button shrinks to 92% while the finger is down and springs back with a bounce on
    // release.
    val pressScale by animateFloatAsState(
        targetValue = if (interaction.collectIsPressedAsState().value) 0.92f else 1f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMedium),
        label = "press",
    )

    val pop = remember { Animatable(1f) }
    // first is remembered, so it stays false across recompositions and only the very first effect
    // run is skipped.
    var first by remember { mutableStateOf(true) }
    // Pop on every state change except the initial composition
    LaunchedEffect(state) {
        if (first) { first = false; return@LaunchedEffect }
        // Starting from 0.9, the low-damping spring (0.2) overshoots above 1 a few times before
        // settling. A new state change restarts the effect, which cancels a bounce still in
        // progress.
        pop.snapTo(0.9f)
        pop.animateTo(1f, spring(dampingRatio = 0.2f, stiffness = Spring.StiffnessLow))
    }

    // fill goes to 1 over 700 ms on connect and back to 0 on any other state. It sets both the
    // core tint and the progress arc sweep.
    val fill by animateFloatAsState(
        targetValue = if (connected) 1f else 0f,
        animationSpec = tween(700, easing = FastOutSlowInEasing),
        label = "fill",
    )

    val haptics = LocalHapticFeedback.current

    // The two scales multiply; for example, pressed (0.92) during the start of a pop (0.9) gives
    // 0.828. Clipping to a circle keeps touches in the square's corners from counting as clicks.
    Box(
        modifier = Modifier
            .size(diameter)
            .scale(pressScale * pop.value)
            .clip(CircleShape)
            .clickable(interactionSource = interaction, indication = null, enabled = enabled) {
                // Because indication is null, this haptic pulse and pressScale are the only press
                // feedback.
                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                onClick()
            },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(diameter)) {
            val c = center
            val outerR = size.minDimension / 2f
            // With the default 240 dp diameter, outerR is 120 dp and bodyR is 79.2 dp.
            val bodyR = outerR * 0.66f

            // Connected glow pulses between 0.7525 and 1, for example 0.55 + 0.45 × 0.45 at the
            // lowest breath. Idle glow pulses between about 0.51 and 0.7. Transitional glow holds
            // at 0.8.
            val baseAlpha = when {
                connected -> 0.55f + breath * 0.45f
                transitional -> 0.8f
                else -> 0.35f + breath * 0.35f
            }
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(
                        color.copy(alpha = baseAlpha * 0.42f),
                        color.copy(alpha = baseAlpha * 0.10f),
                        Color.Transparent,
                    ),
                    center = c, radius = outerR,
                ),
                radius = outerR, center = c,
            )

            if (connected) {
                drawRipple(bodyR, outerR, color, c, wave, 0.55f)
                // The three ripples are a third of a cycle apart. With wave 0.8 their phases are
                // 0.8, 0.13 and 0.46, so one ring is always being born as another fades out.
                drawRipple(bodyR, outerR, color, c, (wave + 0.33f) % 1f, 0.45f)
                drawRipple(bodyR, outerR, color, c, (wave + 0.66f) % 1f, 0.35f)
            } else if (transitional) {
                drawRipple(bodyR, outerR, color, c, waveFast, 0.5f)
            }

            // While transitional, the dashed ring spins backwards at a third of spinFast's speed;
            // otherwise it creeps forward once every 9 s.
            val slowSweep = if (transitional) -spinFast / 3f else spinSlow
            rotate(slowSweep, c) {
                drawCircle(
                    color = color.copy(alpha = 0.38f),
                    radius = outerR * 0.86f, center = c,
                    style = Stroke(
                        width = 1.5.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(
                            floatArrayOf(3f, 13f), 0f
                        ),
                    )
                )
            }
            drawCircle(
                color = color.copy(alpha = 0.18f),
                radius = outerR * 0.92f, center = c,
                style = Stroke(width = 1.dp.toPx()),
            )

            // Three dots sit 120° apart on the same 0.86 radius as the dashed ring and circle it
            // every 6 s. They are hidden while the spinner is showing.
            if (!transitional) {
                repeat(3) { i ->
                    val a = Math.toRadians((orbit + i * (360f / 3)).toDouble())
                    val x = c.x + (Math.cos(a) * outerR * 0.86).toFloat()
                    val y = c.y + (Math.sin(a) * outerR * 0.86).toFloat()
                    val p = Offset(x, y)
                    drawCircle(color.copy(alpha = 0.25f), radius = 6.dp.toPx(), center = p)
                    drawCircle(color, radius = 2.5.dp.toPx(), center = p)
                }
            }

            // This box bounds the body circle and is shared by the outer spinner arc and the idle
            // comet arc.
            val ringTopLeft = Offset(c.x - bodyR, c.y - bodyR)
            val ringSize = Size(bodyR * 2f, bodyR * 2f)
            if (transitional) {
                rotate(spinFast, c) {
                    drawArc(
                        brush = Brush.sweepGradient(listOf(Color.Transparent, color), center = c),
                        startAngle = 0f, sweepAngle = 270f, useCenter = false,
                        topLeft = ringTopLeft, size = ringSize,
                        style = Stroke(width = 6.dp.toPx(), cap = StrokeCap.Round),
                    )
                }
                // The inner arc sits 12 dp inside the body and turns the opposite way, 1.6 times
                // faster than the outer arc.
                val innerR = bodyR - 12.dp.toPx()
                rotate(-spinFast * 1.6f, c) {
                    drawArc(
                        brush = Brush.sweepGradient(listOf(Color.Transparent, color.copy(alpha = 0.7f)), center = c),
                        startAngle = 0f, sweepAngle = 200f, useCenter = false,
                        topLeft = Offset(c.x - innerR, c.y - innerR), size = Size(innerR * 2f, innerR * 2f),
                        style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round),
                    )
                }
            } else {
                drawCircle(
                    color = color.copy(alpha = 0.55f), radius = bodyR, center = c,
                    style = Stroke(width = 4.dp.toPx()),
                )
                // Tripling spinSlow makes the comet arc circle the body every 3 s. The transparent
                // ends of its sweep gradient fade out both tails.
                rotate(spinSlow * 3f, c) {
                    drawArc(
                        brush = Brush.sweepGradient(
                            listOf(Color.Transparent, color, Color.Transparent), center = c
                        ),
                        startAngle = 0f, sweepAngle = 140f, useCenter = false,
                        topLeft = ringTopLeft, size = ringSize,
                        style = Stroke(width = 5.dp.toPx(), cap = StrokeCap.Round),
                    )
                }
            }

            // The core stops 9 dp inside the body radius, so it does not cover the body ring's
            // stroke.
            val fillR = bodyR - 9.dp.toPx()
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(
                        color.copy(alpha = 0.10f + fill * 0.16f),
                        Color(0xFF0B1220),
                    ),
                    center = c, radius = fillR,
                ),
                radius = fillR, center = c,
            )

            // The progress arc starts at 12 o'clock and grows clockwise as fill rises. Its radius
            // is fillR minus 6 dp, inset inside the core.
            drawArc(
                color = color.copy(alpha = 0.6f),
                startAngle = -90f,
                sweepAngle = 360f * fill,
                useCenter = false,
                topLeft = Offset(c.x - fillR + 6.dp.toPx(), c.y - fillR + 6.dp.toPx()),
                size = Size((fillR - 6.dp.toPx()) * 2f, (fillR - 6.dp.toPx()) * 2f),
                style = Stroke(width = 1.5.dp.toPx(), cap = StrokeCap.Round),
            )

            // The glyph pulses between about 0.72 and 1 alpha while transitional and is solid
            // otherwise.
            val glyphA = if (transitional) 0.5f + breath * 0.5f else 1f
            val g = outerR * 0.19f
            val strokeW = 5.5.dp.toPx()

            if (connected) drawCircle(color.copy(alpha = 0.18f * breath), radius = g * 1.9f, center = c)
            // An arc from -55° sweeping 290° ends at 235°, leaving a 70° gap centered on 270°,
            // which is the top. The stem below passes through that gap.
            drawArc(
                color = color.copy(alpha = glyphA),
                startAngle = -55f,
                sweepAngle = 290f,
                useCenter = false,
                topLeft = Offset(c.x - g, c.y - g),
                size = Size(g * 2f, g * 2f),
                style = Stroke(width = strokeW, cap = StrokeCap.Round),
            )
            // The stem runs from 1.25 g above center down to 0.1 g above it, so it crosses the
            // opening of the arc.
            drawLine(
                color = color.copy(alpha = glyphA),
                start = Offset(c.x, c.y - g * 1.25f),
                end = Offset(c.x, c.y - g * 0.1f),
                strokeWidth = strokeW,
                cap = StrokeCap.Round,
            )
        }
    }
}

/**
 * As p goes from 0 to 1, the ring grows from bodyR to outerR, its alpha falls to zero and its
 * stroke thins from 2 dp to 0.8 dp. At p = 0.5 it sits midway, at half alpha, 1.4 dp wide.
 */
private fun DrawScope.drawRipple(
    bodyR: Float, outerR: Float, color: Color, c: Offset, p: Float, alpha: Float
) {
    val r = bodyR + (outerR - bodyR) * p
    drawCircle(
        color = color.copy(alpha = alpha * (1f - p)),
        radius = r, center = c,
        style = Stroke(width = 2.dp.toPx() * (1f - 0.6f * p)),
    )
}
