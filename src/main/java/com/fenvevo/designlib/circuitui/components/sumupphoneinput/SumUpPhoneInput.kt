/*
 * Builds a phone number field with a country picker out of plain Android views. The init block
 * stacks an input row (country button and number field), an alert line and a hidden picker. A tap
 * on the country button toggles the picker, and the search field narrows the country list by name.
 * Picking a row selects that country, closes the picker and calls the country listener. The
 * filtered list is kept in shownCountries so that a tapped position maps back to its country, and
 * setCountriesList applies the current query again.
 */
package com.fenvevo.designlib.circuitui.components.sumupphoneinput

import android.content.Context
import android.text.InputType
import android.view.Gravity
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import com.fenvevo.designlib.circuitui.R
import com.fenvevo.designlib.circuitui.models.SumUpPhoneInputState
import com.fenvevo.designlib.circuitui.models.phoneinput.SumUpPhoneInputCountry

/**
 * A phone number field with a country picker. The picker, opened by a tap on the country, is a
 * list of countries filtered by a search field; it shows a message when nothing matches. In the
 * alert state the number turns red and the alert message shows under it.
 */
class SumUpPhoneInput(context: Context) : LinearLayout(context) {

    private val countryButton = TextView(context)
    private val numberField = EditText(context)
    private val alertView = TextView(context)
    private val picker = LinearLayout(context)
    private val searchField = EditText(context)
    private val countryList = ListView(context)
    private val emptyView = TextView(context)
    /**
     * The adapter holds only names; shownCountries keeps the matching country objects at the same
     * positions.
     */
    private val countryAdapter = ArrayAdapter<String>(context, android.R.layout.simple_list_item_1)

    /**
     * countries is the full list; shownCountries is the subset matching the search query, in the
     * same order.
     */
    private var countries: List<SumUpPhoneInputCountry> = emptyList()
    private var shownCountries: List<SumUpPhoneInputCountry> = emptyList()
    private var selectedCountry: SumUpPhoneInputCountry? = null
    /**
     * Listeners start as no-ops, so changes made before a listener is set go unreported; each
     * setter replaces the previous listener.
     */
    private var countryListener: (SumUpPhoneInputCountry) -> Unit = {}
    private var textListener: (String) -> Unit = {}

    /** The ISO code of the selected country, or an empty string when none is selected. */
    val selectedCountryCode: String
        get() = selectedCountry?.iso.orEmpty()

    init {
        orientation = VERTICAL
        // The one gap dimension is used as padding on all four sides of the country button.
        val padding = resources.getDimensionPixelSize(R.dimen.sumup_views_gap)
        val inputRow = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(countryButton)
            // Width 0 with weight 1 makes the number field fill the rest of the row after the
            // country button.
            addView(numberField, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        countryButton.setPadding(padding, padding, padding, padding)
        // Each tap flips the picker's visibility, so a second tap closes it without selecting
        // anything.
        countryButton.setOnClickListener { picker.isVisible = !picker.isVisible }
        numberField.inputType = InputType.TYPE_CLASS_PHONE
        // This fires after every edit, including text set through setPhoneNumber.
        numberField.doAfterTextChanged { textListener(it.toString()) }
        alertView.setTextColor(ContextCompat.getColor(context, R.color.sumup_views_alert))
        countryList.adapter = countryAdapter
        // ListView shows emptyView in place of the list while the adapter has no rows, which is
        // how the empty message appears.
        countryList.emptyView = emptyView
        countryList.setOnItemClickListener { _, _, position, _ ->
            val country = shownCountries[position]
            // Selecting from the list calls the listener, whereas calling setSelectedCountry
            // directly does not.
            setSelectedCountry(country)
            picker.isVisible = false
            countryListener(country)
        }
        // Each change to the search text filters the full list again.
        searchField.doAfterTextChanged { showCountries(it.toString()) }
        picker.orientation = VERTICAL
        picker.addView(searchField)
        picker.addView(countryList, LayoutParams(LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.sumup_views_picker_height)))
        picker.addView(emptyView)
        picker.isVisible = false
        addView(inputRow, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(alertView)
        addView(picker, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // The view starts out of the alert state: normal text colour and the alert line hidden.
        setAlerted(false)
    }

    fun setPhoneNumber(phoneNumber: String) {
        numberField.setText(phoneNumber)
    }

    fun getPhoneNumber(): String = numberField.text.toString()

    /**
     * Only isEnabled is read here, and it applies to both the number field and the country button.
     */
    fun setPhoneInputState(state: SumUpPhoneInputState) {
        numberField.isEnabled = state.isEnabled
        countryButton.isEnabled = state.isEnabled
    }

    /**
     * Both the number's colour and the alert line's visibility follow the flag; the message text
     * comes from setAlertMessage.
     */
    fun setAlerted(alerted: Boolean) {
        val color = if (alerted) R.color.sumup_views_alert else R.color.sumup_views_text
        numberField.setTextColor(ContextCompat.getColor(context, color))
        alertView.isVisible = alerted
    }

    fun setSearchHint(hint: String) {
        searchField.hint = hint
    }

    fun setEmptyListMessage(message: String) {
        emptyView.text = message
    }

    fun setPhoneInputHint(hint: String) {
        numberField.hint = hint
    }

    fun setAlertMessage(message: String) {
        alertView.text = message
    }

    fun setCountriesList(countries: List<SumUpPhoneInputCountry>) {
        this.countries = countries
        showCountries(searchField.text.toString())
    }

    /**
     * The button shows the ISO code; no listener is called from here.
     */
    fun setSelectedCountry(country: SumUpPhoneInputCountry) {
        selectedCountry = country
        countryButton.text = country.iso
    }

    fun setSelectedCountryListener(listener: (SumUpPhoneInputCountry) -> Unit) {
        countryListener = listener
    }

    /** Calls [action] with the number after each change; it replaces the action set before. */
    fun doAfterTextChanged(action: (String) -> Unit) {
        textListener = action
    }

    private fun showCountries(query: String) {
        // Matching is a case-insensitive substring test on the name. For example, the query "ger"
        // keeps "Germany", and an empty query keeps every country.
        shownCountries = countries.filter { it.name.contains(query, ignoreCase = true) }
        // Clearing and then adding replaces the adapter's rows with the new matches.
        countryAdapter.clear()
        countryAdapter.addAll(shownCountries.map { it.name })
    }
}
