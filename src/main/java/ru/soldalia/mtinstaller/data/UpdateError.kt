/*
 * An exception with no message. VerificationError.fromFuelError maps it to NoAvailableUpdate.
 */
package ru.soldalia.mtinstaller.data

class UpdateError : Exception()
