/*
 * Builds the verification view model for ViewModelProvider: each create call wires a new
 * VerificationDataSource into a new VerificationRepository and returns a new
 * VerificationViewModel, whatever model class is asked for.
 */
package ru.soldalia.mtinstaller.ui.verification

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import ru.soldalia.mtinstaller.data.VerificationDataSource
import ru.soldalia.mtinstaller.data.VerificationRepository

/**
 * Creates VerificationViewModel on top of the ULS data source.
 */
class VerificationViewModelFactory : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return VerificationViewModel(VerificationRepository(VerificationDataSource())) as T
    }
}
