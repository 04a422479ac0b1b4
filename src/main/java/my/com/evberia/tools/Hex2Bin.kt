/*
 * String helpers for SHA-1 hashing to lowercase hex, Base64 encoding, and turning hex pairs back
 * into characters; text is encoded as ISO-8859-1, one byte per character.
 */
package my.com.evberia.tools

import android.util.Base64
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object Hex2Bin
{
    private fun convertToHex(data: ByteArray): String {
        val buf = StringBuilder()
        for (b in data) {
            // High nibble first: ushr plus the mask keeps sign-extended negative bytes within 0 to
            // 15, so byte 0xAB gives 'a' and then 'b'.
            var halfByte = b.toInt().ushr(4) and 0x0F
            var twoHalves = 0
            do {
                buf.append((if (halfByte in 0..9) '0' + halfByte else 'a' + (halfByte - 10)).toChar())
                halfByte = b.toInt() and 0x0F
            } while (twoHalves++ < 1)
        }
        return buf.toString()
    }

    @Throws(NoSuchAlgorithmException::class, UnsupportedEncodingException::class)
    // SHA-1 digest of the text as a lowercase hex string
    fun SHA1(text: String): String {
        val md = MessageDigest.getInstance("SHA-1")
        val textBytes = text.toByteArray(charset("iso-8859-1"))
        md.update(textBytes, 0, textBytes.size)
        val sha1hash = md.digest()
        return convertToHex(sha1hash)
    }

    // Returns null if encoding fails; NO_WRAP keeps the result on one line.
    fun toBase64(message:String):String? {
        try {
            val data: ByteArray?
            data = message.toByteArray(charset("iso-8859-1"))
            return Base64.encodeToString(data, Base64.NO_WRAP)

        }
        catch (e:Exception) {
            e.printStackTrace()
        }
        return null
    }

    // Expects an even-length hex string: each pair becomes one char, so "4142" gives "AB"; an odd
    // length throws at the last pair.
    fun Bin2String(hex: String):String
    {
        // Split hex string in 2-char length substrings and
        // convert to int
        val sb = StringBuilder()
        var i = 0
        while (i < hex.length) {
            val str = hex.substring(i, i + 2)
            val n = str.toInt(16).toChar()
            sb.append(n)
            i += 2
        }
        return sb.toString()
    }
}
