package jetbrains.youtrack.ring.client

import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

/**
 * Accepts every certificate chain; used only for the embedded Hub.
 */
class TrustAllManager : X509TrustManager {
    /**
     * Returns without checks, so every chain passes.
     */
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}

    /**
     * Empty: no issuer is advertised to the peer.
     */
    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
}
