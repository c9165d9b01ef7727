/*
 * Enums for key and payload formats, signature types, errors and authentication modes, plus an
 * equality helper.
 */
package com.mimevel.biometric_signature

/** Output formats for public keys. */
enum class KeyFormat { BASE64, PEM, HEX, RAW }

/** Input formats for payloads. */
enum class PayloadFormat { BASE64, RAW, HEX }

enum class SignatureType { RSA, ECDSA }

enum class BiometricError { CANCELLED, NOT_AVAILABLE, NOT_ENROLLED, LOCKED_OUT, KEY_NOT_FOUND, UNKNOWN }

enum class AuthenticationType { BIOMETRIC, DEVICE_CREDENTIAL, BIOMETRIC_OR_DEVICE_CREDENTIAL }

object BiometricSignatureApiPigeonUtils {
  /** Lists compare element by element and byte arrays by content; anything else with ==. */
  fun deepEquals(a: Any?, b: Any?): Boolean {
    // Byte arrays are checked first, because == on arrays compares identity.
    if (a is ByteArray && b is ByteArray) {
      return a.contentEquals(b)
    }
    if (a is List<*> && b is List<*>) {
      // Recursing lets a list holding a byte array equal a list holding a copy of it; lists of
      // different sizes are unequal without comparing elements.
      return a.size == b.size && a.indices.all { deepEquals(a[it], b[it]) }
    }
    return a == b
  }
}
