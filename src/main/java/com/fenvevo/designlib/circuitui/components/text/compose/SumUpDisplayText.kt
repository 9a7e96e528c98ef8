/*
 * Renders display-level text by wrapping Material3 Text in two overloads, one for a plain String
 * and one for an AnnotatedString. Both map SumUp size, weight and decoration tokens onto raw Text
 * font arguments and pass everything else through unchanged. Each picks its font family from
 * isBrandRefreshThemeApplied and uses sumUpDefaultTextStyle as the base style.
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
import com.fenvevo.designlib.circuitui.compose.typography.SumUpTextDecoration
import com.fenvevo.designlib.circuitui.compose.typography.SumUpTextSize
import com.fenvevo.designlib.circuitui.compose.typography.SumUpTextWeight
import com.fenvevo.designlib.circuitui.compose.typography.sumUpDefaultTextStyle
import com.fenvevo.designlib.circuitui.compose.typography.sumUpNanHoloBlackFontFamily
import com.fenvevo.designlib.circuitui.compose.typography.sumUpRobotoFontFamily
import com.fenvevo.designlib.circuitui.utils.isBrandRefreshThemeApplied

/**
 * SumUp wrapper for compose [Text] composable.
 *
 */
@Composable
public fun SumUpDisplayText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    size: SumUpTextSize.Display = SumUpTextSize.Display.M,
    weight: SumUpTextWeight.Display = SumUpTextWeight.Display.Bold,
    decoration: SumUpTextDecoration = SumUpTextDecoration.None,
    textAlign: TextAlign? = null,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    minLines: Int = 1,
    onTextLayout: (TextLayoutResult) -> Unit = {}
) {
    // Each token feeds more than one argument: size gives both fontSize and lineHeight, and
    // decoration gives both fontStyle and textDecoration. Text merges these explicit values over
    // sumUpDefaultTextStyle, so the tokens win wherever they are specified.
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = size.fontSize,
        fontStyle = decoration.fontStyle,
        fontWeight = weight.fontWeight,
        fontFamily = if (isBrandRefreshThemeApplied()) {
            // The check runs each time this body runs, so the family follows whatever
            // isBrandRefreshThemeApplied returns at that moment rather than being fixed on first
            // composition.
            sumUpNanHoloBlackFontFamily
        } else {
            // Used whenever the brand-refresh check returns false.
            sumUpRobotoFontFamily
        },
        textDecoration = decoration.textDecoration,
        textAlign = textAlign,
        lineHeight = size.lineHeight,
        overflow = overflow,
        softWrap = softWrap,
        maxLines = maxLines,
        minLines = minLines,
        onTextLayout = onTextLayout,
        style = sumUpDefaultTextStyle
    )
}

/**
 * SumUp wrapper for compose [Text] composable taking an [AnnotatedString].
 */
@Composable
public fun SumUpDisplayText(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    size: SumUpTextSize.Display = SumUpTextSize.Display.M,
    weight: SumUpTextWeight.Display = SumUpTextWeight.Display.Bold,
    decoration: SumUpTextDecoration = SumUpTextDecoration.None,
    textAlign: TextAlign? = null,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    minLines: Int = 1,
    onTextLayout: (TextLayoutResult) -> Unit = {}
) {
    // Same mapping as the String overload; only the text type differs, so a change to one overload
    // must be copied to the other to keep both rendering alike. Spans inside the AnnotatedString
    // can still override these values for their own ranges.
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = size.fontSize,
        fontStyle = decoration.fontStyle,
        fontWeight = weight.fontWeight,
        fontFamily = if (isBrandRefreshThemeApplied()) {
            sumUpNanHoloBlackFontFamily
        } else {
            // Same fallback family as the String overload.
            sumUpRobotoFontFamily
        },
        textDecoration = decoration.textDecoration,
        textAlign = textAlign,
        lineHeight = size.lineHeight,
        overflow = overflow,
        softWrap = softWrap,
        maxLines = maxLines,
        minLines = minLines,
        onTextLayout = onTextLayout,
        style = sumUpDefaultTextStyle
    )
}
