/*
 * Wraps the design-library composable button in an Android View so it can be declared in XML
 * layouts and driven by setter calls. The constructor reads styled attributes into Compose
 * snapshot state fields, and Content reads those fields back, so any later setter call triggers
 * recomposition with the new values. Accessibility descriptions set through the View API are
 * mirrored into state and reapplied as semantics modifiers. Clicks are routed back through the
 * View's own click handling.
 */
package com.fenvevo.designlib.circuitui.components.button

import android.content.Context
import android.util.AttributeSet
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import com.fenvevo.designlib.circuitui.R
import com.fenvevo.designlib.circuitui.components.button.compose.SumUpButton as SumUpButtonCompose
import com.fenvevo.designlib.circuitui.compose.theme.OneDesignLanguageTheme

/**
 * XML version of the design-library button composable.
 *
 * This view keeps an external XML and View-based API so it can be used from the XML layout and
 * setter methods while delegating rendering to the corresponding composable button.
 */
class SumUpButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : AbstractComposeView(context, attrs, defStyle) {

    // Stays null while the super constructor runs, so setContentDescription can be called safely then.
    private var contentDescriptionState: MutableState<String>?
    var text: String? by mutableStateOf(null)
        /**
         * The generated property setter is renamed so that it does not clash on the JVM with the
         * explicit setText(String?) method declared below.
         */
        @JvmName("textState")
        private set
    private var stateDescription by mutableStateOf("")
    private var enabledState by mutableStateOf(true)
    /** Indicates whether loading state is displayed on the button. */
    @get:JvmName("isLoading")
    var isLoading: Boolean by mutableStateOf(false)
    /** Indicates whether the button uses destructive styling. */
    var isDestructed: Boolean by mutableStateOf(false)
    /** Size variant applied to the button. */
    var size: SumUpButtonSize by mutableStateOf(SumUpButtonSize.Medium)
    /** Visual prominence variant of the button. */
    var prominence: SumUpButtonProminence by mutableStateOf(SumUpButtonProminence.Primary)

    /** Optional icon resource of the button; 0 means no icon. */
    var iconResId: Int? by mutableStateOf(null)
    /** Optional navigation icon resource of the button; 0 means no icon. */
    var navigationIconResId: Int? by mutableStateOf(null)

    init {
        // defStyle is passed as the default style attribute, with no default style resource.
        val typedArray = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.SumUpButton,
            defStyle,
            0
        )

        // getString returns null when the attribute is absent, which leaves the label empty.
        setText(typedArray.getString(R.styleable.SumUpButton_android_text))
        setEnabled(typedArray.getBoolean(R.styleable.SumUpButton_android_enabled, true))
        isDestructed =
            typedArray.getBoolean(R.styleable.SumUpButton_sumupButtonIsDestructive, false)
        // Any content description applied earlier, while this state was still null, is read back
        // through the getter so that it is not lost.
        contentDescriptionState = mutableStateOf(contentDescription?.toString() ?: "")
        iconResId = typedArray.getResourceId(R.styleable.SumUpButton_sumupButtonIcon, 0)
        navigationIconResId =
            typedArray.getResourceId(R.styleable.SumUpButton_sumupButtonNavigationIcon, 0)
        size = mapButtonSizeAttribute(
            typedArray.getInt(R.styleable.SumUpButton_sumupButtonSize, 0)
        )
        prominence = mapButtonStyleAttribute(
            typedArray.getInt(R.styleable.SumUpButton_sumupButtonType, 0)
        )
        // The typed array must not be read after this call, so every attribute is read before it.
        typedArray.recycle()
    }

    @Composable
    override fun Content() {
        OneDesignLanguageTheme {
            // An empty description adds no semantics at all. Keying remember on the text keeps the
            // same lambda across recompositions until the description changes.
            val semanticsModifier = contentDescriptionState?.value
                ?.takeIf { it.isNotEmpty() }
                ?.let { description ->
                    Modifier.semantics(
                        properties = remember<SemanticsPropertyReceiver.() -> Unit>(description) {
                            { contentDescription = description }
                        }
                    )
                } ?: Modifier

            val stateDescriptionModifier = stateDescription
                .takeIf { it.isNotEmpty() }
                ?.let { description ->
                    Modifier.semantics(
                        properties = remember<SemanticsPropertyReceiver.() -> Unit>(description) {
                            { stateDescription = description }
                        }
                    )
                } ?: Modifier

            // Routing through performClick makes listeners registered with setOnClickListener fire
            // for composable clicks.
            val onClick: () -> Unit = { performClick() }

            // Reading the state-backed fields during composition subscribes this Content to them,
            // so setter calls redraw the button.
            val text = this@SumUpButton.text
            val isEnabled = enabledState
            val isLoading = this@SumUpButton.isLoading
            val isDestructed = this@SumUpButton.isDestructed

            // An absent attribute is stored as 0 and yields no icon, so vectorResource is only
            // called for real resource ids.
            val iconImage =
                iconResId?.takeIf { it != 0 }?.let { ImageVector.vectorResource(it) }

            val navigationIconImage =
                navigationIconResId?.takeIf { it != 0 }?.let { ImageVector.vectorResource(it) }

            SumUpButtonCompose(
                onClick = onClick,
                modifier = Modifier
                    .then(semanticsModifier)
                    .then(stateDescriptionModifier),
                text = text,
                icon = iconImage,
                enabled = isEnabled,
                loading = isLoading,
                isDestructed = isDestructed,
                navigationIcon = navigationIconImage,
                size = size,
                prominence = prominence,
            )
        }
    }

    /** Updates the button label text. */
    fun setText(text: String?) {
        this.text = text
    }

    /** Updates the button label using a string resource. */
    fun setText(@StringRes resId: Int) {
        // The string is resolved once here and stored, so later resource changes do not update the
        // label on their own.
        text = context.resources.getString(resId)
    }

    override fun setContentDescription(contentDescription: CharSequence?) {
        // The View keeps its own copy of the description, and the next line mirrors it into
        // Compose state, turning null into an empty string.
        super.setContentDescription(contentDescription)
        contentDescriptionState?.value = contentDescription?.toString() ?: ""
    }

    override fun setStateDescription(stateDescription: CharSequence?) {
        super.setStateDescription(stateDescription)
        // A null value becomes an empty string, which Content treats as having no state
        // description.
        this.stateDescription = stateDescription?.toString().orEmpty()
    }

    override fun setEnabled(enabled: Boolean) {
        // Enabled state lives only in Compose state. isEnabled below reads the same field, so
        // reads stay consistent with writes made through this setter.
        enabledState = enabled
    }

    override fun isEnabled(): Boolean {
        return enabledState
    }

    /**
     * Converts the XML enum value into a size, for example 2 becomes Large. Unknown values such as
     * 5 fall back to Medium, which is the same result as the unset default of 0.
     */
    private fun mapButtonSizeAttribute(value: Int): SumUpButtonSize {
        return when (value) {
            0 -> SumUpButtonSize.Medium
            1 -> SumUpButtonSize.Small
            2 -> SumUpButtonSize.Large
            else -> SumUpButtonSize.Medium
        }
    }

    /**
     * Converts the XML enum value into a prominence in the same way, for example 1 becomes
     * Secondary. Any unlisted value gives Primary.
     */
    private fun mapButtonStyleAttribute(value: Int): SumUpButtonProminence {
        return when (value) {
            0 -> SumUpButtonProminence.Primary
            1 -> SumUpButtonProminence.Secondary
            2 -> SumUpButtonProminence.Tertiary
            else -> SumUpButtonProminence.Primary
        }
    }
}
