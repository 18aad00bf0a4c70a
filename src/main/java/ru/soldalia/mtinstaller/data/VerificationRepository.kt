/*
 * Passes code requests and invite-code verification straight to a VerificationDataSource. It
 * returns that source's Result unchanged and adds no checks of its own.
 */
package ru.soldalia.mtinstaller.data

import com.github.kittinunf.result.Result

import ru.soldalia.mtinstaller.data.model.VerificationError
import ru.soldalia.mtinstaller.data.model.VerifiedEmployee

class VerificationRepository(val dataSource: VerificationDataSource) {

    fun requestCode(number: String): Result<Boolean, VerificationError> {
        return dataSource.requestCode(number)
    }

    fun verify(inviteCode: String): Result<VerifiedEmployee, VerificationError> {
        return dataSource.verify(inviteCode)
    }
}
