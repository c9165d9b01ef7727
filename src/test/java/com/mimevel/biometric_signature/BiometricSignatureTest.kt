/*
 * Tests the message classes and FormatUtils. Wire lists round-trip to equal objects, with byte
 * arrays compared by content, and short or mistyped lists fail. Keys and payloads convert between
 * Base64, PEM and hex.
 */
package com.mimevel.biometric_signature

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class BiometricSignatureTest {
    /**
     * 91 bytes whose values wrap through negative and positive; as Base64 they make 124
     * characters, which PEM splits into lines of 64 and 60.
     */
    private val bytes = ByteArray(91) { (it * 7 - 100).toByte() }

    @Test
    fun messagesGoToTheirWireListAndBackEqual() {
        val config = CreateKeysConfig(SignatureType.ECDSA, true, false, null, true, "sub", "desc", "Cancel", false, true)
        val result = KeyCreationResult("key", bytes, null, BiometricError.KEY_NOT_FOUND, "EC", 256L,
            null, null, null, false, AuthenticationType.BIOMETRIC)
        val info = KeyInfo(true, true, "RSA", 2048L, false, "pub", null, null, null)

        assertEquals(config, CreateKeysConfig.fromList(config.toList()))
        assertEquals(info, KeyInfo.fromList(info.toList()))
        // Byte arrays compare by content: a copy is equal, another content is not.
        assertEquals(result, KeyCreationResult.fromList(result.toList().toMutableList().also { it[1] = bytes.copyOf() }))
        assertNotEquals(result, result.copy(publicKeyBytes = bytes.copyOf(90)))
        assertNotEquals(config, config.copy(cancelButtonText = "Back"))
        assertNotEquals(info, info.copy(keySize = 4096L))
    }

    @Test
    fun malformedWireListsFail() {
        // Each list is one entry short of its class's fields, so reading the last index fails.
        assertThrows<IndexOutOfBoundsException> { CreateKeysConfig.fromList(List(9) { null }) }
        assertThrows<IndexOutOfBoundsException> { KeyCreationResult.fromList(List(10) { null }) }
        assertThrows<IndexOutOfBoundsException> { KeyInfo.fromList(List(8) { null }) }
        // An Int 2048 where the key size, a Long, is expected fails the cast rather than being
        // converted.
        assertThrows<ClassCastException> { KeyInfo.fromList(listOf(null, null, null, 2048, null, null, null, null, null)) }
        // A string where the signature type enum is expected fails the cast.
        assertThrows<ClassCastException> { CreateKeysConfig.fromList(listOf("RSA") + List(9) { null }) }
    }

    @Test
    fun formatOutputGivesEachKeyFormat() {
        val base64 = android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)
        assertEquals(base64, FormatUtils.formatOutput(bytes, KeyFormat.BASE64).value)
        // RAW output is the same Base64 text as BASE64.
        assertEquals(base64, FormatUtils.formatOutput(bytes, KeyFormat.RAW).value)

        // The label given is used in the armour lines and returned as pemLabel.
        val pem = FormatUtils.formatOutput(bytes, KeyFormat.PEM, "EC PUBLIC KEY")
        val lines = pem.value.lines()
        assertEquals("-----BEGIN EC PUBLIC KEY-----", lines.first())
        assertEquals("-----END EC PUBLIC KEY-----", lines.last())
        assertEquals(listOf(64, 60), lines.subList(1, lines.size - 1).map { it.length })
        assertEquals(base64, lines.subList(1, lines.size - 1).joinToString(""))
        assertEquals("EC PUBLIC KEY", pem.pemLabel)

        // Hex is lower-case with two digits per byte, giving ff for -1 and 80 for -128.
        assertEquals("00ff7f80", FormatUtils.formatOutput(byteArrayOf(0, -1, 127, -128), KeyFormat.HEX).value)
    }

    @Test
    fun parsePayloadReadsEachPayloadFormat() {
        assertArrayEquals(bytes, FormatUtils.parsePayload(FormatUtils.formatOutput(bytes, KeyFormat.BASE64).value, PayloadFormat.BASE64))
        // A RAW payload is decoded as Base64, so RAW output reads back to the same bytes.
        assertArrayEquals(bytes, FormatUtils.parsePayload(FormatUtils.formatOutput(bytes, KeyFormat.RAW).value, PayloadFormat.RAW))
        assertArrayEquals(bytes, FormatUtils.parsePayload(FormatUtils.bytesToHex(bytes), PayloadFormat.HEX))
        // An odd-length hex string is read as if it began with a zero, so abc gives 0a bc.
        assertArrayEquals(byteArrayOf(0x0a, 0xbc.toByte()), FormatUtils.parsePayload("abc", PayloadFormat.HEX))
        assertArrayEquals(byteArrayOf(), FormatUtils.parsePayload("", PayloadFormat.HEX))
        // A non-hex digit throws.
        assertThrows<NumberFormatException> { FormatUtils.parsePayload("0g", PayloadFormat.HEX) }
    }

    private inline fun <reified T : Throwable> assertThrows(noinline block: () -> Unit) {
        org.junit.Assert.assertThrows(T::class.java, block)
    }
}
