/*
 * Stand-in for the device's Android Keystore, which Robolectric lacks: provider "AndroidKeyStore"
 * with a KeyStore and an AES KeyGenerator that keeps each key under its KeyGenParameterSpec's alias
 * for the life of the process. DeviceRunner installs it before app code runs, as the platform does.
 */
package id.devicelink

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import org.robolectric.RobolectricTestRunner

class DeviceKeyStore : Provider("AndroidKeyStore", "1", "Device keystore stand-in") {
  init {
    put("KeyStore.AndroidKeyStore", Store::class.java.name)
    put("KeyGenerator.AES", Generator::class.java.name)
  }

  // Members that SessionStore never calls throw.
  class Store : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineContainsAlias(alias: String): Boolean = unused()
    override fun engineAliases(): Enumeration<String> = unused()
    override fun engineSize(): Int = unused()
    override fun engineIsKeyEntry(alias: String): Boolean = unused()
    override fun engineDeleteEntry(alias: String): Unit = unused()
    override fun engineIsCertificateEntry(alias: String): Boolean = unused()
    override fun engineGetCertificate(alias: String): Certificate = unused()
    override fun engineGetCertificateChain(alias: String): Array<Certificate> = unused()
    override fun engineGetCertificateAlias(cert: Certificate): String = unused()
    override fun engineGetCreationDate(alias: String): Date = unused()
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?): Unit = unused()
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?): Unit = unused()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate): Unit = unused()
    override fun engineStore(stream: OutputStream?, password: CharArray?): Unit = unused()
  }

  class Generator : KeyGeneratorSpi() {
    private var alias: String? = null

    // The spec is a KeyGenParameterSpec of whichever Robolectric sandbox asks, so it is read by name.
    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
      alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
    }
    override fun engineInit(random: SecureRandom?): Unit = unused()
    override fun engineInit(keysize: Int, random: SecureRandom?): Unit = unused()
    override fun engineGenerateKey(): SecretKey {
      val key = SecretKeySpec(ByteArray(32).also(SecureRandom()::nextBytes), "AES")
      keys[alias ?: unused()] = key
      return key
    }
  }

  companion object {
    private val keys = Collections.synchronizedMap(mutableMapOf<String, Key>())
    private fun unused(): Nothing = throw UnsupportedOperationException()
  }
}

/** Runs tests and the driver under Robolectric on a device that has the keystore above. */
class DeviceRunner(test: Class<*>) : RobolectricTestRunner(test) {
  init { if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(DeviceKeyStore()) }
}
