// Stand-in for the device's "AndroidKeyStore" JCA provider: AES keys made per alias and held in memory; the JDK's own providers run the ciphers.
package standin

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStore {
  private const val NAME = "AndroidKeyStore"
  /**
   * Keys live only in this map for the life of the process, whereas the device keystore keeps them
   * across restarts.
   */
  private val keys = ConcurrentHashMap<String, SecretKey>()

  /** Registers the provider under "AndroidKeyStore" (once per class loader); call it before the program runs. */
  @JvmStatic
  fun install() = synchronized(this) {
    if (Security.getProvider(NAME) !is KeyStoreProvider) {
      Security.removeProvider(NAME)
      Security.addProvider(KeyStoreProvider())
    }
  }

  private fun unused(): Nothing = throw UnsupportedOperationException("Not used by the app")

  private class KeyStoreProvider : Provider(NAME, "1.0", "In-memory stand-in for the Android keystore") {
    init {
      putService(object : Service(this, "KeyStore", NAME, Store::class.java.name, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = Store()
      })
      putService(object : Service(this, "KeyGenerator", "AES", Generator::class.java.name, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = Generator()
      })
    }
  }

  private class Store : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineGetCertificateChain(alias: String): Array<Certificate> = unused()
    override fun engineGetCertificate(alias: String): Certificate = unused()
    override fun engineGetCreationDate(alias: String): Date = unused()
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = unused()
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = unused()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unused()
    override fun engineDeleteEntry(alias: String) = unused()
    override fun engineAliases(): Enumeration<String> = unused()
    override fun engineContainsAlias(alias: String): Boolean = unused()
    override fun engineSize(): Int = unused()
    override fun engineIsKeyEntry(alias: String): Boolean = unused()
    override fun engineIsCertificateEntry(alias: String): Boolean = unused()
    override fun engineGetCertificateAlias(cert: Certificate): String = unused()
    override fun engineStore(stream: OutputStream?, password: CharArray?) = unused()
  }

  private class Generator : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    private var random: SecureRandom? = null

    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
      // Only the alias and key size are read from the spec; purposes, block modes, padding and
      // user-authentication rules are ignored here, though the device keystore enforces them on
      // use.
      spec = params as KeyGenParameterSpec
      this.random = random
    }

    override fun engineInit(random: SecureRandom?) = unused()
    override fun engineInit(keysize: Int, random: SecureRandom?) = unused()

    override fun engineGenerateKey(): SecretKey {
      val spec = checkNotNull(spec) { "KeyGenerator not initialised" }
      val raw = ByteArray((if (spec.keySize > 0) spec.keySize else 256) / 8)
      (random ?: SecureRandom()).nextBytes(raw)
      // The key is a plain SecretKeySpec whose bytes getEncoded returns, unlike a device keystore
      // key, which never exposes them.
      return SecretKeySpec(raw, "AES").also { keys[spec.keystoreAlias] = it }
    }
  }
}
