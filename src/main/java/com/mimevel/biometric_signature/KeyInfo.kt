/*
 * Carries key metadata as nine nullable fields that travel as a fixed-order list. toList flattens
 * them in declaration order, fromList rebuilds them by the same positions, and equality compares
 * those lists, so all three depend on one ordering.
 */
package com.mimevel.biometric_signature

/**
 * Key Info data class
 */
data class KeyInfo(
    val exists: Boolean? = null,
    val isValid: Boolean? = null,
    val algorithm: String? = null,
    val keySize: Long? = null,
    val isHybridMode: Boolean? = null,
    val publicKey: String? = null,
    val decryptingPublicKey: String? = null,
    val decryptingAlgorithm: String? = null,
    val decryptingKeySize: Long? = null,
) {
    /**
     * The list order is the wire format: index 0 is exists and index 8 is decryptingKeySize,
     * matching fromList.
     */
    fun toList(): List<Any?> = listOf(exists, isValid, algorithm, keySize, isHybridMode, publicKey, decryptingPublicKey, decryptingAlgorithm, decryptingKeySize)

    override fun equals(other: Any?): Boolean {
        if (other !is KeyInfo) {
            return false
        }
        if (this === other) {
            return true
        }
        // Compares both flattened lists through deepEquals instead of the data class's own field
        // comparison.
        return BiometricSignatureApiPigeonUtils.deepEquals(toList(), other.toList())
    }

    override fun hashCode(): Int = toList().hashCode()

    companion object {
        // Needs at least nine entries, or indexing throws; a null entry becomes a null field, but
        // a non-null entry of another type fails its cast.
        fun fromList(pigeonVar_list: List<Any?>): KeyInfo {
            val exists = pigeonVar_list[0] as Boolean?
            val isValid = pigeonVar_list[1] as Boolean?
            val algorithm = pigeonVar_list[2] as String?
            val keySize = pigeonVar_list[3] as Long?
            val isHybridMode = pigeonVar_list[4] as Boolean?
            val publicKey = pigeonVar_list[5] as String?
            val decryptingPublicKey = pigeonVar_list[6] as String?
            val decryptingAlgorithm = pigeonVar_list[7] as String?
            val decryptingKeySize = pigeonVar_list[8] as Long?
            return KeyInfo(exists, isValid, algorithm, keySize, isHybridMode, publicKey, decryptingPublicKey, decryptingAlgorithm, decryptingKeySize)
        }
    }
}
