/*
 * Runs two-step phone verification. requestCode asks the repository to send an invite code and
 * posts a VerificationFormState. verify then exchanges that code for a VerifiedEmployee or an
 * error, posted as a VerificationResult. Both launch on the IO dispatcher and use postValue, so
 * observers get results on the main thread. The test phone number skips the repository, so
 * requestCode must run before verify for the test code to work.
 */
package ru.soldalia.mtinstaller.ui.verification

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.github.kittinunf.result.Result

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import ru.soldalia.mtinstaller.data.VerificationRepository
import ru.soldalia.mtinstaller.data.model.ULSSettings
import ru.soldalia.mtinstaller.data.model.VerificationError
import ru.soldalia.mtinstaller.data.model.VerifiedEmployee

class VerificationViewModel(private val verificationRepository: VerificationRepository) : ViewModel() {

    companion object {
        const val TEST_VERIFICATION_CODE = "341682"
        const val TEST_PHONE_NUMBER = "70000000000"
        const val TEST_MT_VERSION = "4.6.13.1"

        const val TEST_MT_APK_URL = "https://apiuls.installer.example/dir/mt/default/4install/android/stmobile.apk"
    }

    // Set when the test phone number is entered; enables the test verification code
    private var _testMode = false

    private val _verificationForm = MutableLiveData<VerificationFormState>()
    val verificationFormState: LiveData<VerificationFormState> = _verificationForm

    private val _verificationResult = MutableLiveData<VerificationResult>()
    val verificationResult: LiveData<VerificationResult> = _verificationResult


    /**
     * Returns the launched Job so callers can join or cancel it.
     */
    fun verify(inviteCode: String): Job {

        return viewModelScope.launch(Dispatchers.IO) {

            // The test code works only after requestCode has turned on test mode; otherwise it
            // goes to the repository like any other code.
            if (_testMode && inviteCode == TEST_VERIFICATION_CODE) {
                _verificationResult.postValue(VerificationResult(testEmployee()))
                return@launch
            }

            // Success and failure each fill one field of the result and leave the other null.
            when (val result = verificationRepository.verify(inviteCode)) {
                is Result.Success -> _verificationResult.postValue(VerificationResult(success = result.value))
                is Result.Failure -> _verificationResult.postValue(VerificationResult(error = result.error))
            }
        }
    }

    private fun testEmployee(): VerifiedEmployee {
        return VerifiedEmployee(
            appSource = TEST_MT_APK_URL,
            appVersion = TEST_MT_VERSION,
            exchangeType = ULSSettings.ExchangeType.DEX,
            authToken = "",
            exchangeServer = listOf(""),
            login = "",
            password = "",
        )
    }

    fun requestCode(number: String): Job {

        return viewModelScope.launch(Dispatchers.IO) {

            // Reassigned on every request, so entering a different number afterwards turns test
            // mode back off.
            _testMode = number == TEST_PHONE_NUMBER

            if (_testMode) {
                _verificationForm.postValue(VerificationFormState(inviteCodeSent = true))
                return@launch
            }

            when (val result = verificationRepository.requestCode(number)) {
                is Result.Success -> _verificationForm.postValue(VerificationFormState(inviteCodeSent = true))
                is Result.Failure -> _verificationForm.postValue(VerificationFormState(inviteCodeError = result.error))
            }
        }
    }
}
