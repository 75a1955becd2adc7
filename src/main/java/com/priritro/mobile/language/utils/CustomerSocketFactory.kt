/*
 * Extends the Apache SSLSocketFactory with a client keystore and a trust store, and also offers an
 * SSLContext whose trust checks go to the platform's default trust store. getDefaultSLLContext
 * builds a new context on each call and plugs in the one shared trust manager object. That object
 * resolves the system X509TrustManager lazily on its first use and forwards every client, server
 * and issuer query to it.
 */
package com.priritro.mobile.language.utils

import java.security.KeyManagementException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import org.apache.http.conn.ssl.SSLSocketFactory

/**
 * Passes the keystore, its password and the truststore straight to the parent, which uses them for
 * client keys and server verification.
 */
class CustomerSocketFactory @Throws(KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class, UnrecoverableKeyException::class) constructor(keystore: KeyStore, keystorePassword: String, truststore: KeyStore) : SSLSocketFactory(keystore, keystorePassword, truststore) {
    companion object {
        fun getDefaultSLLContext(): SSLContext {
            var ctx: SSLContext? = null
            try {
                ctx = SSLContext.getInstance("SSL")
                // Null key managers leave key selection to the provider defaults, and a new
                // SecureRandom seeds each context.
                ctx!!.init(null, arrayOf<TrustManager>(trustManagers), SecureRandom())
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            return ctx!!
        }

        private val trustManagers: X509TrustManager = object : X509TrustManager {
            // 证书校验交由系统默认的信任库完成
            private val systemTrustManager: X509TrustManager by lazy {
                val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                // A null KeyStore makes the factory load the platform's default trusted
                // certificates.
                factory.init(null as KeyStore?)
                // first throws NoSuchElementException if no X509 manager is returned, and that
                // surfaces at the first trust check.
                factory.trustManagers.first { it is X509TrustManager } as X509TrustManager
            }

            @Throws(CertificateException::class)
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
                systemTrustManager.checkClientTrusted(chain, authType)
            }

            @Throws(CertificateException::class)
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                // Throws CertificateException for chains the system store rejects, which aborts
                // the handshake.
                systemTrustManager.checkServerTrusted(chain, authType)
            }

            override fun getAcceptedIssuers(): Array<X509Certificate> {
                return systemTrustManager.acceptedIssuers
            }
        }
    }
}
