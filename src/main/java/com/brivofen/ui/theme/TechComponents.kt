/*
 * Provides the shared dark look for screens as thin wrappers around Material 3: a gradient
 * background that sets the default content colour, a glowing title and header, a card, a
 * single-line text field and an action button, all coloured from Tech. TechTitle reads
 * LocalOpenDrawer during composition, so a menu button appears only under a provider that supplies
 * an opener. The default null hides it. techFieldColors is internal so other screens in the module
 * can reuse the same field palette, as the support screen does with an extra container fill.
 */
package com.brivofen.ui.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Opens the navigation drawer. AppNavGraph provides it; null means the current route has no
 * drawer, and TechTitle then shows no menu button.
 */
val LocalOpenDrawer: ProvidableCompositionLocal<(() -> Unit)?> = compositionLocalOf<(() -> Unit)?> { null }

/** 全屏暗色渐变背景，内容默认用 Tech.text 着色 */
@Composable
fun TechBackground(content: @Composable () -> Unit) {
    // The box fills the whole screen, and the gradient runs from Tech.bgTop at the top to Tech.bg
    // at the bottom behind all content.
    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Tech.bgTop, Tech.bg)))
    ) {
        // Providing LocalContentColor makes any Text or icon inside that sets no colour of its own
        // use Tech.text instead of Material's default.
        CompositionLocalProvider(LocalContentColor provides Tech.text) { content() }
    }
}

/** 青色发光粗体字 */
@Composable
fun GlowText(text: String, fontSize: Int = 28, modifier: Modifier = Modifier) {
    // A shadow with zero offset and a 24px blur spreads evenly around every glyph, which gives the
    // glow. fontSize arrives as a plain Int and becomes sp here.
    Text(
        text,
        modifier = modifier,
        color = Tech.cyan,
        fontSize = fontSize.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 2.sp,
        style = TextStyle(shadow = Shadow(Tech.cyan.copy(alpha = 0.7f), Offset.Zero, blurRadius = 24f)),
    )
}

/**
 * Screen header. The menu button appears only where LocalOpenDrawer gives an opener, and a tap
 * calls it.
 */
@Composable
fun TechTitle(title: String, subtitle: String? = null) {
    // Reading the composition local here means that a screen placed under a different provider
    // picks up its opener, or none, on recomposition.
    val openDrawer = LocalOpenDrawer.current
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (openDrawer != null) {
            // The opener is passed straight through as onClick, so tapping the icon calls exactly
            // the function that was provided.
            IconButton(onClick = openDrawer, content = ComposableSingletonsTechComponents.menuIcon)
        }
        Column(Modifier.padding(horizontal = 8.dp)) {
            // The header uses 22sp rather than GlowText's default of 28sp.
            GlowText(title, fontSize = 22)
            subtitle?.let {
                Text(
                    "// $it",
                    color = Tech.textDim,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                    letterSpacing = 2.sp,
                )
            }
        }
    }
}

/** 半透明玻璃卡片；glow 时描边变青色，onClick 非空时可点击 */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    glow: Boolean = false,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Shape, colours and border are built once per call and shared by both branches, so clickable
    // and static cards look the same.
    val shape = RoundedCornerShape(16.dp)
    val colors = CardDefaults.cardColors(containerColor = Tech.card, contentColor = Tech.text)
    val border = BorderStroke(1.dp, if (glow) Tech.cyan else Tech.outline)
    // Material's clickable Card overload needs a non-null onClick. With no handler the plain
    // overload is used, so the card exposes no click action or ripple.
    if (onClick != null) {
        Card(onClick = onClick, modifier = modifier, shape = shape, colors = colors, border = border, content = content)
    } else {
        Card(modifier = modifier, shape = shape, colors = colors, border = border, content = content)
    }
}

/** 单行输入框，聚焦时青色描边 */
@Composable
fun TechTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    isError: Boolean = false,
) {
    // singleLine keeps the field one line tall, and the String label is wrapped in Text because
    // OutlinedTextField takes a composable label.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        modifier = modifier,
        singleLine = true,
        isError = isError,
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        shape = RoundedCornerShape(12.dp),
        colors = techFieldColors(),
    )
}

/** 输入框配色：聚焦时青色 */
@Composable
internal fun techFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Tech.text,
    unfocusedTextColor = Tech.text,
    focusedBorderColor = Tech.cyan,
    unfocusedBorderColor = Tech.outline,
    focusedLabelColor = Tech.cyan,
    unfocusedLabelColor = Tech.textDim,
    cursorColor = Tech.cyan,
)

/**
 * Cyan action button. While loading it shows a spinner instead of the text and, like when not
 * enabled, ignores taps.
 */
@Composable
fun NeonButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    // The button is disabled both when enabled is false and while loading, so a second tap cannot
    // fire onClick during a pending action. Either way the disabled colours apply.
    Button(
        onClick = onClick,
        modifier = modifier.height(48.dp),
        enabled = enabled && !loading,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Tech.cyan,
            contentColor = Tech.bg,
            disabledContainerColor = Tech.cyan.copy(alpha = 0.3f),
            disabledContentColor = Tech.bg.copy(alpha = 0.6f),
        ),
    ) {
        // The spinner takes the text's place inside the button, and the fixed 48dp height keeps
        // the button's height the same in both states.
        if (loading) {
            CircularProgressIndicator(Modifier.size(20.dp), color = Tech.text, strokeWidth = 2.dp)
        } else {
            Text(text, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
        }
    }
}
