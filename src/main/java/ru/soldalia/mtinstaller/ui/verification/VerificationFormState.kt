/*
 * Holds the invite-code request outcome: an error to show, or whether a code was sent.
 */
package ru.soldalia.mtinstaller.ui.verification

import ru.soldalia.mtinstaller.data.model.VerificationError

data class VerificationFormState(val inviteCodeError: VerificationError? = null,
                                 val inviteCodeSent: Boolean = false)
