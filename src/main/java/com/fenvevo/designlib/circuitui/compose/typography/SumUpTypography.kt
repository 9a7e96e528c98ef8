/*
 * Defines the typography tokens the text composables combine. Size tokens are grouped per text
 * style and pair a font size with its line height. Weight tokens exist only for styles that offer
 * a weight choice, and decoration tokens cover font style and text decoration. Each group is a
 * nested sealed class, so a parameter typed SumUpTextSize.Headline accepts only headline sizes.
 */
package com.fenvevo.designlib.circuitui.compose.typography

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.fenvevo.designlib.circuitui.R

/** Text size tokens: each sets a font size and the line height that goes with it. */
sealed class SumUpTextSize(val fontSize: TextUnit, val lineHeight: TextUnit) {

    /**
     * Display steps by 8sp, and each line height is 4sp above the font size; for example, M is
     * 40sp on 44sp.
     */
    sealed class Display(fontSize: TextUnit, lineHeight: TextUnit) : SumUpTextSize(fontSize, lineHeight) {
        data object S : Display(32.sp, 36.sp)
        data object M : Display(40.sp, 44.sp)
        data object L : Display(48.sp, 52.sp)
    }

    /**
     * Headline steps by 4sp with 6sp of extra line height. M, 22sp on 28sp, is the headline
     * composable's default.
     */
    sealed class Headline(fontSize: TextUnit, lineHeight: TextUnit) : SumUpTextSize(fontSize, lineHeight) {
        data object S : Headline(18.sp, 24.sp)
        data object M : Headline(22.sp, 28.sp)
        data object L : Headline(26.sp, 32.sp)
    }

    sealed class Body(fontSize: TextUnit, lineHeight: TextUnit) : SumUpTextSize(fontSize, lineHeight) {
        data object S : Body(14.sp, 20.sp)
        data object M : Body(16.sp, 24.sp)
        data object L : Body(18.sp, 26.sp)
    }

    /**
     * Compact keeps a 4sp gap, so S puts 12sp text on 16sp lines.
     */
    sealed class Compact(fontSize: TextUnit, lineHeight: TextUnit) : SumUpTextSize(fontSize, lineHeight) {
        data object S : Compact(12.sp, 16.sp)
        data object M : Compact(14.sp, 18.sp)
        data object L : Compact(16.sp, 20.sp)
    }

    /**
     * Numeral adds 8sp of line height at each size. M, 32sp on 40sp, is the numeral composable's
     * default.
     */
    sealed class Numeral(fontSize: TextUnit, lineHeight: TextUnit) : SumUpTextSize(fontSize, lineHeight) {
        data object S : Numeral(24.sp, 32.sp)
        data object M : Numeral(32.sp, 40.sp)
        data object L : Numeral(48.sp, 56.sp)
    }
}

/** Text weight tokens of the text styles that have a choice of weight. */
sealed class SumUpTextWeight(val fontWeight: FontWeight) {

    /**
     * There is no Headline or Numeral weight group, since those composables fix semibold and bold.
     */
    sealed class Display(fontWeight: FontWeight) : SumUpTextWeight(fontWeight) {
        data object Regular : Display(FontWeight.Normal)
        data object Semibold : Display(FontWeight.SemiBold)
        data object Bold : Display(FontWeight.Bold)
    }

    sealed class Body(fontWeight: FontWeight) : SumUpTextWeight(fontWeight) {
        data object Regular : Body(FontWeight.Normal)
        data object Semibold : Body(FontWeight.SemiBold)
        data object Bold : Body(FontWeight.Bold)
    }

    sealed class Compact(fontWeight: FontWeight) : SumUpTextWeight(fontWeight) {
        data object Regular : Compact(FontWeight.Normal)
        data object Semibold : Compact(FontWeight.SemiBold)
        data object Bold : Compact(FontWeight.Bold)
    }
}

/** One decoration token supplies both the font style and the text decoration. */
sealed class SumUpTextDecoration(val fontStyle: FontStyle?, val textDecoration: TextDecoration?) {
    data object None : SumUpTextDecoration(null, null)
    /**
     * One token is passed at a time, so text cannot be both italic and struck through.
     */
    data object Italic : SumUpTextDecoration(FontStyle.Italic, null)
    data object StrikeThrough : SumUpTextDecoration(null, TextDecoration.LineThrough)
}

/**
 * Holds regular and bold only. It is used outside the brand refresh theme and as the default
 * style's family.
 */
val sumUpRobotoFontFamily: FontFamily = FontFamily(
    Font(R.font.sumup_roboto_regular, FontWeight.Normal),
    Font(R.font.sumup_roboto_bold, FontWeight.Bold),
)

val sumUpNanHoloNarrowFontFamily: FontFamily = FontFamily(
    Font(R.font.sumup_nanholo_narrow_regular, FontWeight.Normal),
    Font(R.font.sumup_nanholo_narrow_bold, FontWeight.Bold),
)

/**
 * Registers a single Black-weight font. The headline composable selects this family under the
 * brand refresh theme.
 */
val sumUpNanHoloBlackFontFamily: FontFamily = FontFamily(
    Font(R.font.sumup_nanholo_black, FontWeight.Black),
)

/** The base style of all text: the arguments of the text composables override it. */
val sumUpDefaultTextStyle: TextStyle = TextStyle(
    fontFamily = sumUpRobotoFontFamily,
    fontWeight = FontWeight.Normal,
    letterSpacing = 0.sp,
)
