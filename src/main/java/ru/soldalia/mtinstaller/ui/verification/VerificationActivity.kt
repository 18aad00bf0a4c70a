/*
 * Drives phone-number verification: the user picks a country code and types a number, requests a
 * code, then enters it in a dialog before the verified result is returned to the caller. The view
 * model publishes form state and verification results, and this activity reacts to each through
 * LiveData observers. The country table maps each code to a display name and an allowed digit
 * count, and it feeds the spinner adapter, the phone input filter and the request-button check.
 * The dialog is shown under the "code_input" tag, so a later failed verification can find it and
 * clear the code.
 */
package ru.soldalia.mtinstaller.ui.verification

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NavUtils
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import kotlinx.android.synthetic.main.activity_verification.*
import mu.KotlinLogging
import ru.soldalia.mtinstaller.R
import ru.soldalia.mtinstaller.ui.interactive.error
import ru.soldalia.mtinstaller.ui.interactive.notify
import ru.soldalia.mtinstaller.ui.verification.layout.CountryCodeAdapter
import ru.soldalia.mtinstaller.ui.verification.layout.PhoneInputFilter
import ru.soldalia.mtinstaller.utils.toIntRangeOrNull

class VerificationActivity : AppCompatActivity(), CodeVerificationDialog.ICodeConfirmed {

    private lateinit var verificationViewModel: VerificationViewModel

    /**
     * Lazy map from country code to a pair of name and allowed digit range, zipped from three
     * parallel string arrays. zip stops at the shortest array. toMap keeps the last entry for a
     * repeated code and keeps insertion order, so first() gives the first country.
     */
    private val mCountryPhoneLengthItems: Map<String, Pair<String, IntRange>> by lazy {
        val countryCodes = resources.getStringArray(R.array.country_codes)
        val countryCodeNames = resources.getStringArray(R.array.country_code_names)
        val countryPhoneLengths = resources.getStringArray(R.array.country_phone_lengths).map {
            val length = it.toIntOrNull()
            // "10" becomes 10..10; a string that neither parses as an int nor converts with
            // toIntRangeOrNull falls back to 1..99.
            length?.let { IntRange(it, it) } ?: it.toIntRangeOrNull() ?: IntRange(1, 99)
        }
        countryCodes.zip(countryCodeNames.zip(countryPhoneLengths)).toMap()
    }

