package com.mimevel.biometric_signature

/** Result of creating a key pair. */
data class KeyCreationResult (
  val publicKey: String? = null,
  val publicKeyBytes: ByteArray? = null,
  val error: String? = null,
  val code: BiometricError? = null,
  val algorithm: String? = null,
  val keySize: Long? = null,
  /** Public key from the decrypting keypair (hybrid mode only). */
  val decryptingPublicKey: String? = null,
  /** Algorithm of the decrypting keypair (hybrid mode only). */
  val decryptingAlgorithm: String? = null,
  /** Key size in bits of the decrypting keypair (hybrid mode only). */
  val decryptingKeySize: Long? = null,
  /** True if this key has both signing and decrypting keypairs. */
  val isHybridMode: Boolean? = null,
  val authenticationType: AuthenticationType? = null
)
{
  /**
   * The element order is the positional encoding that fromList reads back. A new field must be
   * appended at the same index in both places.
   */
  fun toList(): List<Any?> {
    return listOf(
      publicKey,
      publicKeyBytes,
      error,
      code,
      algorithm,
      keySize,
      decryptingPublicKey,
      decryptingAlgorithm,
      decryptingKeySize,
      isHybridMode,
      authenticationType,
    )
  }
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): KeyCreationResult {
      // Indices must match toList. A list shorter than eleven elements throws
      // IndexOutOfBoundsException, and an element of another type fails its cast.
      val publicKey = pigeonVar_list[0] as String?
      val publicKeyBytes = pigeonVar_list[1] as ByteArray?
      val error = pigeonVar_list[2] as String?
      val code = pigeonVar_list[3] as BiometricError?
      val algorithm = pigeonVar_list[4] as String?
      val keySize = pigeonVar_list[5] as Long?
      val decryptingPublicKey = pigeonVar_list[6] as String?
      val decryptingAlgorithm = pigeonVar_list[7] as String?
      val decryptingKeySize = pigeonVar_list[8] as Long?
      val isHybridMode = pigeonVar_list[9] as Boolean?
      val authenticationType = pigeonVar_list[10] as AuthenticationType?
      return KeyCreationResult(publicKey, publicKeyBytes, error, code, algorithm, keySize, decryptingPublicKey, decryptingAlgorithm, decryptingKeySize, isHybridMode, authenticationType)
    }
  }
  override fun equals(other: Any?): Boolean {
    if (other !is KeyCreationResult) {
      return false
    }
    if (this === other) {
      return true
    }
    // Deep comparison so byte arrays are compared by content
    return BiometricSignatureApiPigeonUtils.deepEquals(toList(), other.toList())
  }

  override fun hashCode(): Int = toList().map { (it as? ByteArray)?.contentHashCode() ?: it.hashCode() }.hashCode()
}
