package com.mimevel.biometric_signature

import android.util.Base64

/**
 * Utility object for formatting key output and payload input.
 * Provides formatting functions for public keys and parsing for payloads.
 */
object FormatUtils {

    /**
     * Result of formatting a key, containing the formatted string value and format type.
     */
    data class FormattedOutput(
        val value: String,
        val format: KeyFormat,
        val pemLabel: String? = null
    )

    /**
     * Formats public key bytes according to the specified output format.
     *
     * @param bytes The raw public key bytes
     * @param format The requested output format
     * @param label Label used for PEM format (defaults to "PUBLIC KEY")
     * @return FormattedOutput containing the formatted string value and metadata
     */
    fun formatOutput(
        bytes: ByteArray,
        format: KeyFormat,
        label: String = "PUBLIC KEY"
    ): FormattedOutput {
        return when (format) {
            KeyFormat.BASE64 -> FormattedOutput(
                value = Base64.encodeToString(bytes, Base64.NO_WRAP),
                format = format
            )

            KeyFormat.PEM -> {
                val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
                // Base64 is encoded without line breaks, so the PEM body is split only here, into
                // 64-character lines. A 91-byte key gives 124 characters, wrapped as lines of 64
                // and 60.
                val wrapped = base64.chunked(64).joinToString("\n")
                val pemValue = "-----BEGIN $label-----\n$wrapped\n-----END $label-----"
                FormattedOutput(
                    value = pemValue,
                    format = format,
                    pemLabel = label
                )
            }

            KeyFormat.HEX -> FormattedOutput(
                value = bytesToHex(bytes),
                format = format
            )

            // RAW gives the same Base64 string as BASE64, because the value field is a String.
            KeyFormat.RAW -> FormattedOutput(
                value = Base64.encodeToString(bytes, Base64.NO_WRAP),
                format = format
            )
        }
    }

    /**
     * Parses a payload string according to the specified input format.
     *
     * @param payload The payload string to parse
     * @param format The format of the payload string
     * @return The raw bytes of the payload
     */
    fun parsePayload(payload: String, format: PayloadFormat): ByteArray {
        return when (format) {
            PayloadFormat.BASE64 -> Base64.decode(payload, Base64.NO_WRAP)
            // RAW payloads are also read as Base64 text, matching RAW output.
            PayloadFormat.RAW -> Base64.decode(payload, Base64.NO_WRAP)
            PayloadFormat.HEX -> hexToBytes(payload)
        }
    }

    /**
     * Converts a byte array to a lowercase hexadecimal string.
     *
     * @param bytes The byte array to convert
     * @return Hexadecimal string representation
     */
    fun bytesToHex(bytes: ByteArray): String {
        // A negative byte prints as its unsigned value, so each byte is exactly two digits: -1
        // becomes "ff".
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Converts a hexadecimal string to a byte array.
     *
     * @param hex The hexadecimal string to convert
     * @return The byte array representation
     */
    fun hexToBytes(hex: String): ByteArray {
        // An odd-length string gets a leading zero, so "abc" parses as 0x0a, 0xbc. Non-hex
        // characters throw NumberFormatException, and an empty string gives an empty array.
        val cleanHex = if (hex.length % 2 != 0) "0$hex" else hex
        return cleanHex.chunked(2)
            .map { it.toInt(16).toByte() }
            .toByteArray()
    }
}
