/*
 * Holds the optional settings for creating keys and converts them to and from a positional list,
 * with equality and hashing built on that list. fromList reads ten entries by index in the same
 * order that toList writes them, so any change to the fields must change both methods together.
 */
package com.mimevel.biometric_signature

data class CreateKeysConfig (
  val signatureType: SignatureType? = null,
  val enforceBiometric: Boolean? = null,
  val setInvalidatedByBiometricEnrollment: Boolean? = null,
  val useDeviceCredentials: Boolean? = null,
  val enableDecryption: Boolean? = null,
  val promptSubtitle: String? = null,
  val promptDescription: String? = null,
  val cancelButtonText: String? = null,
  val failIfExists: Boolean? = null,
  val requireAuthentication: Boolean? = null
)
{
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): CreateKeysConfig {
      // Each entry is cast to its nullable type, so null passes through; a list shorter than ten
      // throws on indexing, and an entry of the wrong type throws ClassCastException.
      val signatureType = pigeonVar_list[0] as SignatureType?
      val enforceBiometric = pigeonVar_list[1] as Boolean?
      val setInvalidatedByBiometricEnrollment = pigeonVar_list[2] as Boolean?
      val useDeviceCredentials = pigeonVar_list[3] as Boolean?
      val enableDecryption = pigeonVar_list[4] as Boolean?
      val promptSubtitle = pigeonVar_list[5] as String?
      val promptDescription = pigeonVar_list[6] as String?
      val cancelButtonText = pigeonVar_list[7] as String?
      val failIfExists = pigeonVar_list[8] as Boolean?
      val requireAuthentication = pigeonVar_list[9] as Boolean?
      return CreateKeysConfig(signatureType, enforceBiometric, setInvalidatedByBiometricEnrollment, useDeviceCredentials, enableDecryption, promptSubtitle, promptDescription, cancelButtonText, failIfExists, requireAuthentication)
    }
  }
  /**
   * This order fixes the position of each field that fromList reads back.
   */
  fun toList(): List<Any?> {
    return listOf(
      signatureType,
      enforceBiometric,
      setInvalidatedByBiometricEnrollment,
      useDeviceCredentials,
      enableDecryption,
      promptSubtitle,
      promptDescription,
      cancelButtonText,
      failIfExists,
      requireAuthentication,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other !is CreateKeysConfig) {
      return false
    }
    if (this === other) {
      return true
    }
    // Equality compares the list forms, so it covers all ten fields in order.
    return BiometricSignatureApiPigeonUtils.deepEquals(toList(), other.toList())
  }

  /**
   * Hashes the same ten-value list that equals compares.
   */
  override fun hashCode(): Int = toList().hashCode()
}
