/*
 * Renders body-style text through Material 3 Text by mapping design-system size, weight and
 * decoration tokens onto Compose text parameters. A String overload and an AnnotatedString
 * overload share the same logic. Each picks its font family during composition, based on whether
 * the brand refresh theme is applied. sumUpDefaultTextStyle is the base style, and any explicitly
 * specified argument takes precedence over it.
 */
package com.fenvevo.designlib.circuitui.components.text.compose

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import com.fenvevo.designlib.circuitui.compose.typography.SumUpTextDecoration
import com.fenvevo.designlib.circuitui.compose.typography.SumUpTextSize
import com.fenvevo.designlib.circuitui.compose.typography.SumUpTextWeight
import com.fenvevo.designlib.circuitui.compose.typography.sumUpDefaultTextStyle
import com.fenvevo.designlib.circuitui.compose.typography.sumUpNanHoloNarrowFontFamily
import com.fenvevo.designlib.circuitui.compose.typography.sumUpRobotoFontFamily
import com.fenvevo.designlib.circuitui.utils.isBrandRefreshThemeApplied

/**
 * Plain-string variant. One size token sets both fontSize and lineHeight, so the two always change
 * together. One decoration token supplies both fontStyle and textDecoration. With the defaults,
 * text is medium, regular and undecorated, clipped on overflow and has no line limit. An
 * unspecified color falls back to the style's color or the surrounding content color.
 */
@Composable
fun SumUpBodyText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    size: SumUpTextSize.Body = SumUpTextSize.Body.M,
    weight: SumUpTextWeight.Body = SumUpTextWeight.Body.Regular,
    decoration: SumUpTextDecoration = SumUpTextDecoration.None,
    textAlign: TextAlign? = null,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    minLines: Int = 1,
    onTextLayout: (TextLayoutResult) -> Unit = {},
) {
    // The brand refresh theme uses a different font family
    val fontFamily = if (isBrandRefreshThemeApplied()) sumUpNanHoloNarrowFontFamily else sumUpRobotoFontFamily
    // Passing TextUnit.Unspecified for letterSpacing leaves the spacing from sumUpDefaultTextStyle
    // in effect, since unspecified values do not override the style.
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = size.fontSize,
        fontStyle = decoration.fontStyle,
        fontWeight = weight.fontWeight,
        fontFamily = fontFamily,
        letterSpacing = TextUnit.Unspecified,
        textDecoration = decoration.textDecoration,
        textAlign = textAlign,
        lineHeight = size.lineHeight,
        overflow = overflow,
        softWrap = softWrap,
        maxLines = maxLines,
        minLines = minLines,
        onTextLayout = onTextLayout,
        style = sumUpDefaultTextStyle,
    )
}

/**
 * Annotated variant. Span styles inside text override these base parameters within their own
 * ranges, so mixed weights or colours can sit in a single call.
 */
@Composable
fun SumUpBodyText(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    size: SumUpTextSize.Body = SumUpTextSize.Body.M,
    weight: SumUpTextWeight.Body = SumUpTextWeight.Body.Regular,
    decoration: SumUpTextDecoration = SumUpTextDecoration.None,
    textAlign: TextAlign? = null,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    minLines: Int = 1,
    onTextLayout: (TextLayoutResult) -> Unit = {},
) {
    // The brand refresh theme uses a different font family
    val fontFamily = if (isBrandRefreshThemeApplied()) sumUpNanHoloNarrowFontFamily else sumUpRobotoFontFamily
    // Keep this argument list identical to the String variant so both overloads render alike.
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = size.fontSize,
        fontStyle = decoration.fontStyle,
        fontWeight = weight.fontWeight,
        fontFamily = fontFamily,
        letterSpacing = TextUnit.Unspecified,
        textDecoration = decoration.textDecoration,
        textAlign = textAlign,
        lineHeight = size.lineHeight,
        overflow = overflow,
        softWrap = softWrap,
        maxLines = maxLines,
        minLines = minLines,
        onTextLayout = onTextLayout,
        style = sumUpDefaultTextStyle,
    )
}
