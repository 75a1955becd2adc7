/*
 * Encrypts strings with AES through the "BC" provider and returns the ciphertext as single-line
 * Base64; aesDecode reverses both steps. Each call builds a fresh Cipher from the same fixed key
 * bytes and the shared ALGORITHM, so only aesDecode with this key reads what aesEncode produced.
 */
package com.priritro.mobile.language.utils

import android.util.Base64
import java.nio.charset.Charset
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object AESUtil {

    private const val encryptKey = "YOUR_AES_KEY_16B"
    const val ALGORITHM = "AES/ECB/PKCS7Padding"

    fun aesEncode(str: String): String {
        var result: ByteArray? = null
        try {
            val cipher: Cipher = Cipher.getInstance(ALGORITHM, "BC")
            val key = SecretKeySpec(encryptKey.toByteArray(), "AES")
            cipher.init(Cipher.ENCRYPT_MODE, key)
            val bs: ByteArray = str.toByteArray(Charset.forName("UTF-8"))
            result = cipher.doFinal(bs)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Base64 output uses NO_WRAP, and any CR or LF that remains is stripped as well, so the
        // ciphertext always travels as one line.
        return base64Encode(result!!).replace("(\\r\\n|\\r|\\n|\\n\\r)".toRegex(), "")
    }


    fun aesDecode(data: String): String {
        var result: ByteArray? = null
        try {
            val cipher: Cipher = Cipher.getInstance(ALGORITHM, "BC")
            val key = SecretKeySpec(encryptKey.toByteArray(), "AES")
            cipher.init(Cipher.DECRYPT_MODE, key)
            // Input must be the Base64 text from aesEncode; doFinal decrypts it and removes the
            // padding before the bytes are read as UTF-8.
            result = cipher.doFinal(base64Decode(data))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return String(result!!, Charsets.UTF_8)
    }

    /**
     * Base64 解码
     */
    fun base64Decode(base64Code: String): ByteArray {
        return Base64.decode(base64Code, Base64.NO_WRAP)
    }

    fun base64Encode(bytes: ByteArray): String {
        return Base64.encode(bytes, Base64.NO_WRAP).toString(Charsets.UTF_8)
    }


}
