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
import com.fenvevo.designlib.circuitui.compose.typography.sumUpNanHoloNarrowFontFamily
import com.fenvevo.designlib.circuitui.compose.typography.sumUpRobotoFontFamily
import com.fenvevo.designlib.circuitui.utils.isBrandRefreshThemeApplied

/**
 * SumUp Text composable for compact text.
 *
 * @param text [String] to be displayed.
 * @param modifier [Modifier] to be applied to the layout.
 * @param size Defines the size of the text. See [SumUpTextSize]
 *  for available sizes. Default is [SumUpTextSize.Compact.M].
 * @param weight Defines the weight of the text. See [SumUpTextWeight] for available
 *  weights. Default is [SumUpTextWeight.Compact.Regular].
 * @param decoration Defines the decoration of the text. See [SumUpTextDecoration] for available
 * decorations. Default is [SumUpTextDecoration.None].
 * @param color [Color] of the text. Default is [Color.Unspecified].
 * @param textAlign The alignment of the text within the lines of the paragraph.
 * @param overflow The visual overflow treatment that will be applied to the text if it exceeds the
 * available space. See [TextOverflow] for available options. Default is [TextOverflow.Clip].
 * @param softWrap Whether the text should break at soft line breaks.
 *  If false, the glyphs in the text will be positioned as if there was unlimited horizontal
 *  space. If [softWrap] is false, [overflow] and [textAlign] may have unexpected effects.
 * @param maxLines An optional maximum number of lines for the text to span, wrapping if necessary.
 * If the text exceeds the given number of lines, it will be truncated according to [overflow] and
 * [softWrap]. It is required that 1 <= [minLines] <= [maxLines].
 * @param minLines The minimum height in terms of minimum number of visible lines. It is required
 * that 1 <= [minLines] <= [maxLines].
 * @param onTextLayout Callback that is executed when a layout is completed.
 */
@Composable
fun SumUpCompactText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    size: SumUpTextSize.Compact = SumUpTextSize.Compact.M,
    weight: SumUpTextWeight.Compact = SumUpTextWeight.Compact.Regular,
    decoration: SumUpTextDecoration = SumUpTextDecoration.None,
    textAlign: TextAlign? = null,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    minLines: Int = 1,
    onTextLayout: (TextLayoutResult) -> Unit = {},
) {
    // The explicit size, weight, decoration and font family arguments override the matching fields
    // of sumUpDefaultTextStyle, so that style only supplies what is not passed here. The font
    // family is picked on each call to this function: the brand refresh font when that theme is
    // applied, Roboto otherwise. A single decoration value supplies both the font style and the
    // text decoration, so one choice can set italics and underlining together. With the default
    // Color.Unspecified, Material3 Text takes the colour from the style, then from
    // LocalContentColor. With a null textAlign, the alignment also comes from the style. Line
    // height comes from the size alone, so every size has its own fixed line height. Compose
    // rejects a minLines or maxLines below 1, or a minLines above maxLines, with an exception.
    Text(
        modifier = modifier,
        text = text,
        color = color,
        fontSize = size.fontSize,
        fontStyle = decoration.fontStyle,
        fontWeight = weight.fontWeight,
        fontFamily = if (isBrandRefreshThemeApplied()) sumUpNanHoloNarrowFontFamily else sumUpRobotoFontFamily,
        textDecoration = decoration.textDecoration,
        lineHeight = size.lineHeight,
        textAlign = textAlign,
        overflow = overflow,
        softWrap = softWrap,
        maxLines = maxLines,
        minLines = minLines,
        style = sumUpDefaultTextStyle,
        onTextLayout = onTextLayout,
    )
}

/**
 * SumUp Text composable for compact text with an [AnnotatedString].
 *
 * @param text [AnnotatedString] to be displayed.
 * @param modifier [Modifier] to be applied to the layout.
 * @param size Defines the size of the text. See [SumUpTextSize]
 *  for available sizes. Default is [SumUpTextSize.Compact.M].
 * @param weight Defines the weight of the text. See [SumUpTextWeight] for available
 *  weights. Default is [SumUpTextWeight.Compact.Regular].
 * @param decoration Defines the decoration of the text. See [SumUpTextDecoration] for available
 * decorations. Default is [SumUpTextDecoration.None].
 * @param color [Color] of the text. Default is [Color.Unspecified].
 * @param textAlign The alignment of the text within the lines of the paragraph.
 * @param overflow The visual overflow treatment that will be applied to the text if it exceeds the
 * available space. See [TextOverflow] for available options. Default is [TextOverflow.Clip].
 * @param softWrap Whether the text should break at soft line breaks.
 *  If false, the glyphs in the text will be positioned as if there was unlimited horizontal
 *  space. If [softWrap] is false, [overflow] and [textAlign] may have unexpected effects.
 * @param maxLines An optional maximum number of lines for the text to span, wrapping if necessary.
 * If the text exceeds the given number of lines, it will be truncated according to [overflow] and
 * [softWrap]. It is required that 1 <= [minLines] <= [maxLines].
 * @param minLines The minimum height in terms of minimum number of visible lines. It is required
 * that 1 <= [minLines] <= [maxLines].
 * @param onTextLayout Callback that is executed when a layout is completed.
 */
@Composable
fun SumUpCompactText(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    size: SumUpTextSize.Compact = SumUpTextSize.Compact.M,
    weight: SumUpTextWeight.Compact = SumUpTextWeight.Compact.Regular,
    decoration: SumUpTextDecoration = SumUpTextDecoration.None,
    textAlign: TextAlign? = null,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    minLines: Int = 1,
    onTextLayout: (TextLayoutResult) -> Unit = {},
) {
    // This AnnotatedString overload passes the same styling as the String overload above, so a
    // change to either one should be made to both. The arguments given here act as defaults for
    // the whole text, and span styles inside the AnnotatedString override them on their own
    // ranges. The same minLines and maxLines limits apply here.
    Text(
        modifier = modifier,
        text = text,
        color = color,
        fontSize = size.fontSize,
        fontFamily = if (isBrandRefreshThemeApplied()) sumUpNanHoloNarrowFontFamily else sumUpRobotoFontFamily,
        fontStyle = decoration.fontStyle,
        fontWeight = weight.fontWeight,
        textDecoration = decoration.textDecoration,
        lineHeight = size.lineHeight,
        textAlign = textAlign,
        overflow = overflow,
        softWrap = softWrap,
        maxLines = maxLines,
        minLines = minLines,
        style = sumUpDefaultTextStyle,
        onTextLayout = onTextLayout,
    )
}
