// Stand-in for the Android Keystore, which Robolectric lacks (KeyStore.getInstance("AndroidKeyStore")
// throws there): a JCA provider of that name keeping AES secret keys in memory, so code written
// against the real Keystore API runs unchanged in tests. Keys are plain SecretKeySpec objects the
// JDK's own AES/GCM Cipher accepts.
package androidkeystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStub {
    const val NAME = "AndroidKeyStore"

    // Shared by every KeyStore instance, like the device-wide real Keystore.
    internal val keys = ConcurrentHashMap<String, SecretKey>()

    /**
     * Registers the provider once. A real AndroidKeyStore provider is left alone; this stand-in's
     * own provider from another class loader (an earlier Robolectric sandbox) is replaced, since
     * its classes would not match this loader's.
     */
    @Synchronized
    fun install() {
        val existing = Security.getProvider(NAME)
        if (existing is AndroidKeyStoreProvider) return
        if (existing != null) {
            if (existing.javaClass.name != AndroidKeyStoreProvider::class.java.name) return
            Security.removeProvider(NAME)
        }
        Security.addProvider(AndroidKeyStoreProvider())
    }
}

class AndroidKeyStoreProvider : Provider(AndroidKeyStoreStub.NAME, "1.0", "In-memory Android Keystore stand-in") {
    init {
        // Custom services build the SPIs directly, with no reflective lookup by class name.
        putService(SpiService(this, "KeyStore", AndroidKeyStoreStub.NAME) { InMemoryKeyStoreSpi() })
        putService(SpiService(this, "KeyGenerator", "AES") { AesKeyGeneratorSpi() })
    }

    private class SpiService(provider: Provider, type: String, algorithm: String, private val create: () -> Any) :
        Provider.Service(provider, type, algorithm, SpiService::class.java.name, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = create()
    }
}

class InMemoryKeyStoreSpi : KeyStoreSpi() {
    /**
     * Keys live only in this process, unlike the real Keystore, which keeps them across restarts.
     */
    private val keys get() = AndroidKeyStoreStub.keys

    override fun engineLoad(stream: InputStream?, password: CharArray?) {
        if (stream != null) throw UnsupportedOperationException("AndroidKeyStore loads from no stream")
    }

    override fun engineStore(stream: OutputStream?, password: CharArray?) =
        throw UnsupportedOperationException("AndroidKeyStore cannot be stored")

    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]

    override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
        keys[alias]?.let { KeyStore.SecretKeyEntry(it) }

    override fun engineSetEntry(alias: String, entry: KeyStore.Entry, protParam: KeyStore.ProtectionParameter?) {
        if (entry !is KeyStore.SecretKeyEntry) throw UnsupportedOperationException("Only secret keys are held")
        keys[alias] = entry.secretKey
    }

    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        if (key !is SecretKey) throw UnsupportedOperationException("Only secret keys are held")
        keys[alias] = key
    }

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException("Encoded keys are not supported")

    override fun engineDeleteEntry(alias: String) {
        keys.remove(alias)
    }

    override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)

    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())

    override fun engineSize(): Int = keys.size

    override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)

    override fun engineIsCertificateEntry(alias: String): Boolean = false

    override fun engineGetCertificate(alias: String): Certificate? = null

    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null

    override fun engineGetCertificateAlias(cert: Certificate): String? = null

    /**
     * Always null here, whereas the real Keystore returns the entry's creation date.
     */
    override fun engineGetCreationDate(alias: String): Date? = null

    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
        throw UnsupportedOperationException("Certificates are not supported")
}

class AesKeyGeneratorSpi : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    private var random: SecureRandom = SecureRandom()

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        if (params !is KeyGenParameterSpec) {
            throw InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec")
        }
        spec = params
        if (random != null) this.random = random
    }

    override fun engineInit(random: SecureRandom?) =
        throw UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec")

    override fun engineInit(keysize: Int, random: SecureRandom?) =
        throw UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec")

    override fun engineGenerateKey(): SecretKey {
        val spec = spec ?: throw IllegalStateException("KeyGenerator not initialised")
        // getKeySize() is -1 when the spec leaves it unset.
        val bits = spec.keySize.takeIf { it > 0 } ?: 256
        if (bits !in setOf(128, 192, 256)) throw IllegalStateException("Unsupported AES key size: $bits")
        // The key bytes are plain and getEncoded returns them, while real AndroidKeyStore keys
        // never expose their material (getEncoded gives null). The spec is read only for size and
        // alias: its purposes, block modes and paddings aren't enforced here, while the real
        // Keystore refuses a Cipher init that breaks them.
        val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
        AndroidKeyStoreStub.keys[spec.keystoreAlias] = key
        return key
    }
}