    private val mLogger = KotlinLogging.logger("VerificationActivity")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verification)

        mLogger.info { "VerificationActivity opened" }

        verificationViewModel = ViewModelProvider(this, VerificationViewModelFactory())
            .get(VerificationViewModel::class.java)

        verificationViewModel.verificationFormState.observe(this, Observer {
            val verificationState = it ?: return@Observer

            if (verificationState.inviteCodeError != null) {
                this.error(verificationState.inviteCodeError)
                return@Observer
            }

            // The phone string is built before the input is cleared; reversing these steps would
            // report only the country code.
            if (verificationState.inviteCodeSent) {
                val phone =
                    "${(country_code.selectedItem as Pair<String, String>).first} ${editTextPhone.text}"
                this.notify("${getString(R.string.notify_code_sent)}$phone")
                editTextPhone.text.clear()
                openCodeVerificationDialog()
            }

        })

        verificationViewModel.verificationResult.observe(this, Observer {
            val verificationResult = it ?: return@Observer

            if (verificationResult.error != null) {
                this.error(verificationResult.error)
                // A failed verification leaves the dialog open, and only the entered code is
                // cleared so the user can retry.
                supportFragmentManager.findFragmentByTag("code_input")?.apply {
                    with(this as CodeVerificationDialog) { clearCode() }
                }
                return@Observer
            }

            if (verificationResult.success != null) {
                verificationResult.success.apply {
                    title = getString(R.string.title_uls_settings)
                }
                // The caller receives the verified object under "verified_employee" with
                // RESULT_OK, and the activity then closes.
                setResult(
                    Activity.RESULT_OK,
                    Intent().apply { putExtra("verified_employee", verificationResult.success) })
                finish()
            }
        })

        initViews()
    }

    private fun initViews() {
        toolbar.apply {
            title = resources.getString(R.string.title_verification)
            setNavigationOnClickListener { NavUtils.navigateUpFromSameTask(this@VerificationActivity) }
        }

        country_code.apply {
            adapter = CountryCodeAdapter(
                this@VerificationActivity, R.layout.spinner_country_code_item,
                R.id.country_code_name, mCountryPhoneLengthItems.map {
                    it.key to it.value.first
                }.toTypedArray()
            )
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // An unknown code falls back to 1..99, the same default used when parsing the
                    // table.
                    val range =
                        mCountryPhoneLengthItems[(selectedItem as Pair<String, String>).first]?.second
                            ?: IntRange(1, 99)
                    this@VerificationActivity.findViewById<EditText>(R.id.editTextPhone).apply {
                        val phoneInputFilter =
                            filters.filterIsInstance<PhoneInputFilter>().firstOrNull()
                        if (phoneInputFilter != null) {
                            phoneInputFilter.range = range
                            // Digits beyond the new maximum are cut off. For example, with 12
                            // characters and range 10..10, diff is 2 and characters 10 to 12 are
                            // deleted.
                            val phoneLength = length()
                            val diff = phoneLength - range.last
                            if (diff > 0) {
                                text.delete(phoneLength - diff, phoneLength)
                            }
                            // The button state is recalculated because the range and possibly the
                            // text have changed.
                            enableRequestIfReady()
                        } else {
                            mLogger.error("Could not locate PhoneInputFilter")
                        }
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                    // Do nothing
                }
            }
        }

        editTextPhone.apply {
            // This replaces any filters set in the layout and starts with the first country's
            // range. If the code arrays are empty, first() throws NoSuchElementException.
            filters = arrayOf(
                PhoneInputFilter(
                    mCountryPhoneLengthItems.values.first().second
                )
            )
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    enableRequestIfReady()
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }
            })
        }

        numberPadLayout.apply {
            setNumberOnClickListener {
                this@VerificationActivity.findViewById<EditText>(R.id.editTextPhone).apply {
                    append((it as Button).text)
                }
            }
            // Removes only the last character and does nothing when the field is empty.
            setDeleteOnClickListener {
                with(this@VerificationActivity.findViewById<EditText>(R.id.editTextPhone)) {
                    if (length() > 0) {
                        val start = length() - 1
                        if (start == -1) {
                            return@setDeleteOnClickListener
                        }
                        text.delete(start, start + 1)
                    }
                }
            }
        }

        requestButton.apply {
            setOnClickListener {
                val phone =
                    "${(country_code.selectedItem as Pair<String, String>).first} ${editTextPhone.text}"
                mLogger.info { "Request code button pressed" }
                // Only digits are sent, so the separating space and any other symbols are
                // stripped. For a hypothetical code "+7" and "900 123", "7900123" is sent.
                verificationViewModel.requestCode(phone.filter { it.isDigit() })
            }
        }

        verifyButton.apply {
            setOnClickListener {
                mLogger.info { "Verify button pressed" }
                openCodeVerificationDialog()
            }
        }
    }

    /**
     * A null code from the dialog is sent to verification as an empty string.
     */
    override fun onCodeConfirmed(code: String?) {
        verificationViewModel.verify(code.orEmpty())
    }

    /**
     * Enables the request button only when the count of digits, ignoring other characters, falls
     * inclusively within the selected country's range. With range 10..10, nine digits leave the
     * button disabled.
     */
    internal fun enableRequestIfReady() {
        val phoneLength = editTextPhone.text.count { it.isDigit() }
        val code = (country_code.selectedItem as Pair<String, String>).first
        val phoneLengthRange =
            mCountryPhoneLengthItems[code]?.second
                ?: IntRange(1, 99)
        requestButton.isEnabled =
            (phoneLength <= phoneLengthRange.last) && (phoneLength >= phoneLengthRange.first)
    }

    private fun openCodeVerificationDialog() {
        CodeVerificationDialog().apply {
            val ft: FragmentTransaction = supportFragmentManager.beginTransaction()
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            // The "code_input" tag must match the lookup in the verification-result observer.
            show(ft, "code_input")
        }
    }
}
