/*
 * Keeps a session token in private SharedPreferences, encrypted with an AES-GCM key held in the
 * Android Keystore. save lets the cipher pick a fresh IV and stores the IV and ciphertext as
 * Base64, and read reverses this. Any decryption failure clears the stored values and returns
 * null, which callers cannot tell apart from having no session.
 */
package id.devicelink

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class SessionStore(context: Context) {
  private val preferences: SharedPreferences = context.getSharedPreferences("device_link_session", Context.MODE_PRIVATE)
  private val alias = "devicelink.session.v1"

  /**
   * The key is generated on first use under the alias and reused afterwards.
   */
  private fun key(): SecretKey {
    val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    (store.getKey(alias, null) as? SecretKey)?.let { return it }
    val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
    generator.init(KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .build())
    return generator.generateKey()
  }

  fun save(token: String) {
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    // No IV is given, so the cipher generates a random one, which is saved next to the ciphertext.
    cipher.init(Cipher.ENCRYPT_MODE, key())
    val saved = preferences.edit()
      .putString("iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
      .putString("token", Base64.encodeToString(cipher.doFinal(token.toByteArray()), Base64.NO_WRAP))
      .commit()
    // commit writes synchronously, and a false result raises IllegalStateException.
    check(saved) { "Sesi gagal disimpan." }
  }

  fun read(): String? {
    val encrypted = preferences.getString("token", null) ?: return null
    return try {
      val iv = Base64.decode(preferences.getString("iv", null) ?: return null, Base64.DEFAULT)
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      // With a wrong key or altered data, doFinal throws and the catch below handles it.
      cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, iv))
      String(cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT)))
    } catch (_: Exception) {
      // Every stored entry is removed, so later reads return null until save runs again.
      clear()
      null
    }
  }

  fun clear() { preferences.edit().clear().commit() }
}
