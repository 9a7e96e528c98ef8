/*
 * Puts the view-based SumUpPhoneInput on screen from Compose and keeps it in step with the
 * caller's state. The view is built once from the remembered factory. After that, every
 * recomposition runs update, which pushes the number, state, alert flag and any non-null texts,
 * country list and selected country into the view. Update also installs two listeners that send
 * edits and country picks back to the caller. Each of those listeners also checks the number,
 * reports the result to validationListener and sets the alert when the check fails.
 */
package com.fenvevo.designlib.circuitui.compose.component

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.viewinterop.AndroidView
import com.fenvevo.designlib.circuitui.components.sumupphoneinput.SumUpPhoneInput
import com.fenvevo.designlib.circuitui.models.SumUpPhoneInputState
import com.fenvevo.designlib.circuitui.models.phoneinput.SumUpPhoneInputCountry

@Composable
fun SumUpPhoneInput(
    phoneNumber: TextFieldValue,
    onPhoneNumberChange: (TextFieldValue) -> Unit,
    searchHint: String? = null,
    emptyListMessage: String? = null,
    phoneInputHint: String? = null,
    sumUpPhoneInputState: SumUpPhoneInputState = SumUpPhoneInputState.DEFAULT,
    countriesList: List<SumUpPhoneInputCountry>? = null,
    selectedCountry: SumUpPhoneInputCountry? = null,
    onCountrySelected: (SumUpPhoneInputCountry) -> Unit = { },
    isAlerted: Boolean = false,
    alertMessage: String? = null,
    validationListener: (Boolean) -> Unit = { },
    modifier: Modifier = Modifier
) {

    // The remember key is phoneNumber, so a new factory lambda is made whenever the caller's value
    // changes.
    val factory: (android.content.Context) -> SumUpPhoneInput = remember(phoneNumber) {
        { context ->
            SumUpPhoneInput(context).apply {
                // Only the text is seeded when the view is built; update puts later values in. The
                // cursor and selection are dropped.
                setPhoneNumber(phoneNumber.text)
            }
        }
    }

    AndroidView(
        factory = factory,
        modifier = modifier,
        update = { view ->
            view.apply {
                // Writing only when the text differs keeps an edit the view just reported from
                // being pushed straight back into it.
                if (phoneNumber.text != getPhoneNumber()) setPhoneNumber(phoneNumber.text)
                setPhoneInputState(sumUpPhoneInputState)
                setAlerted(isAlerted)
                // A null in any of these optional values leaves the view's earlier setting in
                // place rather than clearing it.
                searchHint?.let { setSearchHint(it) }
                emptyListMessage?.let { setEmptyListMessage(it) }
                phoneInputHint?.let { setPhoneInputHint(it) }
                alertMessage?.let { setAlertMessage(it) }
                countriesList?.let { setCountriesList(it) }
                selectedCountry?.let { setSelectedCountry(it) }
                // Picking a country re-checks the number already typed against that country's iso.
                // The alert set here stays until the next update, which applies isAlerted again.
                setSelectedCountryListener { country ->
                    onCountrySelected(country)
                    getPhoneNumber()
                        .isValidPhoneNumber(country.iso)
                        .also(validationListener)
                        .also { setAlerted(it.not()) }
                }
                doAfterTextChanged { text ->
                    onPhoneNumberChange(TextFieldValue(text = text))
                    // Each edit is checked against the view's current selectedCountryCode, not the
                    // selectedCountry argument.
                    text
                        .isValidPhoneNumber(selectedCountryCode)
                        .also(validationListener)
                        .also { setAlerted(it.not()) }
                }
            }
        }
    )
}
