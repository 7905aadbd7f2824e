package com.draranix.mardinitv

import android.os.Looper
import java.io.Closeable
import java.net.InetAddress
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * MockWebServer over HTTPS in place of the outside servers, with a client that trusts its
 * certificate and sends requests for updates.example to it.
 */
class HttpsServer : Closeable {
    val server = MockWebServer()
    val client: OkHttpClient

    init {
        // The certificate names localhost, so hostname checks pass once the interceptor has
        // rewritten updates.example.
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        // Port 0 lets the system pick a free port.
        server.start(InetAddress.getByName("localhost"), 0)
        val trusted = HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build()
        client = OkHttpClient.Builder()
            .sslSocketFactory(trusted.sslSocketFactory(), trusted.trustManager)
            .addInterceptor { chain ->
                val request = chain.request()
                // Only updates.example is redirected; path and query are kept. Any other host goes
                // out unchanged.
                val url = if (request.url.host == "updates.example") request.url.newBuilder().host("localhost").port(server.port).build() else request.url
                chain.proceed(request.newBuilder().url(url).build())
            }
            .build()
    }

    /** The base address of the local server, e.g. for pairing. */
    val base: String get() = "https://localhost:${server.port}"

    override fun close() = server.shutdown()
}

/** Runs the main looper until the model's state passes the check, or fails after the timeout. */
fun TvModel.awaitState(timeoutMs: Long = 15_000, check: (AppState) -> Boolean): AppState {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        // Idling the main looper runs work the model posted there. State is checked every 20 ms.
        shadowOf(Looper.getMainLooper()).idle()
        if (check(state.value)) return state.value
        Thread.sleep(20)
    }
    fail("State never matched: ${state.value}")
    // Never reached, since fail() throws. It is needed because the compiler sees fail() as
    // returning normally.
    throw AssertionError()
}
