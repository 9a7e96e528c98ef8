/*
 * Draws numeral text with Material 3 Text, in bold. The String overload turns the text into a
 * span-free AnnotatedString and forwards every argument to the AnnotatedString overload, which
 * renders it. The size token sets font size and line height together, and the decoration token
 * sets italic or strike-through. Under the brand refresh theme the narrow family is used;
 * otherwise Roboto is used. The theme is checked through the composition's context.
 */
package com.fenvevo.designlib.circuitui.components.text.compose

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import com.fenvevo.designlib.circuitui.compose.typography.SumUpTextDecoration
import com.fenvevo.designlib.circuitui.compose.typography.SumUpTextSize
import com.fenvevo.designlib.circuitui.compose.typography.sumUpDefaultTextStyle
import com.fenvevo.designlib.circuitui.compose.typography.sumUpNanHoloNarrowFontFamily
import com.fenvevo.designlib.circuitui.compose.typography.sumUpRobotoFontFamily
import com.fenvevo.designlib.circuitui.utils.isBrandRefreshThemeApplied

/**
 * Text composable for numbers such as amounts. Numerals have one weight, bold, so there is
 * no weight parameter; size and decoration work as in [SumUpBodyText].
 */
@Composable
fun SumUpNumeralText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    size: SumUpTextSize.Numeral = SumUpTextSize.Numeral.M,
    decoration: SumUpTextDecoration = SumUpTextDecoration.None,
    textAlign: TextAlign? = null,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    minLines: Int = 1,
) {
    // Arguments are passed by position, so both overloads must keep the same parameter order.
    // maxLines and minLines share a type, so a swap would compile silently.
    SumUpNumeralText(AnnotatedString(text), modifier, color, size, decoration, textAlign, overflow, softWrap, maxLines, minLines)
}

/**
 * Text composable for numbers taking an [AnnotatedString].
 */
@Composable
fun SumUpNumeralText(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    size: SumUpTextSize.Numeral = SumUpTextSize.Numeral.M,
    decoration: SumUpTextDecoration = SumUpTextDecoration.None,
    textAlign: TextAlign? = null,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    minLines: Int = 1,
) {
    // Both families declare a bold font, so the fixed bold weight matches a bundled face. Of
    // sumUpDefaultTextStyle, only its zero letter spacing survives the explicit arguments.
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = size.fontSize,
        fontStyle = decoration.fontStyle,
        fontWeight = FontWeight.Bold,
        fontFamily = if (isBrandRefreshThemeApplied()) sumUpNanHoloNarrowFontFamily else sumUpRobotoFontFamily,
        textDecoration = decoration.textDecoration,
        textAlign = textAlign,
        lineHeight = size.lineHeight,
        overflow = overflow,
        softWrap = softWrap,
        maxLines = maxLines,
        minLines = minLines,
        style = sumUpDefaultTextStyle,
    )
}
