/*
 * Carries a verification outcome: a verified employee on success or an error on failure.
 */
package ru.soldalia.mtinstaller.ui.verification

import ru.soldalia.mtinstaller.data.model.VerificationError
import ru.soldalia.mtinstaller.data.model.VerifiedEmployee

data class VerificationResult(
    val success: VerifiedEmployee? = null,
    val error: VerificationError? = null
)
